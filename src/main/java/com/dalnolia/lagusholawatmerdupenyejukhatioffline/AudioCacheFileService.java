package com.dalnolia.lagusholawatmerdupenyejukhatioffline;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * A service that reads or writes cache files one request at a time on its worker thread. A
 * service stopped before its work is done has its work cancelled.
 */
abstract class AudioCacheFileService extends IntentService {
    static final String PREFIX = "com.example.lagusholawatmerdupenyejukhatioffline.";
    static final String EXTRA = PREFIX + "extra.";

    volatile boolean cancelled;

    AudioCacheFileService(String name) {
        super(name);
    }

    /** Goes to the foreground, as a service started with startForegroundService must. */
    final void startForeground() {
        startForeground(R.id.audio_cache_notification, new NotificationCompat.Builder(this, "audio_cache")
                .setContentTitle(getString(R.string.audio_manager_notification_channel))
                .setSmallIcon(android.R.drawable.stat_notify_sync)
                .build());
    }

    /** Saves the map to the file unless the work is cancelled: SAVED, CANCELLED or ERROR. */
    final String save(AudioCacheMap cacheMap, String fileName) {
        if (cancelled) {
            return "CANCELLED";
        }
        try {
            cacheMap.save(this, fileName);
            return "SAVED";
        } catch (IOException e) {
            e.printStackTrace();
            return "ERROR";
        }
    }

    @Override
    public void onDestroy() {
        cancelled = true;
        super.onDestroy();
    }

    final void send(Intent broadcast) {
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast.addCategory(Intent.CATEGORY_DEFAULT));
    }
}
