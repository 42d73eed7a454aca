/*
 * Runs AudioCacheService under Robolectric against a local HTTP server and checks the broadcasts,
 * cache states and files it produces. setUp starts the server, records the cache's broadcasts and
 * binds the service. Each test drives the service through the binder or through started intents,
 * lets the host run the queued work, and compares said(), a short form of what was broadcast since
 * the last call. Paths starting with /held keep the response open until the release latch opens,
 * so a test can cancel or switch maps while a download is running.
 */
package com.dalnolia.lagusholawatmerdupenyejukhatioffline;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.net.ConnectivityManager;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
    private static final String P = "com.example.lagusholawatmerdupenyejukhatioffline.";
    private static final byte[] AUDIO = "not really audio, but served as audio/mpeg".getBytes();

    private final CountDownLatch release = new CountDownLatch(1);
    private HttpServer server;
    private String base;
    private Host host;
    private List<Intent> heard;
    private AudioCacheService cache;

    @Before
    public void setUp() throws Exception {
        // Port 0 lets the system pick a free port, which is read back into base below.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            boolean page = path.endsWith(".html");
            // Only .mp3 and .html paths are served; anything else gets a 404 with no body, which
            // the tests expect to end as an ERROR.
            if (!path.endsWith(".mp3") && !page) {
                exchange.sendResponseHeaders(404, -1);
                exchange.close();
                return;
            }
            // The refused-download test relies on the .html response's text/html type to make that
            // download fail.
            exchange.getResponseHeaders().add("Content-Type", page ? "text/html; charset=utf-8" : "audio/mpeg");
            // The declared length equals the full body, so the downloader's single end-of-body
            // progress report carries AUDIO.length as both progress and total.
            exchange.sendResponseHeaders(200, AUDIO.length);
            try (OutputStream out = exchange.getResponseBody()) {
                // Five bytes are sent and flushed first; a /held path then waits on release before
                // sending the rest, which keeps that download in progress.
                out.write(AUDIO, 0, 5);
                out.flush();
                if (path.startsWith("/held")) {
                    release.await();
                }
                out.write(AUDIO, 5, AUDIO.length - 5);
            } catch (InterruptedException | java.io.IOException e) {
                exchange.close();
            }
        });
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
        host = new Host();
        heard = host.listen(P + "AudioCache.broadcast.STATUS_CHANGE", P + "AudioCache.broadcast.DOWNLOADED",
                P + "AudioCache.broadcast.ALREADY_IN_CACHE", P + "AudioCache.broadcast.ERROR",
                P + "AudioCache.broadcast.DELETED", P + "AudioCache.broadcast.CANCELLED",
                P + "AudioCache.broadcast.SAVED", P + "AudioCache.broadcast.LOADED");
        cache = bind();
    }

    @After
    public void tearDown() {
        // Opening the latch lets any held handler finish before the server stops.
        release.countDown();
        server.stop(0);
    }

    /** Binds the cache service as a client does. */
    private AudioCacheService bind() {
        host.bindable(AudioCacheService.class);
        final List<AudioCacheService> bound = new ArrayList<>();
        host.app.bindService(new Intent(host.app, AudioCacheService.class), new ServiceConnection() {
            @Override
            @SuppressWarnings("unchecked")
            public void onServiceConnected(ComponentName name, IBinder binder) {
                // The binder is cast to AudioCacheBinder of AudioCacheService to reach the service
                // object itself.
                bound.add(((AudioCacheBinder<AudioCacheService>) binder).getService());
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
            }
        }, Context.BIND_AUTO_CREATE);
        host.idle();
        // The list is expected to hold the service once idle has run the connection callback.
        return bound.get(0);
    }

    private void start(String action, String extra, String value) {
        host.app.startService(new Intent(P + "AudioCache.action." + action)
                .setClass(host.app, AudioCacheService.class).putExtra(P + "extra." + extra, value));
        host.idle();
    }

    /** What was broadcast since the last call: the action's last part and its status or file. */
    private List<String> said() {
        // A STATUS_CHANGE whose STATUS extra is QUEUED becomes "STATUS_CHANGE QUEUED", and
        // DOWNLOADED without a status stays "DOWNLOADED"; clearing heard makes the next call
        // return only what comes later.
        List<String> said = new ArrayList<>();
        for (Intent intent : heard) {
            String status = intent.getStringExtra(P + "extra.STATUS");
            said.add(intent.getAction().substring(intent.getAction().lastIndexOf('.') + 1)
                    + (status != null ? " " + status : ""));
        }
        heard.clear();
        return said;
    }

    @Test
    public void downloadsAreCachedAndReportedThroughTheBinder() throws Exception {
        String first = base + "first.mp3";
        String second = base + "second.mp3";
        PendingIntent autoplay = PendingIntent.getBroadcast(host.app, 0, new Intent("autoplay"), PendingIntent.FLAG_IMMUTABLE);
        // With AUTOPLAY set, the finished download is expected to send the autoplay PendingIntent,
        // which is checked below as the first broadcast intent.
        host.app.startService(new Intent(P + "AudioCache.action.DOWNLOAD").setClass(host.app, AudioCacheService.class)
                .putExtra(P + "extra.FROM_URI", first).putExtra(P + "extra.AUTOPLAY", true)
                .putExtra(P + "extra.AUTOPLAY_INTENT", autoplay));
        final List<Notification> shown = new ArrayList<>();
        IntentFilter progress = new IntentFilter(P + "FileDownloader.broadcast.PROGRESS");
        progress.addCategory(Intent.CATEGORY_DEFAULT);
        // The notification is captured while the PROGRESS broadcast is being handled, so the
        // values checked are those shown during the download.
        LocalBroadcastManager.getInstance(host.app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                shown.add(shadowOf((NotificationManager) host.app.getSystemService(Context.NOTIFICATION_SERVICE))
                        .getNotification(R.id.audio_download_notification));
            }
        }, progress);
        host.idle();
        // One download goes through QUEUED, DOWNLOADING and DOWNLOADED, then announces DOWNLOADED.
        assertEquals(Arrays.asList("STATUS_CHANGE QUEUED", "STATUS_CHANGE DOWNLOADING",
                "STATUS_CHANGE DOWNLOADED", "DOWNLOADED"), said());
        assertEquals("autoplay", shadowOf(host.app).getBroadcastIntents().get(0).getAction());
        assertEquals(AUDIO.length, shown.get(0).extras.getInt(Notification.EXTRA_PROGRESS));
        assertEquals(AUDIO.length, shown.get(0).extras.getInt(Notification.EXTRA_PROGRESS_MAX));

        assertTrue(cache.queueDownload(second));
        host.idle();
        // The second download repeats the same four broadcasts, so the fourth one is DOWNLOADED.
        assertEquals("DOWNLOADED", said().get(3));
        for (String uri : Arrays.asList(first, second)) {
            assertTrue(cache.isItemCached(uri));
            assertEquals(CacheItem.CacheStatus.DOWNLOADED, cache.getItemInfo(uri).status);
            assertArrayEquals(AUDIO, Files.readAllBytes(new File(cache.getItemPath(uri)).toPath()));
            // The file name ends with the last part of the URI, such as first.mp3.
            assertTrue(cache.getItemFileName(uri).endsWith(uri.substring(base.length())));
            assertEquals(cache.getCacheDirectory(), new File(cache.getItemPath(uri)).getParent());
        }
        // Asking again for a cached URI starts no download: the status goes to READY and
        // ALREADY_IN_CACHE is sent.
        assertTrue(cache.downloadItem(first, false, false, null));
        host.idle();
        assertEquals(Arrays.asList("STATUS_CHANGE READY", "ALREADY_IN_CACHE"), said());
        // With nothing left to download, the service is expected to have left the foreground.
        assertTrue(shadowOf(cache).isForegroundStopped());
    }

    @Test
    public void refusedAndMissingDownloadsAreErrors() {
        // page.html fails on its content type and missing gets a 404; both end with an ERROR
        // broadcast and leave nothing cached.
        for (String uri : Arrays.asList(base + "page.html", base + "missing")) {
            cache.queueDownload(uri);
            host.idle();
            List<String> said = said();
            assertEquals("ERROR", said.get(said.size() - 1));
            assertEquals(CacheItem.CacheStatus.ERROR, cache.getItemInfo(uri).status);
            assertFalse(cache.isItemCached(uri));
        }
        // With no active network the request is refused at once: queueDownload returns false and
        // the item becomes ERROR, but nothing is broadcast.
        shadowOf((ConnectivityManager) host.app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        assertFalse(cache.queueDownload(base + "missing"));
        host.idle();
        assertEquals(CacheItem.CacheStatus.ERROR, cache.getItemInfo(base + "missing").status);
        assertTrue(said().isEmpty());
    }

    @Test
    public void cancelStopsAHeldDownloadAndDeleteRemovesACachedFile() throws Exception {
        String held = base + "held.mp3";
        cache.queueDownload(held);
        host.deliver();
        // The held response keeps the download in DOWNLOADING, so the cancel arrives while the
        // transfer is in progress.
        host.await(() -> cache.getItemInfo(held).status == CacheItem.CacheStatus.DOWNLOADING);
        cache.cancelDownload(held);
        host.deliver();
        // Releasing the response lets the blocked read return, and the downloader's check before
        // its next read sees the cancel.
        release.countDown();
        host.idle();
        assertEquals(CacheItem.CacheStatus.CANCELLED, cache.getItemInfo(held).status);
        assertFalse(cache.isItemCached(held));

        String kept = base + "kept.mp3";
        cache.queueDownload(kept);
        host.idle();
        String path = cache.getItemPath(kept);
        said();
        start("DELETE", "FROM_URI", kept);
        // The second broadcast after the DELETE is DELETED, and the file is gone from disk.
        assertEquals("DELETED", said().get(1));
        assertFalse(new File(path).exists());
        assertFalse(cache.isItemCached(kept));
    }

    @Test
    public void cacheFilesAreSavedLoadedMergedAndUpdated() throws Exception {
        String uri = base + "saved.mp3";
        cache.queueDownload(uri);
        host.idle();
        cache.switchCacheFile("a");
        host.idle();
        said();
        // Saving with no FILENAME is expected to produce a single SAVED broadcast.
        start("SAVE_CACHE", "FILENAME", null);
        assertEquals(Arrays.asList("SAVED"), said());
        host.stop(AudioCacheService.class);
        // After the restart, the item is expected to be known again only once the service switches
        // to a.
        AudioCacheService.registerCacheMap("a", null);
        cache = bind();
        assertFalse(cache.isItemCached(uri));
        cache.switchCacheFile("a");
        host.idle();
        assertTrue(cache.isItemCached(uri));

        AudioCacheMap other = new AudioCacheMap(AudioCacheService.getDefaultCacheSize(), null);
        other.setCached(base + "other.mp3", true);
        other.save(host.app, "b");
        // Merging b adds its item to the current map, keeps the item already there and removes the
        // file b.
        cache.mergeCacheFile("b");
        host.idle();
        assertTrue(cache.isItemCached(base + "other.mp3"));
        assertTrue(cache.isItemCached(uri));
        assertFalse(host.app.getFileStreamPath("b").exists());

        String held = base + "held-for-a.mp3";
        cache.queueDownload(held);
        host.deliver();
        // The map is switched to c while the held download is running; once it finishes, the item
        // is recorded in a, the map it was queued under, and not in the current map.
        cache.switchCacheFile("c");
        release.countDown();
        host.idle();
        assertFalse(cache.isItemCached(held));
        assertTrue(AudioCacheMap.load(host.app, "a").isCached(held));
    }

    @Test
    public void theOldestItemGoesPastTheMapSize() {
        // A map of size 1 holds one item, so the second download pushes the first out: its file is
        // deleted, DELETED is the first broadcast, and it is no longer available.
        AudioCacheService.registerCacheMap("small", new AudioCacheMap(1, null));
        cache.switchCacheFile("small");
        cache.queueDownload(base + "old.mp3");
        host.idle();
        String oldPath = cache.getItemPath(base + "old.mp3");
        said();
        cache.queueDownload(base + "new.mp3");
        host.idle();
        assertEquals("DELETED", said().get(0));
        assertFalse(new File(oldPath).exists());
        assertFalse(cache.isItemAvailable(base + "old.mp3"));
        assertTrue(cache.isItemCached(base + "new.mp3"));
    }
}
