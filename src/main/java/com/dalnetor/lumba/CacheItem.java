package com.dalnetor.lumba;

/**
 * What the cache knows of one URI. AudioCacheMap owns and changes these; getItem hands out
 * copies, so a caller's item does not change under it.
 */
public class CacheItem {

    public enum CacheItemState {
        READY,
        QUEUED,
        DOWNLOADING,
        DOWNLOADED,
        CANCELLED,
        ERROR
    }

    /**
     * Where the file is, or is being, downloaded; "" before a download was started.
     */
    String path;
    boolean downloaded;
    CacheItemState state;
    int progress;

    CacheItem(String path, boolean downloaded, CacheItemState state, int progress) {
        this.path = path;
        this.downloaded = downloaded;
        this.state = state;
        this.progress = progress;
    }

    /**
     * An item the cache knows nothing about: no file, nothing going on.
     */
    public static CacheItem empty() {
        return new CacheItem("", false, CacheItemState.READY, 0);
    }
}
