package com.dalnetor.lumba;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Records a finished download in a cache file other than the service's current one. The
 * broadcast carries the request's extras: KEY, PATH, AUTOPLAY and AUTOPLAY_INTENT.
 */
public class AudioCacheUpdater extends IntentService {

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        AudioCacheSaver.startInForeground(this);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null ||
                !"com.dalnetor.lumba.AudioCacheUpdater.action.SET_DOWNLOADED".equals(intent.getAction())) {
            return;
        }
        String filename = intent.getStringExtra("com.dalnetor.lumba.extra.AUDIO_CACHE_FILENAME");
        String key = intent.getStringExtra("com.dalnetor.lumba.extra.KEY");
        String result = "com.dalnetor.lumba.AudioCacheUpdater.broadcast.ERROR";
        try {
            // The map in memory is the newest; else the file; a file never saved starts empty.
            AudioCacheMap cache = AudioCacheService.getCache(filename);
            if (cache == null) {
                try {
                    cache = AudioCacheMap.load(this, filename);
                } catch (FileNotFoundException e) {
                    cache = new AudioCacheMap(AudioCacheService.getDefaultCacheSize(), null);
                }
            }
            cache.setPath(key, intent.getStringExtra("com.dalnetor.lumba.extra.PATH"));
            cache.setDownloaded(key, true);
            cache.setState(key, CacheItem.CacheItemState.DOWNLOADED);
            cache.save(this, filename);
            result = "com.dalnetor.lumba.AudioCacheUpdater.broadcast.SAVED";
        } catch (IOException e) {
            // Reported as ERROR; an unreadable file is left as it is.
        }
        LocalBroadcastManager.getInstance(this).sendBroadcast(
                new Intent(result).addCategory(Intent.CATEGORY_DEFAULT).putExtras(intent));
    }
}
