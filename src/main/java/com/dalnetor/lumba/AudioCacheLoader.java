package com.dalnetor.lumba;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Reads the cache file FILENAME and registers its map with AudioCacheService under that name.
 * The broadcast carries the request's extras, MERGE_AND_DELETE included, which tells the service
 * what the load was for.
 */
public class AudioCacheLoader extends IntentService {

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) {
            return;
        }
        String filename = intent.getStringExtra("com.dalnetor.lumba.extra.FILENAME");
        String result;
        try {
            AudioCacheService.registerCache(filename, AudioCacheMap.load(this, filename));
            result = "com.dalnetor.lumba.AudioCacheLoader.broadcast.LOADED";
        } catch (FileNotFoundException e) {
            result = "com.dalnetor.lumba.AudioCacheLoader.broadcast.FILE_NOT_FOUND";
        } catch (IOException e) {
            result = "com.dalnetor.lumba.AudioCacheLoader.broadcast.ERROR";
        }
        LocalBroadcastManager.getInstance(this).sendBroadcast(
                new Intent(result).addCategory(Intent.CATEGORY_DEFAULT).putExtras(intent));
    }
}
