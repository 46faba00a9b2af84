package com.dalnetor.lumba;

import android.app.IntentService;
import android.app.Notification;
import android.app.Service;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Writes the map AudioCacheService registered under FILENAME to that file.
 */
public class AudioCacheSaver extends IntentService {

    /**
     * Not R.id.audio_download_notification: when this service stops, its notification goes, and
     * the download notification must stay.
     */
    private static final int NOTIFICATION_ID = 0x5a7e;

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    /**
     * For the services started with startForegroundService, which on Android O and later must
     * call startForeground soon after. Once is enough: a service already in the foreground may be
     * started that way again. The channel is created by AudioCacheService.
     */
    static void startInForeground(Service service) {
        Notification notification = new NotificationCompat.Builder(service, "audio_cache")
                .setContentTitle(service.getString(R.string.status_saving_cache))
                .setCategory(Notification.CATEGORY_SERVICE)
                .setSmallIcon(android.R.drawable.stat_notify_sync)
                .setShowWhen(false)
                .build();
        service.startForeground(NOTIFICATION_ID, notification);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        startInForeground(this);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) {
            return;
        }
        String filename = intent.getStringExtra("com.dalnetor.lumba.extra.FILENAME");
        String result = "com.dalnetor.lumba.AudioCacheSaver.broadcast.ERROR";
        AudioCacheMap cache = AudioCacheService.getCache(filename);
        if (cache != null) {
            try {
                cache.save(this, filename);
                result = "com.dalnetor.lumba.AudioCacheSaver.broadcast.SAVED";
            } catch (IOException e) {
                // Reported as ERROR
            }
        }
        LocalBroadcastManager.getInstance(this).sendBroadcast(
                new Intent(result).addCategory(Intent.CATEGORY_DEFAULT).putExtras(intent));
    }
}
