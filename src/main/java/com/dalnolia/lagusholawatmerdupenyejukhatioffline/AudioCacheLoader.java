package com.dalnolia.lagusholawatmerdupenyejukhatioffline;

import android.content.Intent;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Reads the cache file FILENAME into a map, registers it under that name and broadcasts LOADED,
 * FILE_NOT_FOUND, CANCELLED or ERROR with FILENAME and the MERGE_AND_DELETE flag it was given.
 */
public class AudioCacheLoader extends AudioCacheFileService {

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String fileName = intent.getStringExtra(EXTRA + "FILENAME");
        String result = "CANCELLED";
        try {
            AudioCacheMap cacheMap = AudioCacheMap.load(this, fileName);
            if (!cancelled) {
                AudioCacheService.registerCacheMap(fileName, cacheMap);
                result = "LOADED";
            }
        } catch (FileNotFoundException e) {
            result = "FILE_NOT_FOUND";
        } catch (IOException e) {
            e.printStackTrace();
            result = "ERROR";
        }
        send(new Intent(PREFIX + "AudioCacheLoader.broadcast." + result).putExtra(EXTRA + "FILENAME", fileName)
                .putExtra(EXTRA + "MERGE_AND_DELETE", intent.getBooleanExtra(EXTRA + "MERGE_AND_DELETE", false)));
    }
}
