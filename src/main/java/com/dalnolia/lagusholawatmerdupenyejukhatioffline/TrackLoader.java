package com.dalnolia.lagusholawatmerdupenyejukhatioffline;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.AsyncTask;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Gets a track of the playlist onto this device for a player screen: an asset is copied from the
 * app's assets, an http(s) URL is fetched through the player's AudioCacheService.
 */
final class TrackLoader {
    private static final String PREFIX = AudioCacheFileService.PREFIX;

    interface TrackLoadListener {
        void onTrackLoaded(TrackResult result);

        /** Error code -1: the download failed, with its message; -3: no connection. */
        void onLoadFailed(String message, int errorCode);
    }

    private final Audioplayer_1611909761_c0f0f9e6b1 player;

    TrackLoader(Audioplayer_1611909761_c0f0f9e6b1 player) {
        this.player = player;
    }

    void load(final AudioItem item, final TrackLoadListener listener) {
        // The prefix test is case sensitive, so only lower-case schemes are downloaded; anything
        // else is treated as an asset name.
        if (item.source.startsWith("http://") || item.source.startsWith("https://")) {
            download(item.source, listener);
            return;
        }
        new AsyncTask<Void, Void, TrackResult>() {
            @Override
            protected TrackResult doInBackground(Void... none) {
                return copyAsset(item.source);
            }

            @Override
            protected void onPostExecute(TrackResult result) {
                listener.onTrackLoaded(result);
            }
        }.execute();
    }

    /** Copies the asset to the cache folder once; a missing asset gives no path. */
    private TrackResult copyAsset(String name) {
        File file = new File(player.getCacheDir(), name);
        // An existing file is reused without being read, so each asset is copied once per cache
        // folder; a failed copy deletes its partial file, so the next call tries again.
        if (!file.isFile()) {
            try (InputStream in = player.getAssets().open(name); OutputStream out = new FileOutputStream(file)) {
                StreamUtils.copy(in, out);
            } catch (IOException e) {
                file.delete();
                return new TrackResult(null);
            }
        }
        return new TrackResult(file.getPath());
    }

    /** Downloads the URL, or takes it from the cache, and reports the result once. */
    private void download(final String uri, final TrackLoadListener listener) {
        final AudioCacheService cache = player.cacheService;
        final LocalBroadcastManager broadcasts = LocalBroadcastManager.getInstance(player);
        BroadcastReceiver receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // An ERROR broadcast is matched by asking the cache whether this URI is now in the
                // ERROR state; DOWNLOADED and ALREADY_IN_CACHE are matched by their FROM_URI
                // extra. A broadcast for another URI leaves the receiver registered.
                boolean failed = intent.getAction().endsWith(".ERROR");
                if (failed ? cache.getItemInfo(uri).status != CacheItem.CacheStatus.ERROR
                        : !uri.equals(intent.getStringExtra(PREFIX + "extra.FROM_URI"))) {
                    return;
                }
                // Unregistering before reporting makes each request report at most once.
                broadcasts.unregisterReceiver(this);
                if (failed) {
                    listener.onLoadFailed(intent.getStringExtra(PREFIX + "extra.ERROR_MESSAGE"), -1);
                    player.showErrorMessage();
                } else {
                    listener.onTrackLoaded(new TrackResult(intent.getStringExtra(PREFIX + "extra.TO_PATH")));
                }
            }
        };
        IntentFilter filter = new IntentFilter(PREFIX + "AudioCache.broadcast.DOWNLOADED");
        filter.addAction(PREFIX + "AudioCache.broadcast.ALREADY_IN_CACHE");
        filter.addAction(PREFIX + "AudioCache.broadcast.ERROR");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        // The receiver is registered before the request so that a reply sent once downloadItem
        // runs is not missed.
        broadcasts.registerReceiver(receiver, filter);
        // The null check comes first, so a missing service is reported like a refused request: as
        // no connection, with code -3.
        if (cache == null || !cache.downloadItem(uri, false, false, null)) {
            broadcasts.unregisterReceiver(receiver);
            listener.onLoadFailed(player.getString(R.string.no_connection), -3);
            player.showErrorMessage();
        }
    }
}
