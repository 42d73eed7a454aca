/*
 * Runs each screen in Host.SCREENS as a user would: launching it, tapping rows of its track list
 * and reading the dialog or toast that follows. Every test gets a new Host and a local HTTP server
 * that serves fixed bytes at one path, so URL tracks download without a real network. A second new
 * Host within a test starts the screen as a new process, so it must read what the first one saved.
 * Besides the texts, the tests check the fields trackPath, trackReady and cacheService on the
 * screen.
 */
package com.dalnolia.lagusholawatmerdupenyejukhatioffline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.media.MediaMetadataRetriever;
import android.net.ConnectivityManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.Button;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** The player screens, started and used as a user does, with the host's services run. */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class PlayerScreenTest {
    /**
     * These bytes are served at /track.mp3 and compared byte for byte with the cached download;
     * they are not real audio, since Host's media player accepts any file.
     */
    private static final byte[] AUDIO = "served track".getBytes();

    @ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
    public static List<Object[]> screens() {
        List<Object[]> screens = new ArrayList<>();
        for (Class<?> screen : Host.SCREENS) {
            screens.add(new Object[] {screen});
        }
        return screens;
    }

    /**
     * Both screens are typed as this class, so the subclass screen runs through the same calls.
     */
    private final Class<? extends Audioplayer_1611909761_c0f0f9e6b1> screen;
    private Host host;
    private HttpServer server;

    public PlayerScreenTest(Class<? extends Audioplayer_1611909761_c0f0f9e6b1> screen) {
        this.screen = screen;
    }

    @Before
    public void setUp() throws Exception {
        host = new Host();
        // Port 0 lets the system pick a free port, which the URL test reads back from getAddress.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // Only this path has a context, so any other path such as gone.mp3 gets the server's 404
        // response.
        server.createContext("/track.mp3", exchange -> {
            exchange.getResponseHeaders().add("Content-Type", "audio/mpeg");
            exchange.sendResponseHeaders(200, AUDIO.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(AUDIO);
            }
        });
        server.start();
    }

    @After
    public void tearDown() {
        server.stop(0);
    }

    private Audioplayer_1611909761_c0f0f9e6b1 start() {
        Audioplayer_1611909761_c0f0f9e6b1 player = host.launch(screen).get();
        // This clears the playlist that the launch left loaded, so later steps in the test don't
        // start with it.
        player.setLoadedPlaylist(null);
        return player;
    }

    /** Chooses the track at that place of the list, and returns the dialog that then shows. */
    private Dialog choose(Audioplayer_1611909761_c0f0f9e6b1 player, int position) {
        RecyclerView list = player.findViewById(R.id.track_list);
        // The view holder exists only if the row at that position is laid out; choosing a row that
        // isn't fails here.
        list.findViewHolderForAdapterPosition(position).itemView.performClick();
        // The click may start services, tasks and downloads, and idle runs them all before the
        // dialog is looked up.
        host.idle();
        Integer shown = shadowOf(player).getLastShownDialogId();
        // If no dialog was shown, as on the error paths that only toast, this returns null.
        return shown == null ? null : shadowOf(player).getDialogById(shown);
    }

    private static String info(Dialog dialog) {
        // Visible texts are joined one per line, so checks such as "Artist: X\nAlbum: Y" need
        // those lines to be adjacent in view order.
        return String.join("\n", Host.texts(dialog.getWindow().getDecorView()));
    }

    private void assertPlays(Dialog dialog) {
        Button play = dialog.findViewById(R.id.play_pause);
        // Each click toggles the label, so Pause then Play shows that playback started and then
        // paused.
        play.performClick();
        assertEquals("Pause", play.getText().toString());
        play.performClick();
        assertEquals("Play", play.getText().toString());
    }

    @Test
    public void firstStartExpandsAndSavesTheTracksAndTheNextStartLoadsThem() {
        List<String> shown = Host.texts(start().getWindow().getDecorView());
        assertTrue(shown.containsAll(Arrays.asList("Track 1", "Track 2")));
        // The first start must have written the playlist to a private file named after the screen
        // class.
        assertTrue(host.app.getFileStreamPath("playlist_" + screen.getSimpleName()).exists());

        // A new Host resets the local broadcasts and cache maps, so this launch must show the same
        // texts from the saved file.
        Audioplayer_1611909761_c0f0f9e6b1 player = new Host().launch(screen).get();
        assertEquals(shown, Host.texts(player.getWindow().getDecorView()));
        assertEquals(2, player.loadedPlaylist().tracks.size());
    }

    @Test
    public void anAssetTrackShowsItsTagsAndPlays() {
        Audioplayer_1611909761_c0f0f9e6b1 player = start();
        // Asset tracks are expected to be copied into the cache directory under this name; the
        // metadata is keyed by that path, and the path is asserted at 410.
        String path = new File(player.getCacheDir(), "track_1.wav").getPath();
        ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_ARTIST, "The Artist");
        ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_ALBUM, "The Album");
        ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_GENRE, "The Genre");
        Dialog dialog = choose(player, 0);
        assertTrue(info(dialog), info(dialog).contains("Artist: The Artist\nAlbum: The Album"));
        // Only the subclass screen adds the title, description and genre lines.
        if (screen == Audioplayer_1604014491_5231a3d7a5.class) {
            assertTrue(info(dialog), info(dialog).startsWith("Title: Track 1\nA low tone, one second long\n"));
            assertTrue(info(dialog), info(dialog).contains("Genre: The Genre"));
        }
        assertEquals(path, player.trackPath);
        assertPlays(dialog);
        // The second track has no metadata registered, so its artist and album lines stay empty.
        assertTrue(info(dialog), info(choose(player, 1)).contains("Artist: \nAlbum: \n"));
    }

    @Test
    public void unreadableTagsShowBlankInfoAndAnUnreadableTrackTheToast() throws Exception {
        Audioplayer_1611909761_c0f0f9e6b1 player = start();
        String path = new File(player.getCacheDir(), "track_2.wav").getPath();
        // Reading tags of track 2 throws, and the dialog must still show with blank tag lines
        // instead of an error.
        ShadowMediaMetadataRetriever.addException(DataSource.toDataSource(path), new IllegalArgumentException());
        assertTrue(info(choose(player, 1)).contains("Artist: \nAlbum: \n"));

        Playlist playlist = new Playlist("test", "Test");
        playlist.tracks.add(new AudioItem("Missing", "", "missing.wav", "audio/wav"));
        // The playlist is rewritten with a track whose file does not exist, and a new process is
        // launched to load it.
        new Playlist.PlaylistLoader(playlist).writeFile(host.app, player.playlistFile());
        player = new Host().launch(screen).get();
        choose(player, 0);
        assertEquals("Unable to get track info", ShadowToast.getTextOfLatestToast());
        // On this failure the progress view must be hidden again, not left spinning.
        assertEquals(View.GONE, player.findViewById(R.id.progress).getVisibility());
    }

    @Test
    public void aUrlTrackIsDownloadedThroughTheCacheAndKeptThere() throws Exception {
        String base = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
        Playlist playlist = new Playlist("test", "Test");
        playlist.tracks.add(new AudioItem("Served", "", base + "track.mp3", "audio/mpeg"));
        playlist.tracks.add(new AudioItem("Gone", "", base + "gone.mp3", "audio/mpeg"));
        // Writing the playlist under the screen's file name makes the launch load it instead of
        // expanding the built-in tracks.
        new Playlist.PlaylistLoader(playlist).writeFile(host.app, "playlist_" + screen.getSimpleName());
        Audioplayer_1611909761_c0f0f9e6b1 player = host.launch(screen).get();

        Dialog dialog = choose(player, 0);
        String path = player.trackPath;
        // The download must land directly in the cache service's directory.
        assertEquals(player.cacheService.getCacheDirectory(), new File(path).getParent());
        assertTrue(Arrays.equals(AUDIO, Files.readAllBytes(new File(path).toPath())));
        assertPlays(dialog);
        choose(player, 0);
        // Choosing the same track again must give the same cached path.
        assertEquals(path, player.trackPath);

        choose(player, 1);
        // A failed download must leave the track not ready.
        assertTrue(ShadowToast.getTextOfLatestToast(), ShadowToast.getTextOfLatestToast().startsWith("HTTP 404"));
        assertFalse(player.trackReady);
        // With no active network, the screen must refuse before trying the download.
        shadowOf((ConnectivityManager) host.app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        choose(player, 1);
        assertEquals("No network connection", ShadowToast.getTextOfLatestToast());
    }
}
