/*
 * Runs playlist load, expand and save jobs one at a time on a background worker, driven by
 * intents, and reports each outcome through local broadcasts. A load reads a persisted file and
 * checks its age; an expand builds a new playlist from four string-array resources plus the
 * current playlist's metadata; a save writes the current playlist to a file. The static
 * currentPlaylist field carries the result of a load or expand into later expand and save jobs.
 * Every status change is also committed to shared preferences, so the static isLoading, isSaving
 * and isExpanding checks work from any context. A cancel intent sets flags that running jobs check
 * after their work finishes.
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

public class Audioplayer_1603500224_4ee9ad2597_PlaylistManager extends IntentService {
	private LocalBroadcastManager broadcastManager;
	/**
	 * Set by a cancel intent and never cleared in this instance, so any later load or expand job
	 * it handles also ends as cancelled.
	 */
	private volatile boolean cancelled;
	/**
	 * Static, so it outlives a service instance and is shared with the static accessors below.
	 */
	private static Playlist currentPlaylist = null;
	private volatile Playlist.PlaylistExpander playlistExpander;
	/**
	 * Mirrored into shared preferences by setStatus; broadcastError reads this field, not the
	 * stored copy.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private volatile Playlist.PlaylistLoader playlistLoader;
	private static final String ACTION_BROADCAST_ERROR = "com.exampledev.lagusholawatmerdupenyejukhatioffline.Audioplayer_1603500224_4ee9ad2597.PlaylistManager.broadcast.ERROR";
	private static final String ACTION_BROADCAST_PLAYLIST_EXPANDED = "com.exampledev.lagusholawatmerdupenyejukhatioffline.Audioplayer_1603500224_4ee9ad2597.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	private static final String ACTION_BROADCAST_PLAYLIST_LOADED = "com.exampledev.lagusholawatmerdupenyejukhatioffline.Audioplayer_1603500224_4ee9ad2597.PlaylistManager.broadcast.PLAYLIST_LOADED";
	private static final String ACTION_BROADCAST_PLAYLIST_NOT_LOADED = "com.exampledev.lagusholawatmerdupenyejukhatioffline.Audioplayer_1603500224_4ee9ad2597.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	private static final String ACTION_BROADCAST_PLAYLIST_SAVED = "com.exampledev.lagusholawatmerdupenyejukhatioffline.Audioplayer_1603500224_4ee9ad2597.PlaylistManager.broadcast.PLAYLIST_SAVED";
	private static final String ACTION_CANCEL = "com.exampledev.lagusholawatmerdupenyejukhatioffline.Audioplayer_1603500224_4ee9ad2597.PlaylistManager.action.CANCEL";
	private static final String ACTION_EXPAND = "com.exampledev.lagusholawatmerdupenyejukhatioffline.Audioplayer_1603500224_4ee9ad2597.PlaylistManager.action.EXPAND";
	private static final String ACTION_LOAD = "com.exampledev.lagusholawatmerdupenyejukhatioffline.Audioplayer_1603500224_4ee9ad2597.PlaylistManager.action.LOAD";
	private static final String ACTION_SAVE = "com.exampledev.lagusholawatmerdupenyejukhatioffline.Audioplayer_1603500224_4ee9ad2597.PlaylistManager.action.SAVE";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.exampledev.lagusholawatmerdupenyejukhatioffline.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_FILENAME = "com.exampledev.lagusholawatmerdupenyejukhatioffline.PlaylistManager.extra.FILENAME";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.exampledev.lagusholawatmerdupenyejukhatioffline.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	private static final String EXTRA_FILES_RES_ID = "com.exampledev.lagusholawatmerdupenyejukhatioffline.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_MAX_AGE_MILLISECS = "com.exampledev.lagusholawatmerdupenyejukhatioffline.PlaylistManager.extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_PLAYLIST_ID = "com.exampledev.lagusholawatmerdupenyejukhatioffline.PlaylistManager.extra.PLAYLIST_ID";
	private static final String EXTRA_STATUS = "com.exampledev.lagusholawatmerdupenyejukhatioffline.PlaylistManager.extra.STATUS";
	private static final String EXTRA_TITLES_RES_ID = "com.exampledev.lagusholawatmerdupenyejukhatioffline.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = "com.exampledev.lagusholawatmerdupenyejukhatioffline.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	/**
	 * Serves both as the shared-preferences file name and as the prefix of every action and
	 * broadcast constant above.
	 */
	private static final String PLAYLIST_MANAGER = "com.exampledev.lagusholawatmerdupenyejukhatioffline.Audioplayer_1603500224_4ee9ad2597.PlaylistManager";
	private static final String PREF_STATUS = "STATUS";

	public Audioplayer_1603500224_4ee9ad2597_PlaylistManager(){
		super("Audioplayer_1603500224_4ee9ad2597_PlaylistManager");
	}

	/**
	 * A max age of 0 turns off the age check in loadPlaylist, whereas an intent without this extra
	 * gets the 24-hour default in onHandleIntent.
	 */
	static Intent createLoadIntent(Context context, String persistedLocation) {
		Intent intent = new Intent (ACTION_LOAD, null, context, Audioplayer_1603500224_4ee9ad2597_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, persistedLocation);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}
	/**
	 * Returns null unless the file opens and passes the age check. Status ends as FRESH, STALE,
	 * NOT_FOUND or ERROR_LOADING. If the loader reports cancelled or failed, status is left as
	 * the caller set it (LOADING). Example: maxAge 86,400,000 and a file stamped 90,000,000 ms
	 * before the request gives STALE. A timestamp in the future (negative age) is also STALE
	 * unless maxAge <= 0.
	 */
	private Playlist loadPlaylist(String fileName, long maxAgeMillisecs){
		Playlist playlist = null;
		playlistLoader = new Playlist.PlaylistLoader();
		if (playlistLoader != null) {
			try {
				// The time is taken before reading, so the file's age is measured from the start
				// of the request.
				long millis = System.currentTimeMillis();
				playlistLoader.readFile(this, fileName);
				if (!playlistLoader.isCancelled() && 
						!playlistLoader.isFailed()) {
					long age = (millis - playlistLoader.timestamp);
					if (maxAgeMillisecs <= 0 || (age >= 0 && age <= maxAgeMillisecs)) {
						playlist = playlistLoader.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						// Runs on the worker thread, before the caller checks for cancellation.
						AudioService.onPlaylistLoaded(playlist);
					} else {
						setStatus(PlaylistStatus.STALE);
					}
				}
			} catch (FileNotFoundException f) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}
	/**
	 * Matches the start of the action and broadcast names, for example ACTION_LOAD is this prefix
	 * plus "action.LOAD"; the EXTRA keys use a different prefix.
	 */
	public static String getActionPrefix(){
		return PLAYLIST_MANAGER + ".";
	}
	/**
	 * Replaces the shared playlist directly, with no status change or broadcast.
	 */
	static void setCurrentPlaylist(Playlist currentPlaylist){
		Audioplayer_1603500224_4ee9ad2597_PlaylistManager.currentPlaylist = currentPlaylist;
	}
	/**
	 * A null playlist, a null or empty location, or an IOException from the write all end in
	 * ERROR_SAVING plus an error broadcast; only a completed write broadcasts PLAYLIST_SAVED.
	 */
	private void savePlaylist(Playlist currentPlaylist, String persistedLocation){
		if (currentPlaylist != null && 
			persistedLocation != null && !"".equals(persistedLocation)) {
			setStatus(PlaylistStatus.SAVING);
			// Overwrites playlistLoader, so a cancel or onDestroy during a save acts on this
			// writer.
			playlistLoader = new Playlist.PlaylistLoader(currentPlaylist);
			try {
				playlistLoader.writeFile(this, persistedLocation);
				setStatus(PlaylistStatus.SAVED);
				broadcastPlaylistSaved(persistedLocation);
				return;
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(persistedLocation, null);
	}
	/**
	 * Each change is committed synchronously, so static status readers see it as soon as this
	 * returns.
	 */
	private void setStatus(PlaylistStatus status){
		this.status = status;
		saveStatusPreference(PREF_STATUS, status);
	}
	private void broadcastPlaylistSaved(String persistedLocation){
		Intent intent = new Intent();
		intent.setAction(ACTION_BROADCAST_PLAYLIST_SAVED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FILENAME, persistedLocation);
		broadcastManager.sendBroadcast(intent);
	}
	private void saveStatusPreference(String key, PlaylistStatus status){
		SharedPreferences preferences = 
			getSharedPreferences(PLAYLIST_MANAGER, Context.MODE_PRIVATE);
		if (preferences != null) {
			SharedPreferences.Editor editor = preferences.edit();
			if (editor != null) {
				editor.putString(key, status.name());
				editor.commit();
			}
		}
	}
	/**
	 * Callers must set the failure status first, because EXTRA_STATUS takes its value from the
	 * status field.
	 */
	private void broadcastError(String persistedLocation, String playlistId){
		Intent intent = new Intent ();
		intent.setAction(ACTION_BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_STATUS, status.name());
		if (persistedLocation != null) {
			intent.putExtra(EXTRA_FILENAME, persistedLocation);
		}
		if (playlistId != null) {
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcastManager.sendBroadcast(intent);
	}
	/**
	 * Reads the persisted status, so it works without a reference to the running service.
	 */
	static boolean isExpanding(ContextWrapper wrapper) {
		return getStatus(wrapper) == PlaylistStatus.EXPANDING;
	}
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	/**
	 * EXPANDING also counts as loading.
	 */
	static boolean isLoading(ContextWrapper wrapper) {
		final PlaylistStatus status = getStatus(wrapper);
		return status == PlaylistStatus.LOADING || 
			   status == PlaylistStatus.EXPANDING;
	}
	/**
	 * EXPANDING also counts as saving, since an expand may end in a save.
	 */
	static boolean isSaving(ContextWrapper wrapper) {
		final PlaylistStatus status = getStatus(wrapper);
		return status == PlaylistStatus.SAVING || 
			   status == PlaylistStatus.EXPANDING;
	}
	/**
	 * Falls back to UNKNOWN when no status has been stored yet.
	 */
	private static PlaylistStatus getStatus(ContextWrapper wrapper){
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences preferences = 
			wrapper.getSharedPreferences(PLAYLIST_MANAGER, Context.MODE_PRIVATE);
		if ((preferences != null) && preferences.contains(PREF_STATUS)) {
			status = PlaylistStatus.valueOf(
				preferences.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}
	@Override
	public void onCreate(){
		super.onCreate();
		// Every broadcast sent from the handlers depends on this being set first.
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}
	/**
	 * A loader that is pending or running is cancelled, except while status is SAVING, which lets
	 * a save finish. A pending or running expander is always cancelled.
	 */
	@Override
	public void onDestroy(){
		if (!(status == PlaylistStatus.SAVING) && 
			playlistLoader != null && 
			(playlistLoader.isRunning() || 
			 playlistLoader.isPending())) {
			playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		if (playlistExpander != null && 
			(playlistExpander.isPending() || 
			 playlistExpander.isRunning())) {
			playlistExpander.cancel();
		}
		super.onDestroy();
	}
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				// Set before the location is checked, so readers see LOADING even when the request
				// fails at once.
				setStatus(PlaylistStatus.LOADING);
				final String persistedLocation = 
					intent.getStringExtra(EXTRA_FILENAME);
				// 1000 * 60 * 60 * 24 = 86,400,000 ms, a day, used only when the extra is absent.
				final long maxAge = 
					intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 1000 * 60 * 60 * 24);
				if (persistedLocation == null || "".equals(persistedLocation)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(persistedLocation, null);
					return;
				}
				Playlist loaded = loadPlaylist(
					persistedLocation, 
					maxAge);
				// Checked after loading, so a cancel wins even if a playlist was read, and
				// currentPlaylist is then left unchanged.
				if (cancelled || 
					(playlistLoader != null && playlistLoader.isCancelled()) || 
					(playlistExpander != null && playlistExpander.isCancelled())) {
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(persistedLocation, null);
					return;
				}
				if (loaded != null) {
					Intent broadcastIntent = new Intent();
					broadcastIntent.setAction(ACTION_BROADCAST_PLAYLIST_LOADED);
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					// Publishes the result for later expand and save jobs before listeners are
					// told.
					Audioplayer_1603500224_4ee9ad2597_PlaylistManager.currentPlaylist = loaded;
					broadcastIntent.putExtra(EXTRA_FILENAME, persistedLocation);
					broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, loaded.id);
					broadcastManager.sendBroadcast(broadcastIntent);
					return;
				} else {
					// STALE, NOT_FOUND and ERROR_LOADING reach this branch; so does LOADING, when
					// the loader failed without a cancel.
					Intent broadcastIntent = new Intent();
					broadcastIntent.setAction(ACTION_BROADCAST_PLAYLIST_NOT_LOADED);
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					broadcastIntent.putExtra(EXTRA_STATUS, status.name());
					broadcastIntent.putExtra(EXTRA_FILENAME, persistedLocation);
					broadcastManager.sendBroadcast(broadcastIntent);
					return;
				}
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				// Taken into a local once, so a concurrent setCurrentPlaylist cannot change the
				// source halfway through.
				final Playlist sourcePlaylist = currentPlaylist;
				if (sourcePlaylist == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				}
				// Kept so the error broadcasts below name the source playlist.
				String savePlaylistId = sourcePlaylist.id;
				// Each of the four ids must name a string-array resource; 0, the default, is not a
				// valid resource id.
				final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
				final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
				final int descriptionsResId = 
					intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
				final int trackTypesResId = 
					intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
				String persistedLocation = 
					intent.getStringExtra(EXTRA_FILENAME);
				// A null filename passes this test, so with the save flag set savePlaylist is
				// still called and reports ERROR_SAVING.
				final boolean performSave = (!"".equals(persistedLocation) && 
					intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));
				Playlist expanded = null;
				// A cancel that arrived before the expansion starts skips the resource reads
				// entirely.
				if (cancelled) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, sourcePlaylist.id);
					return;
				} else {
					final Resources resources = getResources();
					if (resources != null) {
						// Stored in the field so onStartCommand and onDestroy can cancel it from
						// another thread while the build is under way.
						playlistExpander = 
							new Playlist.PlaylistExpander(sourcePlaylist.id, sourcePlaylist.name);
						if (playlistExpander != null) {
							final String[] files = resources.getStringArray(filesResId);
							final String[] titles = resources.getStringArray(titlesResId);
							final String[] descriptions = 
								resources.getStringArray(descriptionsResId);
							final String[] trackTypes = 
								resources.getStringArray(trackTypesResId);
							
							// The expanded playlist keeps the source's metadata; only the track
							// list comes from the resources.
							playlistExpander.description = sourcePlaylist.description;
							playlistExpander.artwork = sourcePlaylist.artwork;
							playlistExpander.source = sourcePlaylist.source;
							playlistExpander.category = sourcePlaylist.category;
							
							expanded = 
								playlistExpander.addTracks(
									files, titles, descriptions, trackTypes)
									.build();
						}
					}
				}
				// A cancel during the build discards the result, and currentPlaylist keeps the
				// source playlist.
				if ((playlistExpander != null) && playlistExpander.isCancelled()) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, savePlaylistId);
					return;
				}
				// Order matters: status becomes EXPANDED, the audio service is told,
				// currentPlaylist is replaced and listeners are told, and only then does the
				// optional save run, which overwrites the status with SAVED or ERROR_SAVING.
				if (expanded != null) {
					setStatus(PlaylistStatus.EXPANDED);
					AudioService.onPlaylistExpanded(expanded);
					Intent broadcastIntent = new Intent();
					broadcastIntent.setAction(ACTION_BROADCAST_PLAYLIST_EXPANDED);
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					Audioplayer_1603500224_4ee9ad2597_PlaylistManager.currentPlaylist = expanded;
					broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, expanded.id);
					broadcastManager.sendBroadcast(broadcastIntent);
					if (performSave) {
						savePlaylist(expanded, persistedLocation);
					}
					return;
				}
				// Reached when getResources returned null, so nothing was built.
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, savePlaylistId);
				return;
			} else if (ACTION_SAVE.equals(action)) {
				// The save uses whatever currentPlaylist holds when this job runs, which may be
				// the result of an earlier load or expand.
				setStatus(PlaylistStatus.SAVING);

				savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
				return;
			}
			// ACTION_CANCEL is handled in onStartCommand
		}
	}
	@Override
	public int onStartCommand (Intent intent, int flags, int startId) {
		// Runs on the main thread while a job may be running on the worker, which is why the flags
		// and the loader and expander fields are volatile.
		if (intent != null && ACTION_CANCEL.equals(intent.getAction())){
			cancelled = true;
			if (playlistLoader != null) {
				playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
			if (playlistExpander != null) {
				playlistExpander.cancel();
			}
			stopSelf();
		}
		// The cancel intent is still queued, but onHandleIntent has no branch for it, so it does
		// nothing there.
		return super.onStartCommand(intent, flags, startId);
	}
}
