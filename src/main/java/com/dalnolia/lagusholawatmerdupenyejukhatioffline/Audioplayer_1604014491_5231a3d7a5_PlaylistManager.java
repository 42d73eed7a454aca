/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * and reports each outcome through local broadcasts. Every step goes through setStatus, which
 * stores the PlaylistStatus in a volatile field and in private SharedPreferences, so the static
 * isLoading, isExpanding and isSaving helpers can read it from any ContextWrapper. The current
 * playlist lives in a static field: LOAD fills it from a file, EXPAND replaces it with a copy
 * built from resource arrays, and SAVE writes it out. EXPAND and SAVE therefore depend on an
 * earlier LOAD or setLoadedPlaylist call. CANCEL is caught in onStartCommand on the main thread,
 * which flags the running loader and expander.
 */
package com.dalnolia.lagusholawatmerdupenyejukhatioffline;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audioplayer_1604014491_5231a3d7a5_PlaylistManager extends IntentService {
    private static final String PACKAGE_PREFIX = "com.example.lagusholawatmerdupenyejukhatioffline.Audioplayer_1604014491_5231a3d7a5.PlaylistManager.";
    /**
     * Name of the private preferences file that holds the last status. saveStatusPref and
     * readStatus must use the same name, or the static helpers only ever see UNKNOWN.
     */
    private static final String PREFS_NAME = "com.example.lagusholawatmerdupenyejukhatioffline.Audioplayer_1604014491_5231a3d7a5.PlaylistManager";

    private static final String PREF_STATUS = "STATUS";

    /**
     * An intent-action indicating we should load a playlist.
     */
    private static final String ACTION_LOAD = PACKAGE_PREFIX + "action.LOAD";

    /**
     * An intent-action indicating we should expand the loaded playlist.
     */
    private static final String ACTION_EXPAND = PACKAGE_PREFIX + "action.EXPAND";

    /**
     * An intent-action indicating we should save the loaded playlist.
     */
    private static final String ACTION_SAVE = PACKAGE_PREFIX + "action.SAVE";

    /**
     * An intent-action indicating we should cancel any active operation.
     */
    private static final String ACTION_CANCEL = PACKAGE_PREFIX + "action.CANCEL";

    /**
     * An intent-extra that specifies the filename of the playlist file.
     */
    private static final String EXTRA_FILENAME = "com.example.lagusholawatmerdupenyejukhatioffline.PlaylistManager.extra.FILENAME";

    /**
     * An intent-extra that specifies the maximum age of the cached file, in milliseconds.
     */
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.example.lagusholawatmerdupenyejukhatioffline.PlaylistManager.extra.MAX_AGE_MILLISECS";

    /**
     * An intent-extra that specifies the resource ID of an array of filenames of all the
     * tracks in this playlist.
     */
    private static final String EXTRA_FILES_RES_ID = "com.example.lagusholawatmerdupenyejukhatioffline.PlaylistManager.extra.FILES_RES_ID";

    /**
     * An intent-extra that specifies the resource ID of an array of titles of all the
     * tracks in this playlist.
     */
    private static final String EXTRA_TITLES_RES_ID = "com.example.lagusholawatmerdupenyejukhatioffline.PlaylistManager.extra.TITLES_RES_ID";

    /**
     * An intent-extra that specifies the resource ID of an array of descriptions of all the
     * tracks in this playlist.
     */
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.example.lagusholawatmerdupenyejukhatioffline.PlaylistManager.extra.DESCRIPTIONS_RES_ID";

    /**
     * An intent-extra that specifies the resource ID of an array of track-types of all the
     * tracks in this playlist.
     */
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.example.lagusholawatmerdupenyejukhatioffline.PlaylistManager.extra.TRACK_TYPES_RES_ID";

    /**
     * An intent-extra that specifies whether the playlist should be saved following expansion.
     */
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.example.lagusholawatmerdupenyejukhatioffline.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    /**
     * An intent-extra that specifies the ID of the playlist.
     */
    private static final String EXTRA_PLAYLIST_ID = "com.example.lagusholawatmerdupenyejukhatioffline.PlaylistManager.extra.PLAYLIST_ID";

    /**
     * An intent-extra that carries the name of the current {@link PlaylistStatus}.
     */
    private static final String EXTRA_STATUS = "com.example.lagusholawatmerdupenyejukhatioffline.PlaylistManager.extra.STATUS";

    /**
     * A broadcast that a playlist operation failed or was cancelled.
     *
     * <p>The {@link #EXTRA_STATUS} extra indicates the status of the operation,
     * while the {@link #EXTRA_FILENAME} and/or {@link #EXTRA_PLAYLIST_ID} extras
     * indicate which playlist was being handled when the error occurred.
     */
    private static final String ACTION_ERROR_BROADCAST = PACKAGE_PREFIX + "broadcast.ERROR";

    /**
     * A broadcast that the requested playlist has been loaded.
     *
     * <p>The {@link #EXTRA_FILENAME} and {@link #EXTRA_PLAYLIST_ID} extras indicate
     * which playlist was loaded.
     */
    private static final String ACTION_PLAYLIST_LOADED_BROADCAST = PACKAGE_PREFIX + "broadcast.PLAYLIST_LOADED";

    /**
     * A broadcast that the requested playlist could not be loaded.
     *
     * <p>The {@link #EXTRA_STATUS} extra indicates the status of the operation,
     * while the {@link #EXTRA_FILENAME} extra indicates which playlist was being loaded.
     */
    private static final String ACTION_PLAYLIST_NOT_LOADED_BROADCAST = PACKAGE_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";

    /**
     * A broadcast that the requested playlist has been expanded from the track-list.
     *
     * <p>The {@link #EXTRA_PLAYLIST_ID} extra indicates which playlist was expanded.
     */
    private static final String ACTION_PLAYLIST_EXPANDED_BROADCAST = PACKAGE_PREFIX + "broadcast.PLAYLIST_EXPANDED";

    /**
     * A broadcast that the requested playlist has been saved.
     *
     * <p>The {@link #EXTRA_FILENAME} extra indicates which playlist file was saved.
     */
    private static final String ACTION_PLAYLIST_SAVED_BROADCAST = PACKAGE_PREFIX + "broadcast.PLAYLIST_SAVED";

    /**
     * Shared by every instance of this service and by the static accessors. It outlives a single
     * service run, so a later EXPAND or SAVE works on whatever was last loaded, expanded or set.
     */
    private static Playlist loadedPlaylist = null;

    private LocalBroadcastManager broadcastManager;

    /**
     * Written by onStartCommand on the main thread and read by onHandleIntent on the worker
     * thread, hence volatile, like the loader, expander and status fields below.
     */
    private volatile boolean cancelled;
    private volatile Playlist.PlaylistLoader playlistLoader;
    private volatile Playlist.PlaylistExpander playlistExpander;
    /**
     * Mirrors the last value passed to setStatus. broadcastError and the not-loaded broadcast read
     * it to fill EXTRA_STATUS.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    public Audioplayer_1604014491_5231a3d7a5_PlaylistManager() {
        super("Audioplayer_1604014491_5231a3d7a5_PlaylistManager");
    }

    /**
     * Builds a LOAD request with a max age of 0, which makes loadPlaylist skip the staleness
     * check. The 24-hour default in onHandleIntent applies only when the extra is absent.
     */
    static Intent loadIntent(Context context, String playlistFilename) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Audioplayer_1604014491_5231a3d7a5_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, playlistFilename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * Reads the file through a new PlaylistLoader kept in the field, so onStartCommand and
     * onDestroy can cancel it. Returns null when the read is cancelled or failed, when the file is
     * stale, or when an exception is thrown. Only the stale, missing-file and I/O cases set a
     * status here; the other cases leave whatever status the caller set.
     */
    private Playlist loadPlaylist(String playlistFilename, long maxAgeMillisecs) {
        Playlist playlist = null;

        playlistLoader = new Playlist.PlaylistLoader();
        try {
            // The clock is read before the file so the age is measured from the start of the
            // request.
            long currentAgeMillisecs = System.currentTimeMillis();
            playlistLoader.readFile(this, playlistFilename);
            if (playlistLoader.isCancelled() || playlistLoader.isFailed()) {
                return playlist;
            }
            // Subtracting the file's stored timestamp turns the captured time into the file's age
            // in milliseconds.
            currentAgeMillisecs -= playlistLoader.timestamp;
            // A max age of zero or less disables the check. Otherwise a timestamp in the future
            // (negative age) or an age past the limit counts as stale. For example, with a max of
            // 86,400,000 ms and an age of 90,000,000 ms, the status becomes STALE and null is
            // returned.
            if (maxAgeMillisecs > 0 && (currentAgeMillisecs < 0 || currentAgeMillisecs > maxAgeMillisecs)) {
                setStatus(PlaylistStatus.STALE);
                return playlist;
            }
            playlist = playlistLoader.getPlaylist(this);
            setStatus(PlaylistStatus.FRESH);
            // AudioService is told only after a fresh read; stale, failed and cancelled loads
            // never reach it.
            AudioService.onPlaylistLoaded(playlist);
        } catch (FileNotFoundException e) {
            setStatus(PlaylistStatus.NOT_FOUND);
        } catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_LOADING);
        }

        return playlist;
    }

    public static String getPackagePrefix() {
        return PACKAGE_PREFIX;
    }

    /**
     * Installs a playlist that later EXPAND and SAVE requests will operate on.
     */
    static void setLoadedPlaylist(Playlist playlist) {
        loadedPlaylist = playlist;
    }

    /**
     * A null playlist or a null or empty filename fails at once with ERROR_SAVING. Otherwise the
     * playlist is wrapped in a new loader held in the field and written out. Success sets SAVED
     * and broadcasts the filename; an IOException sets ERROR_SAVING and broadcasts an error.
     */
    private void savePlaylist(Playlist playlist, String playlistFilename) {
        if (playlist == null || playlistFilename == null || "".equals(playlistFilename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(playlistFilename, null);
            return;
        }

        setStatus(PlaylistStatus.SAVING);
        playlistLoader = new Playlist.PlaylistLoader(playlist);
        try {
            playlistLoader.writeFile(this, playlistFilename);
            setStatus(PlaylistStatus.SAVED);
            broadcastSaved(playlistFilename);
        } catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(playlistFilename, null);
        }
    }

    /**
     * Keeps the field and the stored preference equal. broadcastError reads the field, so callers
     * set the status before broadcasting.
     */
    private void setStatus(PlaylistStatus newStatus) {
        status = newStatus;
        saveStatusPref(PREF_STATUS, newStatus);
    }

    private void broadcastSaved(String playlistFilename) {
        Intent intent = new Intent();
        intent.setAction(ACTION_PLAYLIST_SAVED_BROADCAST);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, playlistFilename);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * commit() writes synchronously on the calling thread, so the stored status is updated before
     * any broadcast that follows. If the preferences or the editor is null, the stored value is
     * left unchanged.
     */
    private void saveStatusPref(String key, PlaylistStatus value) {
        SharedPreferences preferences = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        if (preferences == null) {
            return;
        }
        SharedPreferences.Editor prefEditor = preferences.edit();
        if (prefEditor == null) {
            return;
        }
        prefEditor.putString(key, value.name());
        prefEditor.commit();
    }

    /**
     * Carries the current status name. The filename and id are added only when non-null, so
     * receivers must cope with either being absent.
     */
    private void broadcastError(String playlistFilename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(ACTION_ERROR_BROADCAST);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());
        if (playlistFilename != null) {
            intent.putExtra(EXTRA_FILENAME, playlistFilename);
        }
        if (playlistId != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(intent);
    }

    static boolean isExpanding(ContextWrapper context) {
        return readStatus(context) == PlaylistStatus.EXPANDING;
    }

    static Playlist getLoadedPlaylist() {
        return loadedPlaylist;
    }

    /**
     * EXPANDING counts as loading here and also as saving in isSaving, so a caller checking either
     * one sees an expansion in progress.
     */
    static boolean isLoading(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSaving(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    /**
     * Reads the stored status without needing a service instance. It returns UNKNOWN when nothing
     * has been stored; otherwise valueOf turns the constant name written by saveStatusPref back
     * into the enum.
     */
    private static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;

        SharedPreferences preferences = context.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        if (preferences != null && preferences.contains(PREF_STATUS)) {
            status = PlaylistStatus.valueOf(preferences.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // Created once per instance, before any intent is handled, and used by every broadcast in
        // this class.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // The loader is flagged CANCELLED only when no save is in progress, so a write started by
        // savePlaylist keeps its loader state. The expander is cancelled whenever it is pending or
        // running.
        if (status != PlaylistStatus.SAVING && playlistLoader != null && (playlistLoader.isRunning() || playlistLoader.isPending())) {
            playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if (playlistExpander != null && (playlistExpander.isRunning() || playlistExpander.isPending())) {
            playlistExpander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) {
            return;
        }

        final String action = intent.getAction();
        if (ACTION_LOAD.equals(action)) {
            // LOADING is stored before the filename is checked, so isLoading reports true as soon
            // as the request starts.
            setStatus(PlaylistStatus.LOADING);
            final String playlistFilename = intent.getStringExtra(EXTRA_FILENAME);
            final long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 24 * 60 * 60 * 1000);
            if (playlistFilename == null || "".equals(playlistFilename)) {
                setStatus(PlaylistStatus.ERROR_LOADING);
                broadcastError(playlistFilename, null);
                return;
            }
            Playlist playlist = loadPlaylist(playlistFilename, maxAgeMillisecs);
            // Cancellation takes priority over any result. If CANCEL arrived, or the loader or an
            // expander from an earlier EXPAND was cancelled, the loaded playlist is discarded and
            // CANCELLED_LOADING is broadcast.
            if (cancelled || (playlistLoader != null && playlistLoader.isCancelled()) || (playlistExpander != null && playlistExpander.isCancelled())) {
                setStatus(PlaylistStatus.CANCELLED_LOADING);
                broadcastError(playlistFilename, null);
                return;
            }
            if (playlist != null) {
                final Intent playlistLoadedIntent = new Intent();
                playlistLoadedIntent.setAction(ACTION_PLAYLIST_LOADED_BROADCAST);
                playlistLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                // The playlist is published before the broadcast, so receivers that call
                // getLoadedPlaylist see the new one.
                loadedPlaylist = playlist;
                playlistLoadedIntent.putExtra(EXTRA_FILENAME, playlistFilename);
                playlistLoadedIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                broadcastManager.sendBroadcast(playlistLoadedIntent);
                return;
            }
            // Reached when loadPlaylist returned null without a cancellation. EXTRA_STATUS tells
            // receivers why, for example STALE or NOT_FOUND.
            final Intent playlistNotLoadedIntent = new Intent();
            playlistNotLoadedIntent.setAction(ACTION_PLAYLIST_NOT_LOADED_BROADCAST);
            playlistNotLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
            playlistNotLoadedIntent.putExtra(EXTRA_STATUS, status.name());
            playlistNotLoadedIntent.putExtra(EXTRA_FILENAME, playlistFilename);
            broadcastManager.sendBroadcast(playlistNotLoadedIntent);
        } else if (ACTION_EXPAND.equals(action)) {
            setStatus(PlaylistStatus.EXPANDING);

            // Expansion needs a playlist from an earlier LOAD or setLoadedPlaylist.
            if (loadedPlaylist == null) {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, null);
                return;
            }

            // The id is captured before loadedPlaylist is replaced, so error broadcasts name the
            // playlist that was being expanded.
            final String playlistId = loadedPlaylist.id;

            // Missing extras fall back to resource id 0.
            final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
            final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
            final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
            final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
            final String playlistFilename = intent.getStringExtra(EXTRA_FILENAME);
            // Saving requires the flag and a filename that is not the empty string. A null
            // filename passes this test and is then rejected inside savePlaylist with
            // ERROR_SAVING.
            boolean saveAfterExpanding = !"".equals(playlistFilename)
                    && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
            Playlist playlist = null;

            if (cancelled) {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, loadedPlaylist.id);
                return;
            } else {
                if (loadedPlaylist != null) {
                    final Resources resources = getResources();
                    if (resources != null) {
                        // The expander takes the id and name, and the artwork, source and
                        // description are copied from the loaded playlist.
                        playlistExpander = new Playlist.PlaylistExpander(loadedPlaylist.id, loadedPlaylist.name);
                        if (playlistExpander != null) {
                            // The four arrays are handed to addTracks together; how their entries
                            // are matched up is decided there.
                            final String[] files = resources.getStringArray(filesResId);
                            final String[] titles = resources.getStringArray(titlesResId);
                            final String[] descriptions = resources.getStringArray(descriptionsResId);
                            final String[] trackTypes = resources.getStringArray(trackTypesResId);
                            playlistExpander.name = loadedPlaylist.name;
                            playlistExpander.artwork = loadedPlaylist.artwork;
                            playlistExpander.source = loadedPlaylist.source;
                            playlistExpander.description = loadedPlaylist.description;
                            playlist = playlistExpander.addTracks(files, titles, descriptions, trackTypes).build();
                        }
                    }
                }
            }

            // A CANCEL that arrives during addTracks or build is seen here. It is checked before
            // the null test, so a cancelled expansion reports CANCELLED_EXPANDING rather than
            // ERROR_EXPANDING.
            if (playlistExpander != null && playlistExpander.isCancelled()) {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, playlistId);
                return;
            }
            if (playlist == null) {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, playlistId);
                return;
            }

            // The steps run in this order: status EXPANDED, AudioService notified, static playlist
            // replaced, broadcast sent. An optional save then moves the status on to SAVED or
            // ERROR_SAVING.
            setStatus(PlaylistStatus.EXPANDED);
            AudioService.onPlaylistExpanded(playlist);
            final Intent playlistExpandedIntent = new Intent();
            playlistExpandedIntent.setAction(ACTION_PLAYLIST_EXPANDED_BROADCAST);
            playlistExpandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
            loadedPlaylist = playlist;
            playlistExpandedIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
            broadcastManager.sendBroadcast(playlistExpandedIntent);
            if (saveAfterExpanding) {
                savePlaylist(playlist, playlistFilename);
            }
        } else if (ACTION_SAVE.equals(action)) {
            // Saves whichever playlist is currently held; a null one ends in ERROR_SAVING.
            setStatus(PlaylistStatus.SAVING);
            savePlaylist(loadedPlaylist, intent.getStringExtra(EXTRA_FILENAME));
        } else if (ACTION_CANCEL.equals(action)) {
            // Cancellation is handled in onStartCommand
        }
    }

    /**
     * Runs on the main thread before the intent is queued, so CANCEL takes effect while
     * onHandleIntent is still busy on the worker thread. The CANCEL intent is still passed to
     * super, and onHandleIntent later ignores it.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent == null) {
            return super.onStartCommand(intent, flags, startId);
        }

        final String action = intent.getAction();
        if (ACTION_CANCEL.equals(action)) {
            cancelled = true;
            if (playlistLoader != null) {
                playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
            if (playlistExpander != null) {
                playlistExpander.cancel();
            }
            // After stopSelf, onDestroy repeats the cancellation for any loader or expander still
            // pending or running.
            stopSelf();
        }
        return super.onStartCommand(intent, flags, startId);
    }
}
