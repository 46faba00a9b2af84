package com.dalnetor.lumba;

import android.media.MediaMetadataRetriever;

import java.io.IOException;
import java.util.HashMap;

/**
 * Reads the tags of one track on its own thread. The listener hears from that thread: onResult
 * with the tags read, or onError followed by onResult(null) when the track can't be read.
 */
public class TrackLookup extends Thread {
    /**
     * The item has no source to read.
     */
    public static final int ERROR_NO_SOURCE = -1;
    /**
     * The source could not be opened as media.
     */
    public static final int ERROR_UNREADABLE = -3;

    public interface TrackLookupListener {
        void onResult(TrackLookupResult result);

        void onError(String message, int code);
    }

    private final AudioItem item;
    private final TrackLookupListener listener;

    public TrackLookup(AudioItem item, TrackLookupListener listener) {
        super("TrackLookup");
        this.item = item;
        this.listener = listener;
    }

    @Override
    public void run() {
        if (item.source == null || "".equals(item.source)) {
            listener.onError("no source for " + item.title, ERROR_NO_SOURCE);
            listener.onResult(null);
            return;
        }
        TrackLookupResult result;
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            // With headers, setDataSource takes a URL as well as a path.
            retriever.setDataSource(item.source, new HashMap<String, String>());
            result = new TrackLookupResult(
                    retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE),
                    retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST),
                    retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM),
                    retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_GENRE),
                    retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR));
        } catch (RuntimeException e) {
            result = null;
            listener.onError("unable to read " + item.source + ": " + e.getMessage(), ERROR_UNREADABLE);
        } finally {
            try {
                retriever.release();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        listener.onResult(result);
    }
}
