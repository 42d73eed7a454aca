package com.dalnolia.lagusholawatmerdupenyejukhatioffline;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Service that manages a cache of downloaded audio files described by
 * {@link CacheItem} objects.
 */
public class AudioCacheService extends Service implements AudioCacheControl {
    /**
     * The default size of a cache {@link AudioCacheMap}.
     */
    static int getDefaultCacheSize() { return 1024; }
    /**
     * Cache maps indexed by cache filename,
     * shared across all instances of the service.
     */
    private static Map<String, AudioCacheMap> audioCacheMaps;

    /**
     * Register the {@link AudioCacheMap} for the given cache file name.
     *
     * @param fileName The cache file name
     * @param cacheMap The cacheMap or null to remove the entry
     *                 from the cache.
     */
    public static void registerCacheMap(String fileName, AudioCacheMap cacheMap) {
        // Null or empty names are ignored. A null map removes the entry, since ConcurrentHashMap
        // accepts no null keys or values.
        if (fileName != null && fileName.length() > 0) {
            if (audioCacheMaps == null) {
                audioCacheMaps = new ConcurrentHashMap<>();
            }
            if (audioCacheMaps != null) {
                if (cacheMap != null) {
                    audioCacheMaps.put(fileName, cacheMap);
                } else {
                    audioCacheMaps.remove(fileName);
                }
            }
        }
    }

    /**
     * Get the registered  {@link AudioCacheMap} object for the given cache filename
     *
     * @param fileName The cache file name
     * @return The {@link AudioCacheMap} with the given cache file name or
     * null if no such cache map has been registered.
     */
    public static AudioCacheMap getCacheMap(String fileName) {
        AudioCacheMap cacheMap = null;
        if (fileName != null && fileName.length() > 0 && audioCacheMaps != null) {
            cacheMap = audioCacheMaps.get(fileName);
        }
        return cacheMap;
    }

    /**
     * The flag is written asynchronously by apply and is read back by mergeCacheFile.
     */
    private static void markNotFound(Context context, String fileName) {
        if (fileName != null && fileName.length() > 0) {
            SharedPreferences prefs = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putBoolean("notfound_" + fileName, true);
                    editor.apply();
                }
            }
        }
    }

    /**
     * The current cache filename.
     */
    private String currentFileName = "";
    /**
     * The queued filename.
     */
    private String queuedFileName = "";
    /**
     * The name of the file being loaded.
     */
    private String loadingFileName;
    /**
     * The name of the file currently being saved.
     */
    private String savingFileName;
    /**
     * The time at which the cache was last loaded or modified.
     */
    private long lastChangeTime;
    /**
     * The time at which the cache was last saved.
     */
    private long lastSaveTime;
    /**
     * The time at which the save in progress started.
     */
    private long saveStartTime;
    /**
     * The number of foreground download notifications being displayed.
     * The service is stopped from the foreground when this is zero.
     */
    private int activeDownloads;

    /**
     * The on-cache-delete callback. Called when a cache item is deleted.
     */
    private AudioCacheMap.DeleteListener deleteListener = new AudioCacheMap.DeleteListener() {
        @Override
        public void onDelete(String fromUri, String toPath, boolean success) {
            // A successful deletion becomes DELETED. A failed one becomes ERROR with a message
            // naming the path.
            if (success) {
                broadcastDeleted(fromUri, toPath);
            } else {
                broadcastErrorMessage(fromUri, getString(R.string.unable_to_delete_file, toPath));
            }
        }
    };

    /**
     * The currently selected cache map.
     */
    private AudioCacheMap cacheMap = new AudioCacheMap(getDefaultCacheSize(), deleteListener);
    /**
     * The local broadcast manager.
     */
    LocalBroadcastManager localBroadcastManager;
    /**
     * App message broadcast receiver for {@link FileDownloader}.
     */
    private FileDownloaderReceiver downloaderReceiver;
    /**
     * App message broadcast receiver for {@link AudioCacheSaver}.
     */
    private AudioCacheSaverReceiver saverReceiver;
    /**
     * App message broadcast receiver for {@link AudioCacheLoader}.
     */
    private AudioCacheLoaderReceiver loaderReceiver;
    /**
     * App message broadcast receiver for {@link AudioCacheUpdater}.
     */
    private AudioCacheUpdaterReceiver updaterReceiver;

    /**
     * The list of download requests sent to the file download service
     * that are in the QUEUED or DOWNLOADING state.
     */
    private Set<String> pendingDownloads;

    /**
     * Called when the service is created.
     */
    @Override
    public void onCreate() {
        super.onCreate();
        // Must be set before any receiver is registered or any status broadcast is sent.
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        NetworkChecker.context = getApplicationContext();
        notificationManager = (NotificationManager)getSystemService(NOTIFICATION_SERVICE);
        // Notification channels exist only from Android O. The id "audio_cache" must match the
        // channel id given to the notification builder.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
            NotificationChannel notificationChannel = new NotificationChannel("audio_cache", getString(R.string.audio_manager_notification_channel), NotificationManager.IMPORTANCE_LOW);
            notificationChannel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            notificationChannel.setShowBadge(false);
            notificationChannel.enableLights(false);
            notificationChannel.enableVibration(false);
            notificationManager.createNotificationChannel(notificationChannel);
        }
        // A fresh map replaces a missing map or the shared defaultMap, so this service's listeners
        // are never attached to the shared default.
        if (cacheMap == null || cacheMap == AudioCacheMap.defaultMap) {
            cacheMap = new AudioCacheMap(getDefaultCacheSize(), deleteListener);
        }
        // The status listener is attached here, not in the field initializer. cacheStatusListener
        // is declared after cacheMap, so it is still null when cacheMap's initializer runs.
        cacheMap.statusListener = cacheStatusListener;

        if (downloaderReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.example.lagusholawatmerdupenyejukhatioffline.FileDownloader.broadcast.DOWNLOADED");
            intentFilter.addAction("com.example.lagusholawatmerdupenyejukhatioffline.FileDownloader.broadcast.DOWNLOADING");
            intentFilter.addAction("com.example.lagusholawatmerdupenyejukhatioffline.FileDownloader.broadcast.PROGRESS");
            intentFilter.addAction("com.example.lagusholawatmerdupenyejukhatioffline.FileDownloader.broadcast.CANCELLED");
            intentFilter.addAction("com.example.lagusholawatmerdupenyejukhatioffline.FileDownloader.broadcast.ERROR");
            // A filter must list every category an intent carries. The broadcasts this class sends
            // all add CATEGORY_DEFAULT, so each filter lists it too.
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null) {
                localBroadcastManager.registerReceiver(downloaderReceiver, intentFilter);
            }
        }
        if (saverReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.example.lagusholawatmerdupenyejukhatioffline.AudioCacheSaver.broadcast.SAVED");
            intentFilter.addAction("com.example.lagusholawatmerdupenyejukhatioffline.AudioCacheSaver.broadcast.CANCELLED");
            intentFilter.addAction("com.example.lagusholawatmerdupenyejukhatioffline.AudioCacheSaver.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null) {
                localBroadcastManager.registerReceiver(saverReceiver, intentFilter);
                // An empty name marks that nothing is being saved. startSaver compares against it.
                savingFileName = "";
            }
        }
        if (loaderReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.example.lagusholawatmerdupenyejukhatioffline.AudioCacheLoader.broadcast.LOADED");
            intentFilter.addAction("com.example.lagusholawatmerdupenyejukhatioffline.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            intentFilter.addAction("com.example.lagusholawatmerdupenyejukhatioffline.AudioCacheLoader.broadcast.CANCELLED");
            intentFilter.addAction("com.example.lagusholawatmerdupenyejukhatioffline.AudioCacheLoader.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null) {
                localBroadcastManager.registerReceiver(loaderReceiver, intentFilter);
                // An empty name marks that nothing is being loaded. startLoader compares against
                // it.
                loadingFileName = "";
            }
        }
        if (updaterReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.example.lagusholawatmerdupenyejukhatioffline.AudioCacheUpdater.broadcast.SAVED");
            intentFilter.addAction("com.example.lagusholawatmerdupenyejukhatioffline.AudioCacheUpdater.broadcast.CANCELLED");
            intentFilter.addAction("com.example.lagusholawatmerdupenyejukhatioffline.AudioCacheUpdater.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            updaterReceiver = new AudioCacheUpdaterReceiver();
            if (updaterReceiver != null) {
                localBroadcastManager.registerReceiver(updaterReceiver, intentFilter);
            }
        }
    }

    /**
     * Called when the service is being destroyed
     */
    @Override
    public void onDestroy() {
        // Unregister all broadcast receivers
        if (downloaderReceiver != null) {
            // Receivers are unregistered before cacheMap is set to null. While a receiver is
            // registered, its handlers therefore always see a non-null cacheMap.
            localBroadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if (saverReceiver != null) {
            localBroadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            savingFileName = "";
        }
        if (loaderReceiver != null) {
            localBroadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFileName = "";
        }
        if (updaterReceiver != null) {
            localBroadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }
        // Save the cache map if it has changed
        saveIfChanged();
        // Un-refer the handlers
        if (cacheMap != null) {
            // The map can stay in the static registry after this service is gone, so its callbacks
            // into this instance are cleared.
            cacheMap.statusListener = null;
            cacheMap.deleteListener = null;
        }
        // Release the cacheMap
        cacheMap = null;
        super.onDestroy();
    }

    /**
     * Called when the service is requested to start.
     *
     * @param intent Intent object conveying necessary information such as comments to execute.
     * @param flags Should be one of the START_* constants.
     * @param startId Unique integer that represents the start request.
     *
     * @return  Integer to indicate what the OS should do if it terminates the service.
     *          Should be one of the START_* constants.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Every start intent must carry an action. Actions not listed here are ignored.
        String action = intent.getAction();
        if (action.equals("com.example.lagusholawatmerdupenyejukhatioffline.AudioCache.action.START")) {
            // No action
        } else if (action.equals("com.example.lagusholawatmerdupenyejukhatioffline.AudioCache.action.SAVE_CACHE")) {
            String fileName = intent.getStringExtra("com.example.lagusholawatmerdupenyejukhatioffline.extra.FILENAME");
            // With no FILENAME extra, the current cache name is used. If both are empty,
            // startSaver ignores the request.
            if ((fileName == null || fileName.length() == 0) && currentFileName != null && currentFileName.length() > 0) {
                fileName = currentFileName;
            }
            boolean onlyIfChanged = intent.getBooleanExtra("com.example.lagusholawatmerdupenyejukhatioffline.extra.ONLY_IF_CHANGED", false);
            // Without ONLY_IF_CHANGED, the cache is saved even when nothing changed since the last
            // save.
            if (!onlyIfChanged || hasChangedSinceSave())
            {
                saveCache(fileName);
            }
        } else if (action.equals("com.example.lagusholawatmerdupenyejukhatioffline.AudioCache.action.LOAD_CACHE")) {
            String fileName = intent.getStringExtra("com.example.lagusholawatmerdupenyejukhatioffline.extra.FILENAME");
            // Falls back to the current name. startLoader ignores an empty name and the name
            // already loading.
            if ((fileName == null || fileName.length() == 0) && currentFileName != null && currentFileName.length() > 0) {
                fileName = currentFileName;
            }
            startLoader(fileName);
        } else if (action.equals("com.example.lagusholawatmerdupenyejukhatioffline.AudioCache.action.SET_ITEM")) {
            // No action
        } else if (action.equals("com.example.lagusholawatmerdupenyejukhatioffline.AudioCache.action.DOWNLOAD")) {
            String fromUri = intent.getStringExtra("com.example.lagusholawatmerdupenyejukhatioffline.extra.FROM_URI");
            boolean overwrite = intent.getBooleanExtra("com.example.lagusholawatmerdupenyejukhatioffline.extra.OVERWRITE", false);
            boolean autoplay = intent.getBooleanExtra("com.example.lagusholawatmerdupenyejukhatioffline.extra.AUTOPLAY", false);
            PendingIntent autoplayIntent = intent.getParcelableExtra("com.example.lagusholawatmerdupenyejukhatioffline.extra.AUTOPLAY_INTENT");
            downloadItem(fromUri, overwrite, autoplay, autoplayIntent);
        } else if (action.equals("com.example.lagusholawatmerdupenyejukhatioffline.AudioCache.action.DELETE")) {
            String fromUri = intent.getStringExtra("com.example.lagusholawatmerdupenyejukhatioffline.extra.FROM_URI");
            deleteItem(fromUri);
        }
        // The system does not recreate the service after killing it unless new start requests are
        // pending, so onStartCommand never sees a null intent here.
        return Service.START_NOT_STICKY;
    }

    /**
     * Called when a task of the application is removed
     *
     * @param rootIntent The original root Intent
     */
    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }

    /**
     * Called when the system is running low on memory
     */
    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    /**
     * Called when client binds to the service
     *
     * @param intent The Intent that was used to bind to this service,
     *               as given to Context.bindService.
     *
     * @return The communication interface for the service
     */
    @Override
    public IBinder onBind(Intent intent) {
        return new AudioCacheBinder<>(this);
    }

    /**
     * Called when all clients have disconnected
     *
     * @param intent The Intent that was used to bind to this service,
     *               as given to Context.bindService.
     *
     * @return true
     */
    @Override
    public boolean onUnbind(Intent intent) {
        // Returning true makes the system call onRebind when clients bind again after all had
        // unbound.
        return true;
    }

    /**
     * Additional listener notified of item status changes.
     */
    private StatusListener statusListener;
    /**
     * Status change callback used by the AudioCacheMap.
     */
    private StatusListener cacheStatusListener = new StatusListener() {
        @Override
        public void onStatusChanged(String fromUri, CacheItem.CacheStatus status) {
            // Every status change marks the cache as changed since the last save. The status is
            // sent as the enum constant's name.
            lastChangeTime = System.currentTimeMillis();
            // Notify via broadcast
            Intent intent = new Intent();
            intent.setAction("com.example.lagusholawatmerdupenyejukhatioffline.AudioCache.broadcast.STATUS_CHANGE");
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.putExtra("com.example.lagusholawatmerdupenyejukhatioffline.extra.STATUS", status.name());
            intent.putExtra("com.example.lagusholawatmerdupenyejukhatioffline.extra.FILE", fromUri);
            localBroadcastManager.sendBroadcast(intent);
            if (statusListener != null) {
                statusListener.onStatusChanged(fromUri, status);
            }
        }
    };

    /**
     * @return true if the cache map has changed since it was last saved
     */
    private boolean hasChangedSinceSave() {
        // Compared in milliseconds. lastSaveTime is the start of the last save that succeeded, so a
        // change recorded while the saver ran still counts as unsaved.
        return lastChangeTime > lastSaveTime;
    }

    /**
     * Save the cache map state if it has changed
     */
    private void saveIfChanged() {
        if (hasChangedSinceSave()) {
            // Nothing is saved while currentFileName is empty, because startSaver rejects empty
            // names.
            startSaver(currentFileName, cacheMap);
        }
    }

    /**
     * The notification manager
     */
    private NotificationManager notificationManager;
    /**
     * The notification builder.
     */
    private NotificationCompat.Builder notificationBuilder;

    /**
     * Display a foreground notification and increment the count of active downloads
     * @param notification The notification to show
     */
    private void showForegroundNotification(Notification notification) {
        // One count per foreground request. All requests share one notification id, so later
        // requests replace the notification. Each finished, cancelled or failed download lowers
        // the count once.
        activeDownloads++;
        startForeground(R.id.audio_download_notification, notification);
    }

    /**
     * Get the notification builder
     *
     * @return The notification builder
     */
    private NotificationCompat.Builder getNotificationBuilder() {
        // Built once and reused. Text and progress set for one download stay on the builder until
        // overwritten, which is why downloadItem resets the content text.
        if (notificationBuilder == null) {
            // setOnlyAlertOnce keeps progress updates from alerting again. setOngoing stops the
            // user from swiping the notification away.
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
                    .setContentTitle(getString(R.string.status_downloading))
                    .setCategory(Notification.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false);
        }
        return notificationBuilder;
    }

    /**
     * Start the loader service for the saved
     * cache file with the given file name.
     */
    final void startLoader(String fileName) {
        // loadingFileName is recorded before the loader starts, so a second request for the same
        // file is dropped until the load ends.
        if (fileName != null && fileName.length() > 0 && !fileName.equals(loadingFileName)) {
            Intent intent = new Intent(this, AudioCacheLoader.class);
            intent.putExtra("com.example.lagusholawatmerdupenyejukhatioffline.extra.FILENAME", fileName);
            loadingFileName = fileName;
            startService(intent);
            // Clearing the queued name keeps the saver receiver from starting this load a second
            // time.
            if (fileName.equals(queuedFileName)) {
                queuedFileName = "";
            }
        }
    }

    /**
     * Select the cache map with the given filename
     *
     * @param fileName The cache filename
     * @param mergeCurrent If true, the currently selected cache is merged into
     *                     the cache map selected for the filename.
     */
    private void selectCacheFile(String fileName, boolean mergeCurrent) {
        // An unregistered name gets a new map, which is registered and then filled by the
        // loader. A registered map has this service's listeners re-attached, since a destroyed
        // instance clears them.
        AudioCacheMap cacheMap = getCacheMap(fileName);
        if (cacheMap == null) {
            AudioCacheMap current = this.cacheMap;
            // Create a new cache
            this.cacheMap = new AudioCacheMap(getDefaultCacheSize(), deleteListener);
            // mergeCurrent keeps the current entries in the new map, as it does for a registered one.
            if (mergeCurrent && current != null) {
                this.cacheMap.mergeFrom(current);
            }
            this.cacheMap.statusListener = cacheStatusListener;
            registerCacheMap(fileName, this.cacheMap);
            // Begin loading
            startLoader(fileName);
        } else {
            cacheMap.deleteListener = deleteListener;
            cacheMap.statusListener = cacheStatusListener;
            // mergeCurrent copies the current map's entries into the registered one. The identity
            // check avoids merging a map into itself.
            if (mergeCurrent && this.cacheMap != null && cacheMap != this.cacheMap) {
                cacheMap.mergeFrom(this.cacheMap);
            }
            this.cacheMap = cacheMap;
        }
        // Set even for a newly created map whose load is still running.
        currentFileName = fileName;
    }

    @Override
    public final String getCacheDirectory() {
        // After onDestroy, cacheMap is null. The accessors then return empty values, and the
        // setters do nothing.
        return this.cacheMap != null
                ? this.cacheMap.getDirectory()
                : "";
    }

    @Override
    public final CacheItem getItemInfo(String fromUri) {
        return this.cacheMap != null
                ? this.cacheMap.getItem(fromUri)
                : CacheItem.empty();
    }

    @Override
    public final boolean isItemAvailable(String fromUri) {
        return this.cacheMap != null
                ? this.cacheMap.isAvailable(fromUri)
                : false;
    }

    @Override
    public final boolean isItemCached(String fromUri) {
        return this.cacheMap != null
                ? this.cacheMap.isCached(fromUri)
                : false;
    }

    @Override
    public final String getItemPath(String fromUri) {
        return this.cacheMap != null
                ? this.cacheMap.getPath(fromUri)
                : "";
    }

    @Override
    public final String getItemFileName(String fromUri) {
        return this.cacheMap != null
                ? this.cacheMap.getFileName(fromUri)
                : "";
    }

    @Override
    public final void setItemProgress(String fromUri, int progress) {
        if (this.cacheMap != null) {
            this.cacheMap.setProgress(fromUri, progress);
        }
    }

    @Override
    public final void setItemProgressStatus(String fromUri, int progress, CacheItem.CacheStatus status) {
        if (this.cacheMap != null) {
            this.cacheMap.setProgressStatus(fromUri, progress, status);
        }
    }

    @Override
    public final void setItemStatus(String fromUri, CacheItem.CacheStatus status) {
        if (this.cacheMap != null) {
            this.cacheMap.setStatus(fromUri, status);
        }
    }

    @Override
    public final void setItemCached(String fromUri, boolean cached) {
        if (this.cacheMap != null) {
            this.cacheMap.setCached(fromUri, cached);
        }
    }

    /**
     * Broadcast "DOWNLOADED" with the download URI and the downloaded file path.
     *
     * @param fromUri The download request file URI
     * @param toPath The downloaded file path
     */
    final void broadcastDownloaded(String fromUri, String toPath) {
        // Notify via broadcast
        Intent intent = new Intent();
        intent.setAction("com.example.lagusholawatmerdupenyejukhatioffline.AudioCache.broadcast.DOWNLOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.example.lagusholawatmerdupenyejukhatioffline.extra.FROM_URI", fromUri);
        intent.putExtra("com.example.lagusholawatmerdupenyejukhatioffline.extra.TO_PATH", toPath);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Broadcast "ALREADY_IN_CACHE" with the download URI and the cached file path.
     *
     * @param fromUri The download URI
     * @param toPath Path of the cached file
     */
    private void broadcastAlreadyInCache(String fromUri, String toPath) {
        // Notify via broadcast
        Intent intent = new Intent();
        intent.setAction("com.example.lagusholawatmerdupenyejukhatioffline.AudioCache.broadcast.ALREADY_IN_CACHE");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.example.lagusholawatmerdupenyejukhatioffline.extra.FROM_URI", fromUri);
        intent.putExtra("com.example.lagusholawatmerdupenyejukhatioffline.extra.TO_PATH", toPath);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Broadcast "DELETED" with the download URI and the deleted file path.
     *
     * @param fromUri The download URI
     * @param toPath The deleted cached file path
     */
    final void broadcastDeleted(String fromUri, String toPath) {
        // Notify via broadcast
        Intent intent = new Intent();
        intent.setAction("com.example.lagusholawatmerdupenyejukhatioffline.AudioCache.broadcast.DELETED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.example.lagusholawatmerdupenyejukhatioffline.extra.FROM_URI", fromUri);
        intent.putExtra("com.example.lagusholawatmerdupenyejukhatioffline.extra.TO_PATH", toPath);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Broadcast "ERROR" without a message.
     */
    final void broadcastError() {
        // Notify via broadcast
        Intent intent = new Intent();
        intent.setAction("com.example.lagusholawatmerdupenyejukhatioffline.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // An empty FILE extra lets receivers read it without checking for null.
        intent.putExtra("com.example.lagusholawatmerdupenyejukhatioffline.extra.FILE", "");
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Broadcast "ERROR" with an error message.
     *
     * @param key Key item for which the error occurred.
     * @param message The error message
     */
    final void broadcastErrorMessage(String key, String message) {
        // Notify via broadcast
        Intent intent = new Intent();
        intent.setAction("com.example.lagusholawatmerdupenyejukhatioffline.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.example.lagusholawatmerdupenyejukhatioffline.extra.ERROR_MESSAGE", message);
        intent.putExtra("com.example.lagusholawatmerdupenyejukhatioffline.extra.FILE", key);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Add the given request to the list of pending download
     * requests.
     *
     * @param fromUri the request URI
     */
    private void addPendingDownload(String fromUri) {
        // The set is created lazily and set back to null when emptied, so every reader checks for
        // null.
        if (pendingDownloads == null) {
            pendingDownloads = new ArraySet<>();
        }
        pendingDownloads.add(fromUri);
    }

    /**
     * Determine whether or not the given download request is
     * for a download that is in the QUEUED or DOWNLOADING state.
     *
     * @param fromUri the request URI
     * @return true if the URL is marked as pending download
     */
    final boolean isPendingDownload(String fromUri) {
        return pendingDownloads != null && fromUri != null && pendingDownloads.contains(fromUri);
    }


    /**
     * Start the saver service for the cache
     * with the given file name.
     */
    private void startSaver(String fileName, AudioCacheMap cacheMap) {
        // The intent carries only the file name. The map is registered under that name first so it
        // can be found through getCacheMap. A second save of the same name is refused until the
        // saver reports SAVED, CANCELLED or ERROR, which clears savingFileName.
        if (fileName != null && fileName.length() > 0 && cacheMap != null && !fileName.equals(savingFileName)) {
            Intent intent = new Intent(this, AudioCacheSaver.class);
            registerCacheMap(fileName, cacheMap);
            intent.putExtra("com.example.lagusholawatmerdupenyejukhatioffline.extra.FILENAME", fileName);
            savingFileName = fileName;
            saveStartTime = System.currentTimeMillis();
            ContextCompat.startForegroundService(this, intent);
        }
    }

    /**
     * Selects the cache identified by the given filename, saving the
     * currently selected cache first if it has a filename, or merging
     * it into the new one otherwise.
     *
     * @param fileName The filename of the cache to select.
     */
    public final void switchCacheFile(String fileName) {
        // fileName must not be null. Selecting the current name does nothing.
        if (fileName.length() > 0) {
            if (cacheMap != null) {
                if (fileName.equals(currentFileName)) {
                    // The map is already in use
                    return;
                }
                // An unnamed current cache cannot be saved, so it is merged into the selected file
                // instead.
                if (currentFileName == null || currentFileName.length() <= 0) {
                    selectCacheFile(fileName, true);
                    return;
                }
                // A named current cache is registered and saved under its own name before the
                // switch, so its entries are not lost.
                registerCacheMap(currentFileName, cacheMap);
                saveCache(currentFileName);
            }
            selectCacheFile(fileName, false);
        }
    }

    /**
     * Save the current cache under the given file name
     */
    private void saveCache(String fileName) {
        startSaver(fileName, cacheMap);
    }

    /**
     * fileName must not be null. Files already marked not found, and the current file, are
     * skipped.
     */
    public final void mergeCacheFile(String fileName) {
        if (fileName.length() > 0) {
            boolean notFound = false;
            SharedPreferences prefs = getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
            if (prefs != null) {
                notFound = prefs.getBoolean("notfound_" + fileName, false);
            }
            if (!notFound && !fileName.equals(currentFileName)) {
                Intent intent = new Intent(this, AudioCacheLoader.class);
                intent.putExtra("com.example.lagusholawatmerdupenyejukhatioffline.extra.FILENAME", fileName);
                // The LOADED or FILE_NOT_FOUND broadcast for this flag is handled by the merge
                // branch of the loader receiver. loadingFileName is not set for this load.
                intent.putExtra("com.example.lagusholawatmerdupenyejukhatioffline.extra.MERGE_AND_DELETE", true);
                startService(intent);
            }
        }
    }

    /**
     * Queue a file download
     *
     * @param fromUri Location to download from
     */
    public final boolean queueDownload(String fromUri) {
        return downloadItem(fromUri, false, false, null);
    }

    /**
     * Delete the file associated with cache map entry and
     * mark the entry as not cached.
     *
     * @param fromUri The entry key
     *
     * @return true if the entry was cached and could be handled
     */
    public final boolean deleteItem(final String fromUri) {
        boolean valid = false;
        if (this.cacheMap != null && fromUri != null && fromUri.length() > 0) {
            // Deletion is attempted only while the entry is cached. Otherwise false is returned.
            if (cacheMap.isCached(fromUri)) {
                final String path = cacheMap.getPath(fromUri);
                if (path != null && path.length() > 0) {
                    File file = new File(path);
                    if (file.exists()) {
                        // The cache flags change only when the task reports success. On failure
                        // the entry stays cached and an ERROR is broadcast.
                        FileDeleteTask deleteTask = new FileDeleteTask(new FileDeleteTask.FileDeleteCallback() {
                            @Override
                            public void onDeleted(boolean success) {
                                if (success) {
                                    cacheMap.setCached(fromUri, false);
                                    cacheMap.setStatus(fromUri, CacheItem.CacheStatus.READY);
                                    broadcastDeleted(fromUri, path);
                                } else {
                                    broadcastErrorMessage(fromUri, getString(R.string.unable_to_delete_file, path));
                                }
                            }
                        });
                        deleteTask.execute(path);
                    } else {
                        // A cached entry whose file is already gone is reset directly, without a
                        // DELETED broadcast.
                        cacheMap.setCached(fromUri, false);
                        cacheMap.setStatus(fromUri, CacheItem.CacheStatus.READY);
                    }
                }
                // True is returned even when the path is empty and nothing was done.
                valid = true;
            }
        }
        return valid;
    }

    /**
     * Downloads the given file uri to the directory given by {@link #getCacheDirectory},
     * unless it is already pending or, without overwrite, already cached.
     *
     * @param fromUri The file to download.
     * @param overwrite If false and the cached file exists, it is used instead of downloading
     * @param autoplay If true the autoplayIntent will be sent
     *                 once the file is downloaded
     * @param autoplayIntent The Intent to send when autoplay
     *                       is requested
     *
     * @return true if the file is pending, already cached or was queued.
     */
    public final boolean downloadItem(String fromUri, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent) {
        // Checked before the notification is shown, so a repeated request for a pending download
        // does not raise activeDownloads again.
        if (isPendingDownload(fromUri)) {
            // Don't allow the same download requests to be re-queued while downloading...
            return true;
        }
        boolean result = false;
        if (this.cacheMap != null && fromUri != null && fromUri.length() > 0) {
            // Without overwrite, a cached entry is served only if its file still exists. A missing
            // file falls through to a new download.
            if (!overwrite && this.cacheMap.isCached(fromUri)) {
                String path = this.cacheMap.getPath(fromUri);
                File file = new File(path);
                if (file.exists()) {
                    this.cacheMap.setStatus(fromUri, CacheItem.CacheStatus.READY);
                    broadcastAlreadyInCache(fromUri, path);
                    return true;
                }
            }
            // Without a connection, nothing is queued, the status is left unchanged, and false is
            // returned.
            if (NetworkChecker.isConnected()) {
                // Only a queued download counts as active; its end lowers the count again.
                showForegroundNotification(getNotificationBuilder()
                        .setContentText("")
                        .build());
                this.cacheMap.setStatus(fromUri, CacheItem.CacheStatus.QUEUED);
                // Make sure the cache directory exists
                File dir = new File(this.cacheMap.getDirectory());
                // The result is ignored. mkdirs also returns false when the directory already
                // exists.
                dir.mkdirs();
                // Queue a download...
                String tempPath = this.cacheMap.createTempPath(fromUri); // Assign a temp path
                this.cacheMap.setPath(fromUri, tempPath);
                Intent intent = new Intent(this, FileDownloader.class);
                intent.putExtra("com.example.lagusholawatmerdupenyejukhatioffline.extra.FROM_URI", fromUri);
                intent.putExtra("com.example.lagusholawatmerdupenyejukhatioffline.extra.TO_PATH", this.cacheMap.getPath(fromUri));
                intent.putExtra("com.example.lagusholawatmerdupenyejukhatioffline.extra.ACCEPT_HEADER", "audio/*");
                intent.putExtra("com.example.lagusholawatmerdupenyejukhatioffline.extra.AUTOPLAY", autoplay);
                // Tags the download with the cache it belongs to. The downloader receiver compares
                // this against currentFileName to decide between the current map and the updater.
                intent.putExtra("com.example.lagusholawatmerdupenyejukhatioffline.extra.AUDIO_CACHE_FILENAME", currentFileName);
                intent.putExtra("com.example.lagusholawatmerdupenyejukhatioffline.extra.TIMESTAMP", System.currentTimeMillis());
                if (autoplayIntent != null) {
                    intent.putExtra("com.example.lagusholawatmerdupenyejukhatioffline.extra.AUTOPLAY_INTENT", autoplayIntent);
                }
                // Always false. The overwrite argument only decides whether a cached file is
                // reused.
                intent.putExtra("com.example.lagusholawatmerdupenyejukhatioffline.extra.OVERWRITE", false);
                ArrayList<String> reject = new ArrayList<>();
                // An HTML response is not to be stored as an audio file.
                reject.add("text/html");
                // MIME types the downloader must not accept
                intent.putStringArrayListExtra("com.example.lagusholawatmerdupenyejukhatioffline.extra.UNACCEPTABLE_MIME_TYPES", reject);

                startService(intent);
                // Added after the download is started. From then on, repeated requests return
                // early.
                addPendingDownload(fromUri);
                result = true;
            }
        }
        return result;
    }

    /**
     * Cancels a download.
     *
     * @param fromUri The URL of the download
     */
    public final void cancelDownload(String fromUri) {
        if (cacheMap != null && fromUri != null && fromUri.length() > 0) {
            CacheItem.CacheStatus status = cacheMap.getStatus(fromUri);
            // Only queued or running downloads are cancelled. The counters change when the
            // downloader's CANCELLED broadcast arrives, not here.
            if (status == CacheItem.CacheStatus.QUEUED || status == CacheItem.CacheStatus.DOWNLOADING) {
                Intent cancelIntent = new Intent("com.example.lagusholawatmerdupenyejukhatioffline.FileDownloader.action.CANCEL", null, getApplicationContext(), FileDownloader.class);
                cancelIntent.putExtra("com.example.lagusholawatmerdupenyejukhatioffline.extra.FROM_URI", fromUri);
                cancelIntent.putExtra("com.example.lagusholawatmerdupenyejukhatioffline.extra.TIMESTAMP", System.currentTimeMillis());
                cancelIntent.putExtra("com.example.lagusholawatmerdupenyejukhatioffline.extra.AUDIO_CACHE_FILENAME", currentFileName);
                startService(cancelIntent);
            }
        }
    }

    /**
     * Broadcast "LOADED" for the given cache file name.
     *
     * @param fileName The cache file name
     */
    final void broadcastLoaded(String fileName) {
        // Notify via broadcast
        Intent intent = new Intent();
        intent.setAction("com.example.lagusholawatmerdupenyejukhatioffline.AudioCache.broadcast.LOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.example.lagusholawatmerdupenyejukhatioffline.extra.FILENAME", fileName);
        localBroadcastManager.sendBroadcast(intent);
    }

    final void broadcastCancelled(String fileName) {
        // Notify via broadcast
        Intent intent = new Intent();
        intent.setAction("com.example.lagusholawatmerdupenyejukhatioffline.AudioCache.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.example.lagusholawatmerdupenyejukhatioffline.extra.FILENAME", fileName);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * {@link FileDownloader} local broadcast receiver.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            boolean forCurrent = false;
            // forCurrent is true only when the download was tagged with the cache file selected
            // now. Other broadcasts are handled only when cacheMap.isAvailable reports the entry.
            String cacheFileName = intent.getStringExtra("com.example.lagusholawatmerdupenyejukhatioffline.extra.AUDIO_CACHE_FILENAME");
            if (cacheFileName != null && cacheFileName.equals(currentFileName)) {
                forCurrent = true;
            }
            // This branch does not return, but the checks that follow test other actions, so none
            // of them run for DOWNLOADING.
            if ("com.example.lagusholawatmerdupenyejukhatioffline.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                String fromUri = intent.getStringExtra("com.example.lagusholawatmerdupenyejukhatioffline.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && (forCurrent || cacheMap.isAvailable(fromUri))) {
                    String toPath = intent.getStringExtra("com.example.lagusholawatmerdupenyejukhatioffline.extra.TO_PATH");
                    cacheMap.setStatus(fromUri, CacheItem.CacheStatus.DOWNLOADING);
                    // Added here as well, so downloads started outside downloadItem are counted as
                    // pending.
                    addPendingDownload(fromUri);
                    // Notify via broadcast
                    Intent downIntent = new Intent();
                    downIntent.setAction("com.example.lagusholawatmerdupenyejukhatioffline.AudioCache.broadcast.DOWNLOADING");
                    downIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    downIntent.putExtra("com.example.lagusholawatmerdupenyejukhatioffline.extra.FROM_URI", fromUri);
                    downIntent.putExtra("com.example.lagusholawatmerdupenyejukhatioffline.extra.TO_PATH", toPath);
                    localBroadcastManager.sendBroadcast(downIntent);
                }

            }
            if ("com.example.lagusholawatmerdupenyejukhatioffline.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                String fromUri = intent.getStringExtra("com.example.lagusholawatmerdupenyejukhatioffline.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (forCurrent || cacheMap.isAvailable(fromUri)) {
                        String toPath = intent.getStringExtra("com.example.lagusholawatmerdupenyejukhatioffline.extra.TO_PATH");
                        cacheMap.setCached(fromUri, true);
                        cacheMap.setStatus(fromUri, CacheItem.CacheStatus.DOWNLOADED);
                        if (intent.getBooleanExtra("com.example.lagusholawatmerdupenyejukhatioffline.extra.AUTOPLAY", false)) {
                            PendingIntent autoplayIntent = intent.getParcelableExtra("com.example.lagusholawatmerdupenyejukhatioffline.extra.AUTOPLAY_INTENT");
                            if (autoplayIntent != null) {
                                try {
                                    // A PendingIntent cancelled by its creator throws
                                    // CanceledException. Autoplay is then skipped and the download
                                    // still completes.
                                    autoplayIntent.send();
                                } catch (PendingIntent.CanceledException e) {
                                    // Ignore
                                }
                            }
                        }
                        // Mark the download done
                        // And stop the service if no downloads remain
                        boolean stopForeground = (forCurrent || isPendingDownload(fromUri));
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(fromUri);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        broadcastDownloaded(fromUri, toPath);

                        // Clamped at zero, so extra completions cannot drive the counter negative.
                        // The cache is saved before the foreground notification is removed.
                        if (stopForeground) {
                            activeDownloads--;
                            if (activeDownloads <= 0 ) {
                                activeDownloads = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                    // A download tagged with another cache file is also handed to the updater.
                    // This happens even when it was handled above because the entry was available
                    // in the current map.
                    if (!forCurrent) {
                        String toPath = intent.getStringExtra("com.example.lagusholawatmerdupenyejukhatioffline.extra.TO_PATH");
                        if (cacheFileName != null && !cacheFileName.isEmpty()
                                && fromUri != null && !fromUri.isEmpty()
                                && toPath != null && !toPath.isEmpty()) {
                            // The download belongs to another cache file;
                            // let the updater service record it in that file.
                            Intent updateIntent = new Intent("com.example.lagusholawatmerdupenyejukhatioffline.AudioCacheUpdater.action.SET_DOWNLOADED", null, getApplicationContext(), AudioCacheUpdater.class);
                            // Copies every extra of the download broadcast, including AUTOPLAY
                            // and AUTOPLAY_INTENT. The three extras set below replace the
                            // copied values of the same keys.
                            updateIntent.putExtras(intent.getExtras());
                            updateIntent.putExtra("com.example.lagusholawatmerdupenyejukhatioffline.extra.AUDIO_CACHE_FILENAME", cacheFileName);
                            updateIntent.putExtra("com.example.lagusholawatmerdupenyejukhatioffline.extra.KEY", fromUri);
                            updateIntent.putExtra("com.example.lagusholawatmerdupenyejukhatioffline.extra.PATH", toPath);
                            // On Android O and later, a service started this way must call
                            // startForeground soon after starting.
                            ContextCompat.startForegroundService(AudioCacheService.this, updateIntent);
                        }
                    }
                }
                return;
            }
            if ("com.example.lagusholawatmerdupenyejukhatioffline.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String fromUri = intent.getStringExtra("com.example.lagusholawatmerdupenyejukhatioffline.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && (forCurrent || cacheMap.isAvailable(fromUri))) {
                    long progress = intent.getLongExtra("com.example.lagusholawatmerdupenyejukhatioffline.extra.PROGRESS_BYTES", 0);
                    long size = intent.getLongExtra("com.example.lagusholawatmerdupenyejukhatioffline.extra.TOTAL_BYTES", 0);
                    // Show only the file name part of the target path
                    String toPath = intent.getStringExtra("com.example.lagusholawatmerdupenyejukhatioffline.extra.TO_PATH");
                    String fileNameText = "";
                    // Keeps only the part after the last '/' or, failing that, the last '\'. For
                    // example, "a/b/c.mp3" gives "c.mp3". A path with no separator is shown whole.
                    if (toPath != null) {
                        fileNameText = toPath;
                        int i = fileNameText.lastIndexOf('/');
                        if (i < 0) {
                            i = fileNameText.lastIndexOf('\\');
                        }
                        if (i >= 0) {
                            fileNameText = fileNameText.substring(i + 1);
                        }
                    }
                    Notification notification = getNotificationBuilder()
                            .setContentText(fileNameText)
                            .setProgress((int)size, (int)progress, false)
                            .build();
                    // Uses the same id as the foreground notification, so the notification is
                    // updated in place.
                    notificationManager.notify(R.id.audio_download_notification, notification);
                }
                return;
            }
            if ("com.example.lagusholawatmerdupenyejukhatioffline.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String fromUri = intent.getStringExtra("com.example.lagusholawatmerdupenyejukhatioffline.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && (forCurrent || cacheMap.isAvailable(fromUri))) {
                    cacheMap.setStatus(fromUri, CacheItem.CacheStatus.CANCELLED);
                    // Only downloads this service counted, or those of the current cache, lower
                    // the counter. Others just get the CANCELLED status.
                    if (forCurrent || isPendingDownload(fromUri)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(fromUri);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        activeDownloads--;
                        if (activeDownloads <= 0 ) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
                return;
            }
            if ("com.example.lagusholawatmerdupenyejukhatioffline.FileDownloader.broadcast.ERROR".equals(action)) {
                String fromUri = intent.getStringExtra("com.example.lagusholawatmerdupenyejukhatioffline.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && (forCurrent || cacheMap.isAvailable(fromUri))) {
                    cacheMap.setStatus(fromUri, CacheItem.CacheStatus.ERROR);
                    String errorMessage = intent.getStringExtra("com.example.lagusholawatmerdupenyejukhatioffline.extra.ERROR_MESSAGE");
                    if (errorMessage != null && errorMessage.length() > 0) {
                        broadcastErrorMessage(fromUri, errorMessage);
                    } else {
                        broadcastError();
                    }
                    // Same bookkeeping as for a cancellation: pending removed, counter lowered,
                    // and at zero the cache is saved and the foreground state dropped.
                    if (forCurrent || isPendingDownload(fromUri)) {
                        // Mark the download done
                        // And stop the service if no downloads remain
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(fromUri);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        activeDownloads--;
                        if (activeDownloads <= 0 ) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }
        }
    }

    /**
     * {@link AudioCacheLoader} broadcast receiver.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.example.lagusholawatmerdupenyejukhatioffline.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String fileName = intent.getStringExtra("com.example.lagusholawatmerdupenyejukhatioffline.extra.FILENAME");
                if (fileName != null && fileName.length() > 0) {
                    // A merge load folds the current map into the loaded one, adopts the loaded
                    // map, re-registers it under currentFileName and deletes the loaded cache
                    // file. If no map is registered under fileName, nothing is merged and the file
                    // is kept.
                    if (intent.getBooleanExtra("com.example.lagusholawatmerdupenyejukhatioffline.extra.MERGE_AND_DELETE", false)) {
                        if (!fileName.equals(currentFileName)) {
                            AudioCacheMap cacheMap = AudioCacheService.getCacheMap(fileName);
                            if (cacheMap != null) {
                                cacheMap.deleteListener = deleteListener;
                                cacheMap.statusListener = cacheStatusListener;
                                if (cacheMap != AudioCacheService.this.cacheMap && AudioCacheService.this.cacheMap != null) {
                                    cacheMap.mergeFrom(AudioCacheService.this.cacheMap);
                                }
                                AudioCacheService.this.cacheMap = cacheMap;
                                // registerCacheMap ignores an empty currentFileName, so an
                                // unnamed current cache stays unregistered.
                                AudioCacheService.registerCacheMap(currentFileName, cacheMap);
                                // Delete the cache file...
                                File file = getFileStreamPath(fileName);
                                String filePath = file.getAbsolutePath();
                                if (file.exists()) {
                                    FileDeleteTask deleteTask = new FileDeleteTask(new FileDeleteTask.FileDeleteCallback() {
                                        @Override
                                        public void onDeleted(boolean success) {
                                            // The result is not used.
                                        }
                                    });
                                    deleteTask.execute(filePath);
                                }
                                // Recorded so mergeCacheFile does not try to merge this file
                                // again. It is then dropped from the static registry.
                                markNotFound(AudioCacheService.this, fileName);
                                if (audioCacheMaps != null) {
                                    audioCacheMaps.remove(fileName);
                                }
                                // Bumps lastChangeTime so the next saveIfChanged writes the merged
                                // map under the current file name.
                                lastChangeTime = System.currentTimeMillis();
                                broadcastLoaded(fileName);
                            }
                        }
                    } else if (fileName.equals(currentFileName)) {
                        // Merges whatever was gathered in the current map while loading into the
                        // registered map for this file.
                        selectCacheFile(fileName, true);
                        if (fileName.equals(queuedFileName)) {
                            queuedFileName = "";
                        }
                        lastChangeTime = System.currentTimeMillis();
                        broadcastLoaded(fileName);
                        loadingFileName = "";
                    }
                }
                return;
            }
            if ("com.example.lagusholawatmerdupenyejukhatioffline.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                String fileName = intent.getStringExtra("com.example.lagusholawatmerdupenyejukhatioffline.extra.FILENAME");
                // Only a cancellation for the file still loading is reported.
                if (fileName != null && fileName.equals(loadingFileName)) {
                    broadcastCancelled(fileName);
                    loadingFileName = "";
                }
                return;
            }
            if ("com.example.lagusholawatmerdupenyejukhatioffline.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                String fileName = intent.getStringExtra("com.example.lagusholawatmerdupenyejukhatioffline.extra.FILENAME");
                // During a merge, a missing file is remembered in preferences so later merge
                // requests skip it. A null fileName is ignored by markNotFound.
                if (intent.getBooleanExtra("com.example.lagusholawatmerdupenyejukhatioffline.extra.MERGE_AND_DELETE", false)) {
                    markNotFound(AudioCacheService.this, fileName);
                    return;
                }
                if (fileName != null && fileName.equals(loadingFileName)) {
                    broadcastError();
                    loadingFileName = "";
                }
                return;
            }
            if ("com.example.lagusholawatmerdupenyejukhatioffline.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                String fileName = intent.getStringExtra("com.example.lagusholawatmerdupenyejukhatioffline.extra.FILENAME");
                // Merge errors are dropped without marking the file, so a later mergeCacheFile
                // call tries again.
                if (intent.getBooleanExtra("com.example.lagusholawatmerdupenyejukhatioffline.extra.MERGE_AND_DELETE", false)) {
                    return;
                }
                if (fileName != null && fileName.equals(loadingFileName)) {
                    broadcastError();
                    loadingFileName = "";
                }
                return;
            }
        }
    }

    /**
     * {@link AudioCacheUpdater} broadcast receiver.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.example.lagusholawatmerdupenyejukhatioffline.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                String key = intent.getStringExtra("com.example.lagusholawatmerdupenyejukhatioffline.extra.KEY");
                if (key != null && key.length() > 0) {
                    String path = intent.getStringExtra("com.example.lagusholawatmerdupenyejukhatioffline.extra.PATH");
                    if (intent.getBooleanExtra("com.example.lagusholawatmerdupenyejukhatioffline.extra.AUTOPLAY", false)) {
                        PendingIntent autoplayIntent = intent.getParcelableExtra("com.example.lagusholawatmerdupenyejukhatioffline.extra.AUTOPLAY_INTENT");
                        if (autoplayIntent != null) {
                            try {
                                autoplayIntent.send();
                            } catch (PendingIntent.CanceledException e) {
                                // Ignore
                            }
                        }
                    }
                    // Mark the download done
                    // And stop the service if no downloads remain
                    if (isPendingDownload(key)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        // When the downloader receiver has already taken this key out of
                        // pendingDownloads (the entry was also available in the current map), only
                        // the else branch runs. That way the counter is not decremented twice for
                        // one download.
                        broadcastDownloaded(key, path);
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    } else {
                        broadcastDownloaded(key, path);
                    }
                }
                return;
            }
            if ("com.example.lagusholawatmerdupenyejukhatioffline.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                String key = intent.getStringExtra("com.example.lagusholawatmerdupenyejukhatioffline.extra.KEY");
                if (key != null && key.length() > 0) {
                    // Mark the download done
                    // And stop the service if no downloads remain
                    if (isPendingDownload(key)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
                return;
            }
            if ("com.example.lagusholawatmerdupenyejukhatioffline.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                String key = intent.getStringExtra("com.example.lagusholawatmerdupenyejukhatioffline.extra.KEY");
                if (key != null && key.length() > 0) {
                    // Mark the download done
                    // And stop the service if no downloads remain
                    if (isPendingDownload(key)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }
        }
    }

    /**
     * {@link AudioCacheSaver} broadcast receiver.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.example.lagusholawatmerdupenyejukhatioffline.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String fileName = intent.getStringExtra("com.example.lagusholawatmerdupenyejukhatioffline.extra.FILENAME");
                // Outcomes for a file other than the one being saved are ignored.
                if (fileName != null && fileName.equals(savingFileName)) {
                    lastSaveTime = saveStartTime;
                    // Notify via broadcast
                    Intent saveIntent = new Intent();
                    saveIntent.setAction("com.example.lagusholawatmerdupenyejukhatioffline.AudioCache.broadcast.SAVED");
                    saveIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    saveIntent.putExtra("com.example.lagusholawatmerdupenyejukhatioffline.extra.FILENAME", fileName);
                    localBroadcastManager.sendBroadcast(saveIntent);

                    // Cleared before the queued load starts. All three saver outcomes start the
                    // queued load, so a queued load always waits for the save in progress to end.
                    savingFileName = "";
                    if (queuedFileName != null && queuedFileName.length() > 0) {
                        startLoader(queuedFileName);
                        queuedFileName = "";
                    }
                }
                return;
            }
            if ("com.example.lagusholawatmerdupenyejukhatioffline.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                String fileName = intent.getStringExtra("com.example.lagusholawatmerdupenyejukhatioffline.extra.FILENAME");
                if (fileName != null && fileName.equals(savingFileName)) {
                    broadcastCancelled(fileName);
                    savingFileName = "";
                    if (queuedFileName != null && queuedFileName.length() > 0) {
                        startLoader(queuedFileName);
                        queuedFileName = "";
                    }
                }
                return;
            }
            if ("com.example.lagusholawatmerdupenyejukhatioffline.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String fileName = intent.getStringExtra("com.example.lagusholawatmerdupenyejukhatioffline.extra.FILENAME");
                if (fileName != null && fileName.equals(savingFileName)) {
                    broadcastError();
                    savingFileName = "";
                    if (queuedFileName != null && queuedFileName.length() > 0) {
                        startLoader(queuedFileName);
                        queuedFileName = "";
                    }
                }
            }
        }
    }
}
