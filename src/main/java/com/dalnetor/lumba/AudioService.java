package com.dalnetor.lumba;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * The playback side. The PlaylistManagers hand it each playlist they load or expand, and it keeps
 * the latest one.
 */
public class AudioService extends Service {
    private static volatile Playlist playlist;

    static void onPlaylistLoaded(Playlist loaded) {
        playlist = loaded;
    }

    static void onPlaylistExpanded(Playlist expanded) {
        playlist = expanded;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
