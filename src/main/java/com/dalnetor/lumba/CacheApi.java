package com.dalnetor.lumba;

import android.app.PendingIntent;

/**
 * What a bound client can ask of the audio cache. AudioCacheService implements it and hands
 * itself out through a ServiceBinder.
 */
public interface CacheApi {

    /**
     * Told of every state change of a cache item.
     */
    interface StatusListener {
        void onStatusChanged(String fromUri, CacheItem.CacheItemState state);
    }

    boolean containsItem(String fromUri);

    boolean isDownloaded(String fromUri);

    String getFilePath(String fromUri);

    String getCachedName(String fromUri);

    CacheItem getItem(String fromUri);

    boolean download(String fromUri);

    boolean startDownload(String fromUri, boolean overwrite, boolean explicit, PendingIntent autoplayintent);

    void setPinned(String fromUri, boolean pinned);

    void cancelDownload(String fromUri);

    boolean deleteCachedFile(String fromUri);

    void setProgressAndState(String fromUri, int progress, CacheItem.CacheItemState state);

    void setProgress2(String fromUri, int progress);

    void setState(String fromUri, CacheItem.CacheItemState state);

    void switchCurrentFile(String filename);

    void loadAndMerge(String filename);

    String getCacheDirectory();
}
