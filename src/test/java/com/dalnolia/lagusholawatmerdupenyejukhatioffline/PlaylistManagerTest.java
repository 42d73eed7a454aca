/*
 * Runs each of the three playlist manager services through load, expand, save and cancel intents
 * the way Android delivers them. Each parameter row carries a service class, its action prefix,
 * its extras prefix and method references for its static playlist setter and getter, its
 * load-intent factory and its three busy checks. run() starts intents with startService, lets
 * Host.idle deliver and finish them, then turns the recorded local broadcasts into strings such as
 * "PLAYLIST_NOT_LOADED NOT_FOUND". setUp clears the static playlist and makes a new Host, so each
 * test starts with no playlist and a fresh broadcast manager.
 */
package com.dalnolia.lagusholawatmerdupenyejukhatioffline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Service;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.res.Resources;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BiFunction;
import java.util.function.Consumer;
import java.util.function.Predicate;
import java.util.function.Supplier;

/** The three playlist managers, each run through its intents as Android runs it. */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class PlaylistManagerTest {

    @ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
    public static List<Object[]> managers() {
        // The second and third managers share this extras prefix, while the first uses its own.
        String example = "com.example.lagusholawatmerdupenyejukhatioffline.PlaylistManager.extra.";
        return Arrays.asList(
                new Object[] {Audioplayer_1603500224_4ee9ad2597_PlaylistManager.class,
                        Audioplayer_1603500224_4ee9ad2597_PlaylistManager.getActionPrefix(),
                        "com.exampledev.lagusholawatmerdupenyejukhatioffline.PlaylistManager.extra.",
                        (Consumer<Playlist>) Audioplayer_1603500224_4ee9ad2597_PlaylistManager::setCurrentPlaylist,
                        (Supplier<Playlist>) Audioplayer_1603500224_4ee9ad2597_PlaylistManager::getCurrentPlaylist,
                        (BiFunction<Context, String, Intent>) Audioplayer_1603500224_4ee9ad2597_PlaylistManager::createLoadIntent,
                        (Predicate<ContextWrapper>) Audioplayer_1603500224_4ee9ad2597_PlaylistManager::isLoading,
                        (Predicate<ContextWrapper>) Audioplayer_1603500224_4ee9ad2597_PlaylistManager::isSaving,
                        (Predicate<ContextWrapper>) Audioplayer_1603500224_4ee9ad2597_PlaylistManager::isExpanding},
                new Object[] {Audioplayer_1604014491_5231a3d7a5_PlaylistManager.class,
                        Audioplayer_1604014491_5231a3d7a5_PlaylistManager.getPackagePrefix(), example,
                        (Consumer<Playlist>) Audioplayer_1604014491_5231a3d7a5_PlaylistManager::setLoadedPlaylist,
                        (Supplier<Playlist>) Audioplayer_1604014491_5231a3d7a5_PlaylistManager::getLoadedPlaylist,
                        (BiFunction<Context, String, Intent>) Audioplayer_1604014491_5231a3d7a5_PlaylistManager::loadIntent,
                        (Predicate<ContextWrapper>) Audioplayer_1604014491_5231a3d7a5_PlaylistManager::isLoading,
                        (Predicate<ContextWrapper>) Audioplayer_1604014491_5231a3d7a5_PlaylistManager::isSaving,
                        (Predicate<ContextWrapper>) Audioplayer_1604014491_5231a3d7a5_PlaylistManager::isExpanding},
                new Object[] {Audioplayer_1611909761_c0f0f9e6b1_PlaylistManager.class,
                        Audioplayer_1611909761_c0f0f9e6b1_PlaylistManager.getPrefix(), example,
                        (Consumer<Playlist>) Audioplayer_1611909761_c0f0f9e6b1_PlaylistManager::setLoadedPlaylist,
                        (Supplier<Playlist>) Audioplayer_1611909761_c0f0f9e6b1_PlaylistManager::getLoadedPlaylist,
                        (BiFunction<Context, String, Intent>) Audioplayer_1611909761_c0f0f9e6b1_PlaylistManager::createLoadIntent,
                        (Predicate<ContextWrapper>) Audioplayer_1611909761_c0f0f9e6b1_PlaylistManager::isLoading,
                        (Predicate<ContextWrapper>) Audioplayer_1611909761_c0f0f9e6b1_PlaylistManager::isSaving,
                        (Predicate<ContextWrapper>) Audioplayer_1611909761_c0f0f9e6b1_PlaylistManager::isExpanding});
    }

    private final Class<? extends Service> manager;
    private final String prefix;
    private final String extra;
    private final Consumer<Playlist> setPlaylist;
    private final Supplier<Playlist> playlist;
    private final BiFunction<Context, String, Intent> loadIntent;
    /**
     * The three checks take a context, and the tests pass a separate ContextWrapper to query job
     * state from outside the context that started it.
     */
    private final Predicate<ContextWrapper> isLoading;
    private final Predicate<ContextWrapper> isSaving;
    private final Predicate<ContextWrapper> isExpanding;
    private Host host;
    private List<Intent> heard;

    public PlaylistManagerTest(Class<? extends Service> manager, String prefix, String extra,
            Consumer<Playlist> setPlaylist, Supplier<Playlist> playlist,
            BiFunction<Context, String, Intent> loadIntent, Predicate<ContextWrapper> isLoading,
            Predicate<ContextWrapper> isSaving, Predicate<ContextWrapper> isExpanding) {
        this.manager = manager;
        this.prefix = prefix;
        this.extra = extra;
        this.setPlaylist = setPlaylist;
        this.playlist = playlist;
        this.loadIntent = loadIntent;
        this.isLoading = isLoading;
        this.isSaving = isSaving;
        this.isExpanding = isExpanding;
    }

    @Before
    public void setUp() {
        // The playlist is static, so without this, one test's playlist would carry into the next.
        setPlaylist.accept(null);
        host = new Host();
        // This has to come after new Host, which clears the LocalBroadcastManager singleton;
        // registering earlier would listen on the discarded instance.
        heard = host.listen(prefix + "broadcast.ERROR", prefix + "broadcast.PLAYLIST_LOADED",
                prefix + "broadcast.PLAYLIST_NOT_LOADED", prefix + "broadcast.PLAYLIST_EXPANDED",
                prefix + "broadcast.PLAYLIST_SAVED");
    }

    private Intent intent(String action, String fileName) {
        // The explicit component sends the intent to this manager only, and Host.deliver starts it
        // by that class name.
        return new Intent(prefix + "action." + action, null, host.app, manager)
                .putExtra(extra + "FILENAME", fileName);
    }

    private Intent expand(String fileName) {
        // The extras name the four resource arrays that expansion reads row by row, and they ask
        // for a save once expansion ends.
        return intent("EXPAND", fileName).putExtra(extra + "FILES_RES_ID", R.array.playlist_files)
                .putExtra(extra + "TITLES_RES_ID", R.array.playlist_titles)
                .putExtra(extra + "DESCRIPTIONS_RES_ID", R.array.playlist_descriptions)
                .putExtra(extra + "TRACK_TYPES_RES_ID", R.array.playlist_track_types)
                .putExtra(extra + "SAVE_AFTER_EXPANDING", true);
    }

    /** Starts the intents, runs them and returns what was broadcast, as "BROADCAST STATUS". */
    private List<String> run(Intent... intents) {
        // Clearing first keeps only the broadcasts caused by these intents.
        heard.clear();
        for (Intent intent : intents) {
            host.app.startService(intent);
        }
        host.idle();
        List<String> said = new ArrayList<>();
        for (Intent intent : heard) {
            String status = intent.getStringExtra(extra + "STATUS");
            // Strips the prefix and "broadcast.", so for example prefix + "broadcast.ERROR" with
            // status ERROR_LOADING becomes "ERROR ERROR_LOADING"; with no status, only the name
            // remains.
            said.add(intent.getAction().substring(prefix.length() + "broadcast.".length())
                    + (status == null ? "" : " " + status));
        }
        return said;
    }

    @Test
    public void firstStartExpandsAndSavesThenTheNextStartLoads() {
        // No playlist file exists yet, so the load must report NOT_FOUND rather than an error.
        assertEquals(Arrays.asList("PLAYLIST_NOT_LOADED NOT_FOUND"), run(loadIntent.apply(host.app, "playlist")));
        setPlaylist.accept(new Playlist("app", "Tracks"));
        // Expansion broadcasts first and the save follows it, in that order.
        assertEquals(Arrays.asList("PLAYLIST_EXPANDED", "PLAYLIST_SAVED"), run(expand("playlist")));
        // The manager's playlist must be the very object AudioService holds.
        assertSame(playlist.get(), AudioService.playlist);

        Resources res = host.app.getResources();
        String[] titles = res.getStringArray(R.array.playlist_titles);
        // The first pass checks the expanded tracks, then the playlist is cleared and reloaded
        // from the file, and the second pass checks that the loaded tracks match the resource
        // arrays the same way.
        for (int repeat = 0; repeat < 2; repeat++) {
            assertEquals(titles.length, playlist.get().tracks.size());
            for (int i = 0; i < titles.length; i++) {
                AudioItem track = playlist.get().tracks.get(i);
                assertEquals(titles[i], track.title);
                assertEquals(res.getStringArray(R.array.playlist_descriptions)[i], track.description);
                assertEquals(res.getStringArray(R.array.playlist_track_types)[i], track.type);
                assertEquals(res.getStringArray(R.array.playlist_files)[i], track.source);
            }
            setPlaylist.accept(null);
            if (repeat == 0) {
                assertEquals(Arrays.asList("PLAYLIST_LOADED"), run(loadIntent.apply(host.app, "playlist")));
                // The loaded playlist keeps the id "app" given to it before expansion.
                assertEquals("app", heard.get(0).getStringExtra(extra + "PLAYLIST_ID"));
            }
        }
    }

    @Test
    public void failuresAreBroadcastWithTheirStatus() throws Exception {
        // An empty file name makes the load fail with ERROR_LOADING.
        assertEquals(Arrays.asList("ERROR ERROR_LOADING"), run(loadIntent.apply(host.app, "")));
        // setUp left no current playlist, so expanding must fail with ERROR_EXPANDING.
        assertEquals(Arrays.asList("ERROR ERROR_EXPANDING"), run(expand("playlist")));
        setPlaylist.accept(new Playlist("app", "Tracks"));
        // A save with no file name fails, while the next save with one succeeds and writes the
        // file that the stale check reads.
        assertEquals(Arrays.asList("ERROR ERROR_SAVING"), run(intent("SAVE", null)));
        assertEquals(Arrays.asList("PLAYLIST_SAVED"), run(intent("SAVE", "playlist")));
        // Sleeping 5 ms makes the file older than the 1 ms maximum age, so the load reports STALE
        // instead of loading.
        Thread.sleep(5);
        assertEquals(Arrays.asList("PLAYLIST_NOT_LOADED STALE"),
                run(intent("LOAD", "playlist").putExtra(extra + "MAX_AGE_MILLISECS", 1L)));
    }

    @Test
    public void cancelEndsTheRunningJob() throws Exception {
        ContextWrapper other = new ContextWrapper(host.app);
        File fifo = host.app.getFileStreamPath("blocking");
        fifo.getParentFile().mkdirs();
        // A named pipe blocks a reader on open until a writer opens it, which holds the load job
        // running; the test needs mkfifo on the machine and asserts it exits with 0.
        assertEquals(0, new ProcessBuilder("mkfifo", fifo.getPath()).start().waitFor());
        host.app.startService(loadIntent.apply(host.app, "blocking"));
        // deliver only hands over the intent; run would idle until nothing is pending, and that
        // can't happen while the pipe blocks the load.
        host.deliver();
        // This polls for up to ten seconds until the load has begun on its thread.
        host.await(() -> isLoading.test(other));
        assertTrue(isLoading.test(other));
        assertFalse(isSaving.test(other) || isExpanding.test(other));
        heard.clear();
        host.app.startService(intent("CANCEL", null));
        host.deliver();
        // Opening the pipe for writing releases the blocked reader, and closing it ends the data,
        // so the cancelled load can finish.
        new FileOutputStream(fifo).close();
        // With no intents, run just idles and collects what the cancelled load broadcast.
        assertEquals(Arrays.asList("ERROR CANCELLED_LOADING"), run());
        assertFalse(isLoading.test(other));

        setPlaylist.accept(new Playlist("app", "Tracks"));
        // CANCEL is started before EXPAND in the same batch, and the first broadcast must still
        // report the expansion as cancelled.
        assertEquals("ERROR CANCELLED_EXPANDING", run(intent("CANCEL", null), expand("playlist")).get(0));
        assertFalse(isExpanding.test(other));
    }
}
