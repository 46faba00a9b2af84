package com.dalnetor.lumba;

import android.os.Handler;
import android.os.Looper;

/**
 * The tags a TrackLookup read from a track. A tag the track does not have is null.
 */
public class TrackLookupResult {
    public final String title;
    public final String artist;
    public final String album;
    public final String genre;
    public final String year;

    public TrackLookupResult(String title, String artist, String album, String genre, String year) {
        this.title = title;
        this.artist = artist;
        this.album = album;
        this.genre = genre;
        this.year = year;
    }

    public boolean hasTags() {
        return title != null || artist != null || album != null || genre != null || year != null;
    }

    /**
     * Hands the tags to the callback on the main thread, whichever thread this is called on.
     */
    public void deliverTrackInfo(final TrackInfoCallback callback) {
        final TrackInfo info = new TrackInfo(artist, album, genre, year);
        new Handler(Looper.getMainLooper()).post(() -> callback.onTrackInfo(info));
    }
}
