package com.dalnolia.lagusholawatmerdupenyejukhatioffline;

import android.content.Intent;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * SET_DOWNLOADED records KEY as cached and downloaded at PATH in the cache file
 * AUDIO_CACHE_FILENAME (its registered map, else the saved file), saves that file and broadcasts
 * SAVED, CANCELLED or ERROR with the extras it was given. It is started with
 * startForegroundService.
 */
public class AudioCacheUpdater extends AudioCacheFileService {

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        startForeground();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (!(PREFIX + "AudioCacheUpdater.action.SET_DOWNLOADED").equals(intent.getAction())) {
            return;
        }
        String fileName = intent.getStringExtra(EXTRA + "AUDIO_CACHE_FILENAME");
        String key = intent.getStringExtra(EXTRA + "KEY");
        String result;
        try {
            AudioCacheMap cacheMap = AudioCacheService.getCacheMap(fileName);
            if (cacheMap == null) {
                try {
                    cacheMap = AudioCacheMap.load(this, fileName);
                } catch (FileNotFoundException e) {
                    cacheMap = new AudioCacheMap(AudioCacheService.getDefaultCacheSize(), null);
                }
            }
            cacheMap.setPath(key, intent.getStringExtra(EXTRA + "PATH"));
            cacheMap.setCached(key, true);
            cacheMap.setStatus(key, CacheItem.CacheStatus.DOWNLOADED);
            result = save(cacheMap, fileName);
        } catch (IOException e) {
            e.printStackTrace();
            result = "ERROR";
        }
        send(new Intent(PREFIX + "AudioCacheUpdater.broadcast." + result).putExtras(intent));
    }
}
