/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread
 * and reports each outcome through local broadcasts. Every step records a PlaylistStatus both in a
 * volatile field and in private shared preferences, so other components can poll it through the
 * static isLoading, isSaving and isExpanding helpers. A load reads a file through a PlaylistLoader
 * and keeps the result in the static loadedPlaylist. An expand builds a larger playlist from that
 * playlist plus four string-array resources, replaces loadedPlaylist and may then save it. Expand
 * and save need loadedPlaylist to have been set first, by a load or by setLoadedPlaylist, while
 * cancel requests are handled on the main thread in onStartCommand.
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

public class Audioplayer_1611909761_c0f0f9e6b1_PlaylistManager extends IntentService{

    /**
     * Action and broadcast names are built from this prefix, while the extra keys below spell out
     * a different namespace, so senders and receivers must use these exact constants rather than
     * composing names.
     */
    private static final String PREFIX = "com.example.lagusholawatmerdupenyejukhatioffline.Audioplayer_1611909761_c0f0f9e6b1.PlaylistManager.";

    /**
     * Name of the private SharedPreferences file that holds the persisted status under
     * SHARED_PREF_STATUS.
     */
    private static final String SHARED_PREF_KEY = "com.example.lagusholawatmerdupenyejukhatioffline.Audioplayer_1611909761_c0f0f9e6b1.PlaylistManager";

    /**
     * Calling getPrefix() inside a static initializer works because PREFIX is a compile-time
     * constant and is already available before these fields are initialised.
     */
    private static final String ACTION_LOAD = getPrefix() + "action.LOAD";

    private static final String ACTION_EXPAND = getPrefix() + "action.EXPAND";

    private static final String ACTION_SAVE = getPrefix() + "action.SAVE";

    private static final String ACTION_CANCEL = getPrefix() + "action.CANCEL";

    /**
     * A value of zero or less turns off the age check in loadPlaylist, and an absent extra
     * defaults to one day (86400000 ms).
     */
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.example.lagusholawatmerdupenyejukhatioffline.PlaylistManager.extra.MAX_AGE_MILLISECS";

    private static final String EXTRA_FILENAME = "com.example.lagusholawatmerdupenyejukhatioffline.PlaylistManager.extra.FILENAME";

    private static final String EXTRA_PLAYLIST_ID = "com.example.lagusholawatmerdupenyejukhatioffline.PlaylistManager.extra.PLAYLIST_ID";

    private static final String EXTRA_FILES_RES_ID = "com.example.lagusholawatmerdupenyejukhatioffline.PlaylistManager.extra.FILES_RES_ID";

    private static final String EXTRA_TITLES_RES_ID = "com.example.lagusholawatmerdupenyejukhatioffline.PlaylistManager.extra.TITLES_RES_ID";

    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.example.lagusholawatmerdupenyejukhatioffline.PlaylistManager.extra.DESCRIPTIONS_RES_ID";

    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.example.lagusholawatmerdupenyejukhatioffline.PlaylistManager.extra.TRACK_TYPES_RES_ID";

    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.example.lagusholawatmerdupenyejukhatioffline.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    /**
     * Carries PlaylistStatus.name() on error and not-loaded broadcasts.
     */
    private static final String EXTRA_STATUS = "com.example.lagusholawatmerdupenyejukhatioffline.PlaylistManager.extra.STATUS";

    private static final String BROADCAST_ERROR = getPrefix() + "broadcast.ERROR";

    private static final String BROADCAST_PLAYLIST_LOADED = getPrefix() + "broadcast.PLAYLIST_LOADED";

    private static final String BROADCAST_PLAYLIST_EXPANDED = getPrefix() + "broadcast.PLAYLIST_EXPANDED";

    private static final String BROADCAST_PLAYLIST_SAVED = getPrefix() + "broadcast.PLAYLIST_SAVED";

    private static final String BROADCAST_PLAYLIST_NOT_LOADED = getPrefix() + "broadcast.PLAYLIST_NOT_LOADED";

    private static final String SHARED_PREF_STATUS = "STATUS";

    /**
     * Replaced by each load and each save; volatile because onStartCommand and onDestroy read and
     * cancel it on the main thread while the worker thread uses it.
     */
    private volatile Playlist.PlaylistLoader storage;

    private volatile Playlist.PlaylistExpander expander;

    private LocalBroadcastManager broadcastManager;

    /**
     * Static, so it is shared by every instance and outlives a stopped service for as long as the
     * process lives; expand and save act on whatever it holds.
     */
    private static Playlist loadedPlaylist;

    // Shared between threads
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * Set only by a cancel request and checked after a load and before an expand starts.
     */
    private volatile boolean cancelled;


    /**
     * Reads the persisted copy instead of the field, so static callers without the service
     * instance can see the status. It returns UNKNOWN when nothing is stored, and a stored string
     * that is not a constant name makes valueOf throw IllegalArgumentException.
     */
    private static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
        PlaylistStatus readStatus = PlaylistStatus.UNKNOWN;
        SharedPreferences sharedPreferences = contextWrapper.getSharedPreferences(SHARED_PREF_KEY, Context.MODE_PRIVATE);
        if (sharedPreferences != null &&
                sharedPreferences.contains(SHARED_PREF_STATUS)) {
            readStatus = PlaylistStatus.valueOf(sharedPreferences.getString(SHARED_PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
        }
        return readStatus;
    }

    public static String getPrefix() {
        return PREFIX;
    }

    static boolean isExpanding(ContextWrapper contextWrapper) {
        return readStatus(contextWrapper) == PlaylistStatus.EXPANDING;
    }

    static Playlist getLoadedPlaylist() {
        return loadedPlaylist;
    }

    /**
     * EXPANDING counts as loading here and as saving in isSaving, because one expand request may
     * end in a save.
     */
    static boolean isLoading(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        return status == PlaylistStatus.LOADING ||
                status == PlaylistStatus.EXPANDING;
    }

    static boolean isSaving(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        return status == PlaylistStatus.SAVING ||
                status == PlaylistStatus.EXPANDING;
    }

    /**
     * A max age of 0 makes loadPlaylist accept the stored file however old it is.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Audioplayer_1611909761_c0f0f9e6b1_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    public Audioplayer_1611909761_c0f0f9e6b1_PlaylistManager() {
        super("Audioplayer_1611909761_c0f0f9e6b1_PlaylistManager");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A loader that is writing (status SAVING) is left alone, while any other running or
        // pending loader is marked cancelled; the expander is cancelled in either case.
        if (status != PlaylistStatus.SAVING) {
            if (storage != null && (storage.isRunning() || storage.isPending())) {
                storage.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
        }
        if (expander != null && (expander.isRunning() || expander.isPending())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // onStartCommand runs on the main thread before the intent is queued, so a cancel can
        // reach a load or expand that onHandleIntent is still running. The cancel intent is still
        // passed to super and later reaches onHandleIntent, where it does nothing.
        if (
                intent != null &&
                        ACTION_CANCEL.equals(intent.getAction())
                ) {
            cancelled = true;
            if (storage != null) {
                storage.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
            if (expander != null) {
                expander.cancel();
            }
            // stopSelf() asks the system to destroy the service, which runs onDestroy.
            stopSelf();
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(final Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();

            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // createLoadIntent always sets this extra to 0, so the one-day default applies
                // only to intents built elsewhere.
                final long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
                // Both a null and an empty filename lead to ERROR_LOADING, and the error broadcast
                // then carries no filename extra or an empty one.
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                } else {
                    Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);
                    // A result counts only if the cancel flag, the loader and the expander all
                    // report no cancellation; otherwise the status becomes CANCELLED_LOADING even
                    // when a playlist was read.
                    if (!cancelled && (storage == null || !storage.isCancelled()) &&
                            (expander == null || !expander.isCancelled())
                            ) {
                        // In this case loadPlaylist has already set STALE, NOT_FOUND or
                        // ERROR_LOADING. If the loader stopped without throwing, the status stays
                        // LOADING, and the broadcast carries whichever of these applies.
                        if (playlist == null) {
                            Intent broadcast = new Intent();
                            broadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            broadcast.putExtra(EXTRA_STATUS, status.name());
                            broadcast.putExtra(EXTRA_FILENAME, filename);
                            broadcastManager.sendBroadcast(broadcast);
                        } else {
                            Intent broadcast = new Intent();
                            broadcast.setAction(BROADCAST_PLAYLIST_LOADED);
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            // loadedPlaylist is replaced only after a successful load, and the
                            // status stays FRESH as set by loadPlaylist.
                            loadedPlaylist = playlist;
                            broadcast.putExtra(EXTRA_FILENAME, filename);
                            broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            broadcastManager.sendBroadcast(broadcast);
                        }
                    } else {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    }
                }
            } else if (
                    ACTION_EXPAND.equals(action)
                    ) {
                setStatus(PlaylistStatus.EXPANDING);
                // A local snapshot keeps one playlist in use for the whole expansion, even if
                // setLoadedPlaylist replaces the static field meanwhile.
                final Playlist _loadedPlaylist = loadedPlaylist;
                if (_loadedPlaylist != null) {
                    String playlistId = _loadedPlaylist.id;
                    // An absent extra yields resource id 0, for which getStringArray throws
                    // Resources.NotFoundException.
                    final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // A null filename still passes this test because !"".equals(null) is true;
                    // savePlaylist then reports ERROR_SAVING, so only an empty string skips the
                    // save quietly.
                    boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                    Playlist expandedPlaylist = null;
                    // A cancel that arrived before the expansion starts ends the request without
                    // building anything.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, _loadedPlaylist.id);
                        return;
                    } else {
                        Resources resources = getResources();
                        if (resources != null) {
                            // The expander gets the loaded playlist's id and name, then copies its
                            // description, artwork, source and category before the four parallel
                            // resource arrays are added as tracks.
                            expander = new Playlist.PlaylistExpander(_loadedPlaylist.id, _loadedPlaylist.name);
                            if (expander != null) {
                                String[] files = resources.getStringArray(filesResId);
                                String[] titles = resources.getStringArray(titlesResId);
                                String[] descriptions = resources.getStringArray(descriptionsResId);
                                String[] trackTypes = resources.getStringArray(trackTypesResId);
                                expander.description = _loadedPlaylist.description;
                                expander.artwork = _loadedPlaylist.artwork;
                                expander.source = _loadedPlaylist.source;
                                expander.category = _loadedPlaylist.category;
                                expandedPlaylist = expander.addTracks(files, titles, descriptions, trackTypes).build();
                            }
                        }
                    }
                    // A cancelled expander wins over a built playlist, so the result is dropped
                    // and CANCELLED_EXPANDING is reported.
                    if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else if (expandedPlaylist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        // AudioService is told first; loadedPlaylist is then replaced and the
                        // broadcast sent, and only after that can a save change the status again
                        // to SAVING and then SAVED or ERROR_SAVING.
                        AudioService.onPlaylistExpanded(expandedPlaylist);
                        Intent broadcast = new Intent();
                        broadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                        loadedPlaylist = expandedPlaylist;
                        broadcast.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                        broadcastManager.sendBroadcast(broadcast);
                        if (saveAfterExpanding) {
                            savePlaylist(expandedPlaylist, filename);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                } else {
                    // With no loaded playlist there is nothing to expand, so the error broadcast
                    // carries neither a filename nor an id.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                // Saves whatever the static loadedPlaylist holds; if it is null, or the filename
                // is missing or empty, savePlaylist reports ERROR_SAVING.
                savePlaylist(loadedPlaylist, intent.getStringExtra(EXTRA_FILENAME));
            } else if (ACTION_CANCEL.equals(action)) {
                // cancelling is handled in onStartCommand
            }
        }
    }

    // Returns null when the stored playlist is older than maxAgeMillisecs (if positive) or could not be read
    private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
        Playlist playlist = null;
        storage = new Playlist.PlaylistLoader();
        if (storage != null) {
            try {
                // The time is taken before reading, so age is measured from the start of the
                // request.
                long millisecs = System.currentTimeMillis();
                storage.readFile(this, filename);
                // A loader that reports cancelled or failed without throwing leaves the status
                // unchanged and returns null.
                if (!storage.isCancelled() && !storage.isFailed()) {
                    long age = millisecs - storage.timestamp;
                    // Example: with maxAgeMillisecs 86400000 and a timestamp 90000000 ms old, age
                    // exceeds the limit and the result is STALE. A timestamp in the future
                    // (negative age) is also STALE, while a maxAgeMillisecs of 0 accepts any age.
                    if (!((maxAgeMillisecs > 0L) && (age < 0L || age > maxAgeMillisecs))) {
                        playlist = storage.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        AudioService.onPlaylistLoaded(playlist);
                    } else {
                        setStatus(PlaylistStatus.STALE);
                    }
                }
            } catch (FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    /**
     * The current status is always attached, while filename and playlist id are added only when
     * not null.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            intent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(intent);
    }

    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        } else {
            setStatus(PlaylistStatus.SAVING);
            // The new loader wraps the playlist and replaces storage, so cancel and onDestroy now
            // see the writer; the SAVING status set just before this makes onDestroy leave it
            // running.
            storage = new Playlist.PlaylistLoader(playlist);
            if (storage != null) {
                try {
                    storage.writeFile(this, filename);
                    setStatus(PlaylistStatus.SAVED);
                    broadcastPlaylistSaved(filename);
                } catch (IOException e) {
                    e.printStackTrace();
                    setStatus(PlaylistStatus.ERROR_SAVING);
                    broadcastError(filename, null);
                }
            }
        }
    }

    /**
     * commit() writes synchronously, so the stored value is in place before the next step on this
     * worker thread, and each status change costs one disk write.
     */
    private void persistStatus(String key, PlaylistStatus value) {
        SharedPreferences sharedPreferences = getSharedPreferences(SHARED_PREF_KEY, Context.MODE_PRIVATE);
        if (sharedPreferences != null) {
            SharedPreferences.Editor editor = sharedPreferences.edit();
            if (editor != null) {
                editor.putString(key, value.name());
                editor.commit();
            }
        }
    }

    /**
     * The field feeds the outgoing broadcasts, and the persisted copy feeds the static status
     * queries.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        persistStatus(SHARED_PREF_STATUS, this.status);
    }


    private void broadcastPlaylistSaved(String filename) {
        Intent broadcast = new Intent();
        broadcast.setAction(BROADCAST_PLAYLIST_SAVED);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(broadcast);
    }

    /**
     * Lets other code supply the playlist that later expand and save requests act on.
     */
    static void setLoadedPlaylist(Playlist playlist) {
        loadedPlaylist = playlist;
    }
}
