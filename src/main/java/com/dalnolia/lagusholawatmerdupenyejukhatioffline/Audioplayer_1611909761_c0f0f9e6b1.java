/*
 * An activity that lists a playlist and plays the track chosen from it. onCreate listens for
 * playlist broadcasts, binds the cache service and asks a playlist manager to load the playlist.
 * The receiver then either lists the tracks or, when nothing is saved, seeds an empty playlist and
 * asks the manager to expand it from resources and save it. Tapping a track runs TrackLoader,
 * whose listener passes the result to handleTrackResult. That method reads the tags off the main
 * thread and returns a Runnable, which fills the info fields and shows dialog 2. The
 * package-private hooks let a subclass swap in its own manager and info pieces.
 */
package com.dalnolia.lagusholawatmerdupenyejukhatioffline;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.media.MediaMetadataRetriever;
import android.media.MediaPlayer;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

/**
 * The player screen: lists the app's playlist, and for the chosen track reads its tags (dialog 3)
 * and shows its info with a play/pause control (dialog 2).
 */
public class Audioplayer_1611909761_c0f0f9e6b1 extends Activity {
    /**
     * This is the key prefix for the extras of the EXPAND request. Unlike the action, it doesn't
     * change with actionPrefix(), so both managers receive the same keys.
     */
    static final String EXTRA = "com.example.lagusholawatmerdupenyejukhatioffline.PlaylistManager.extra.";
    /** The cache file that keeps downloaded tracks for offline use. */
    static final String CACHE_FILE = "audio_cache";

    String infoSource = "";
    String infoTitle = "";
    String infoArtist = "";
    String infoAlbum = "";
    String infoExtra = "";
    /**
     * handleTrackResult sets this, and playPause plays it when it creates a new player.
     */
    String trackPath;
    /**
     * This is false from loadTrack until an info piece shows the track. While it is false, the
     * play button is disabled and playPause does nothing.
     */
    boolean trackReady;
    /**
     * The load listeners set this, loadTrack clears it for each track, and showErrorMessage reads
     * it.
     */
    String errorMessage;
    /**
     * This is null until the service connects, and null again after it disconnects.
     */
    AudioCacheService cacheService;
    private MediaPlayer mediaPlayer;
    private RecyclerView trackList;
    /** The view of dialog 2. */
    private View trackInfoView;

    private final ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        @SuppressWarnings("unchecked")
        public void onServiceConnected(ComponentName name, IBinder binder) {
            // The cast holds because the cache service hands out an AudioCacheBinder to clients in
            // this process. Once connected, the service switches to this screen's CACHE_FILE.
            cacheService = ((AudioCacheBinder<AudioCacheService>) binder).getService();
            cacheService.switchCacheFile(CACHE_FILE);
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheService = null;
        }
    };

    /** Lists the playlist once loaded or expanded; expands and saves it when none is saved. */
    private final BroadcastReceiver playlistReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Only the three actions in the filter arrive here. Both LOADED and EXPANDED list the
            // playlist that the manager now holds.
            if (!intent.getAction().endsWith("PLAYLIST_NOT_LOADED")) {
                showTracks(loadedPlaylist());
                return;
            }
            // This seeds an empty playlist named after the package and the app. EXPAND then fills
            // it from the resource arrays of files, titles, descriptions and track types, and
            // saves it to playlistFile().
            setLoadedPlaylist(new Playlist(getPackageName(), getString(R.string.app_name)));
            startService(new Intent(actionPrefix() + "action.EXPAND", null, context, managerClass())
                    .putExtra(EXTRA + "FILENAME", playlistFile())
                    .putExtra(EXTRA + "FILES_RES_ID", R.array.playlist_files)
                    .putExtra(EXTRA + "TITLES_RES_ID", R.array.playlist_titles)
                    .putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.playlist_descriptions)
                    .putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.playlist_track_types)
                    .putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true));
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.player);
        trackList = findViewById(R.id.track_list);
        trackList.setLayoutManager(new ColumnGridLayoutManager(this, 1));
        // The actions come from actionPrefix() so a subclass hears only its own manager. The
        // filter needs CATEGORY_DEFAULT, because an intent matches only when every one of its
        // categories is in the filter.
        IntentFilter filter = new IntentFilter(actionPrefix() + "broadcast.PLAYLIST_LOADED");
        filter.addAction(actionPrefix() + "broadcast.PLAYLIST_NOT_LOADED");
        filter.addAction(actionPrefix() + "broadcast.PLAYLIST_EXPANDED");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        // The receiver is registered before startService, so a result broadcast that the service
        // sends quickly isn't lost to an unregistered screen.
        LocalBroadcastManager.getInstance(this).registerReceiver(playlistReceiver, filter);
        bindService(new Intent(this, AudioCacheService.class), cacheConnection, BIND_AUTO_CREATE);
        startService(loadIntent());
    }

    @Override
    protected void onDestroy() {
        // This undoes onCreate's registration and binding, and releases any player so its audio
        // stops with the screen.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(playlistReceiver);
        unbindService(cacheConnection);
        resetPlayback(this);
        super.onDestroy();
    }

    /** The file this screen keeps its playlist in. */
    final String playlistFile() {
        // The name depends on the runtime class, so each screen gets its own file. The base gives
        // "playlist_Audioplayer_1611909761_c0f0f9e6b1".
        return "playlist_" + getClass().getSimpleName();
    }

    /**
     * The second screen overrides these five hooks to route through its own playlist manager.
     */
    Intent loadIntent() {
        return Audioplayer_1611909761_c0f0f9e6b1_PlaylistManager.createLoadIntent(this, playlistFile());
    }

    String actionPrefix() {
        return Audioplayer_1611909761_c0f0f9e6b1_PlaylistManager.getPrefix();
    }

    Class<?> managerClass() {
        return Audioplayer_1611909761_c0f0f9e6b1_PlaylistManager.class;
    }

    void setLoadedPlaylist(Playlist playlist) {
        Audioplayer_1611909761_c0f0f9e6b1_PlaylistManager.setLoadedPlaylist(playlist);
    }

    Playlist loadedPlaylist() {
        return Audioplayer_1611909761_c0f0f9e6b1_PlaylistManager.getLoadedPlaylist();
    }

    /**
     * The adapter reads playlist.tracks on each bind and count, and each row's click loads that
     * row's item.
     */
    private void showTracks(final Playlist playlist) {
        trackList.setAdapter(new RecyclerView.Adapter<RecyclerView.ViewHolder>() {
            @Override
            public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
                return new RecyclerView.ViewHolder(getLayoutInflater()
                        .inflate(android.R.layout.simple_list_item_2, parent, false)) { };
            }

            @Override
            public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
                final AudioItem item = playlist.tracks.get(position);
                ((TextView) holder.itemView.findViewById(android.R.id.text1)).setText(item.title);
                ((TextView) holder.itemView.findViewById(android.R.id.text2)).setText(item.description);
                holder.itemView.setOnClickListener(view -> loadTrack(item));
            }

            @Override
            public int getItemCount() {
                return playlist.tracks.size();
            }
        });
    }

    /** Gets the chosen track onto the device, showing the loading progress meanwhile. */
    final void loadTrack(AudioItem item) {
        // Clearing these first drops the last track's error, and keeps the play button off until
        // the new info is shown.
        errorMessage = null;
        trackReady = false;
        // Dialog 2 is made again for each track, since a host may prepare a kept dialog only once.
        removeDialog(2);
        // The info pieces hide this progress view again through dismissProgress.
        findViewById(R.id.progress).setVisibility(View.VISIBLE);
        // The listener comes from a hook, so the second screen can supply its own.
        new TrackLoader(this).load(item, trackLoadListener(item));
    }

    TrackLoader.TrackLoadListener trackLoadListener(AudioItem item) {
        return new TrackLoadListenerAdapter(this, item);
    }

    TrackInfoCallback trackInfoCallback(AudioItem item) {
        return new TrackInfoAdapter(this, item);
    }

    /** Shows the track whose tags can't be read. */
    Runnable tagsUnreadable(AudioItem item) {
        return new ShowTrackInfoRunnable(this, item);
    }

    /** Tells that there is no readable track. */
    Runnable trackUnreadable() {
        return new ShowLoadErrorRunnable(this);
    }

    /** Shows a stored error message to the user and ends the loading progress. */
    final void showErrorMessage() {
        if (errorMessage != null) {
            dismissProgress(this);
            Toast.makeText(this, errorMessage, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Reads the loaded track's tags off the main thread (dialog 3), then ends the loading progress
     * and shows them, or the error, on the main thread. The track path is set here too, since the second screen's info pieces don't set it.
     */
    static void handleTrackResult(final Audioplayer_1611909761_c0f0f9e6b1 player, final AudioItem item, TrackResult result) {
        // readTrack checks item.path, and playPause plays trackPath.
        item.path = result.path;
        player.trackPath = result.path;
        // The progress dialog goes up before the background read starts. The Runnable that is
        // finally chosen removes it.
        player.showDialog(3);
        new AsyncTask<Void, Void, Runnable>() {
            @Override
            protected Runnable doInBackground(Void... none) {
                // readTrack runs on the background thread. Its Runnable touches views only later,
                // in onPostExecute on the main thread.
                return player.readTrack(item);
            }

            @Override
            protected void onPostExecute(Runnable show) {
                dismissProgress(player);
                show.run();
            }
        }.execute();
    }

    private Runnable readTrack(final AudioItem item) {
        // A null or unreadable path returns trackUnreadable without creating a retriever.
        if (item.path == null || !new File(item.path).canRead()) {
            return trackUnreadable();
        }
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(item.path);
            final TrackInfo info = TrackInfo.read(retriever);
            // The tags are read now, off the main thread. The callback is created and run only
            // when the main thread runs this Runnable.
            return () -> trackInfoCallback(item).onTrackInfo(info);
        } catch (RuntimeException e) {
            return tagsUnreadable(item);
        } finally {
            // The finally releases the retriever after a success and after a caught exception
            // alike.
            try {
                retriever.release();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    static void dismissProgress(Audioplayer_1611909761_c0f0f9e6b1 player) {
        player.findViewById(R.id.progress).setVisibility(View.GONE);
    }

    /** Shows the current track's title, or its source when it has none. */
    static void refreshTrackView(Audioplayer_1611909761_c0f0f9e6b1 player) {
        ((TextView) player.findViewById(R.id.now_playing))
                .setText(player.infoTitle.isEmpty() ? player.infoSource : player.infoTitle);
    }

    /** Stops playback, so that the next play starts the current track from its beginning. */
    static void resetPlayback(Audioplayer_1611909761_c0f0f9e6b1 player) {
        // The null check lets this be called when no player exists, as loadTrack's pieces and
        // onDestroy do.
        if (player.mediaPlayer != null) {
            player.mediaPlayer.release();
            player.mediaPlayer = null;
        }
    }

    /** The text of dialog 2. */
    String trackInfoText() {
        return getString(R.string.track_info, infoTitle, infoArtist, infoAlbum, infoSource, infoExtra);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        if (id == 2) {
            // The view is kept in trackInfoView so that onPrepareDialog can refresh it on every
            // showDialog(2).
            trackInfoView = getLayoutInflater().inflate(R.layout.track_info, null);
            trackInfoView.findViewById(R.id.play_pause).setOnClickListener(button -> playPause((Button) button));
            return new AlertDialog.Builder(this).setView(trackInfoView).create();
        }
        if (id == 3) {
            ProgressDialog progress = new ProgressDialog(this);
            progress.setMessage(getString(R.string.reading_track_info));
            return progress;
        }
        return super.onCreateDialog(id);
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        // onPrepareDialog runs on every showDialog(2), so the text and button always follow the
        // current fields.
        if (id == 2) {
            ((TextView) trackInfoView.findViewById(R.id.track_info)).setText(trackInfoText());
            Button button = trackInfoView.findViewById(R.id.play_pause);
            button.setEnabled(trackReady);
            button.setText(mediaPlayer != null && mediaPlayer.isPlaying() ? R.string.pause : R.string.play);
        }
    }

    private void playPause(Button button) {
        if (!trackReady) {
            return;
        }
        try {
            // The player is created only when needed and prepared synchronously for trackPath. It
            // is then kept, so later taps pause and resume it. resetPlayback drops it, so the next
            // tap starts the new track from its beginning.
            if (mediaPlayer == null) {
                mediaPlayer = new MediaPlayer();
                mediaPlayer.setDataSource(trackPath);
                mediaPlayer.prepare();
            }
            if (mediaPlayer.isPlaying()) {
                mediaPlayer.pause();
            } else {
                mediaPlayer.start();
            }
            button.setText(mediaPlayer.isPlaying() ? R.string.pause : R.string.play);
        } catch (IOException e) {
            resetPlayback(this);
            Toast.makeText(this, getString(R.string.unable_to_play, trackPath), Toast.LENGTH_LONG).show();
        }
    }
}
