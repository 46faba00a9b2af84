package com.dalnetor.lumba;

/**
 * Receives the tags a lookup found, on the main thread.
 */
public interface TrackInfoCallback {
    void onTrackInfo(TrackInfo info);
}
