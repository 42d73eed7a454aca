package com.dalnolia.lagusholawatmerdupenyejukhatioffline;

import android.content.Intent;

/**
 * Writes the cache map registered under FILENAME to the app-private file of that name, and
 * broadcasts SAVED, CANCELLED or ERROR with FILENAME. It is started with startForegroundService.
 */
public class AudioCacheSaver extends AudioCacheFileService {

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        startForeground();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String fileName = intent.getStringExtra(EXTRA + "FILENAME");
        AudioCacheMap cacheMap = AudioCacheService.getCacheMap(fileName);
        String result = cacheMap != null || cancelled ? save(cacheMap, fileName) : "ERROR";
        send(new Intent(PREFIX + "AudioCacheSaver.broadcast." + result).putExtra(EXTRA + "FILENAME", fileName));
    }
}
