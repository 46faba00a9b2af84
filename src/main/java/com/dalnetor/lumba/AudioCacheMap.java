package com.dalnetor.lumba;

import android.content.Context;
import android.net.Uri;
import android.os.Environment;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The cache items of one cache file, by URI. Past maxSize items the least recently used one is
 * dropped and its file deleted.
 *
 * The service changes a map on the main thread while AudioCacheSaver and AudioCacheUpdater read
 * or change it on theirs, so every access to the items holds the map's lock. Listeners are called
 * after it is released.
 */
public class AudioCacheMap {

    /**
     * Keeps nothing: with a size of zero every item is dropped as it is added.
     */
    static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);

    public interface DeleteListener {
        void onDeleted(String fromUri, String toPath, boolean success);
    }

    /**
     * Told of every state change. Set by the service whose current map this is.
     */
    CacheApi.StatusListener statusListener;
    /**
     * Told whether the file of a dropped item was deleted.
     */
    DeleteListener deleteListener;

    private final LinkedHashMap<String, CacheItem> items;

    public AudioCacheMap(final int maxSize, DeleteListener deleteListener) {
        this.deleteListener = deleteListener;
        // In access order the eldest entry is the least recently used one.
        items = new LinkedHashMap<String, CacheItem>(16, 0.75f, true) {
            @Override
            protected boolean removeEldestEntry(Map.Entry<String, CacheItem> eldest) {
                if (size() <= maxSize) {
                    return false;
                }
                deleteFile(eldest.getKey(), eldest.getValue().path);
                return true;
            }
        };
    }

    private void deleteFile(final String fromUri, final String path) {
        if (path.length() > 0 && new File(path).exists()) {
            new FileDeleteTask(success -> {
                // Read when the task ends: the service may have attached its listener meanwhile.
                DeleteListener listener = deleteListener;
                if (listener != null) {
                    listener.onDeleted(fromUri, path, success);
                }
            }).execute(path);
        }
    }

    public synchronized boolean contains(String fromUri) {
        return items.containsKey(fromUri);
    }

    public synchronized boolean isDownloaded(String fromUri) {
        CacheItem item = items.get(fromUri);
        return item != null && item.downloaded;
    }

    /**
     * "" for an unknown URI or one with no file yet.
     */
    public synchronized String getPath(String fromUri) {
        CacheItem item = items.get(fromUri);
        return item != null ? item.path : "";
    }

    /**
     * The name of the item's file, without its folder.
     */
    public String getCachedName(String fromUri) {
        return new File(getPath(fromUri)).getName();
    }

    /**
     * A copy, or an empty item for an unknown URI.
     */
    public synchronized CacheItem getItem(String fromUri) {
        CacheItem item = items.get(fromUri);
        return item != null ? copy(item) : CacheItem.empty();
    }

    public synchronized CacheItem.CacheItemState getState(String fromUri) {
        CacheItem item = items.get(fromUri);
        return item != null ? item.state : CacheItem.empty().state;
    }

    // The setters add the URI when it is unknown, which is how items enter the cache.
    private CacheItem obtain(String fromUri) {
        CacheItem item = items.get(fromUri);
        if (item == null) {
            item = CacheItem.empty();
            items.put(fromUri, item);
        }
        return item;
    }

    public void setState(String fromUri, CacheItem.CacheItemState state) {
        synchronized (this) {
            obtain(fromUri).state = state;
        }
        tellStatus(fromUri, state);
    }

    public synchronized void setProgress(String fromUri, int progress) {
        obtain(fromUri).progress = progress;
    }

    public void setProgressAndState(String fromUri, int progress, CacheItem.CacheItemState state) {
        synchronized (this) {
            CacheItem item = obtain(fromUri);
            item.progress = progress;
            item.state = state;
        }
        tellStatus(fromUri, state);
    }

    public synchronized void setPath(String fromUri, String path) {
        obtain(fromUri).path = path;
    }

    public synchronized void setDownloaded(String fromUri, boolean downloaded) {
        obtain(fromUri).downloaded = downloaded;
    }

    private void tellStatus(String fromUri, CacheItem.CacheItemState state) {
        CacheApi.StatusListener listener = statusListener;
        if (listener != null) {
            listener.onStatusChanged(fromUri, state);
        }
    }

    /**
     * Where a download of the URI goes: the cache folder, under the URI's last path segment.
     */
    public String createPath(String fromUri) {
        return new File(getDirectory(), Uri.parse(fromUri).getLastPathSegment()).getAbsolutePath();
    }

    public String getDirectory() {
        return new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MUSIC),
                "Lumba").getAbsolutePath();
    }

    /**
     * The other map's items join this one, replacing items of the same URI: the callers merge
     * the newer map into the older one.
     */
    public void merge(AudioCacheMap other) {
        // Copied under the other map's lock and added under this one, so neither waits on the
        // other while holding its own.
        Map<String, CacheItem> copies = new LinkedHashMap<>();
        synchronized (other) {
            for (Map.Entry<String, CacheItem> entry : other.items.entrySet()) {
                copies.put(entry.getKey(), copy(entry.getValue()));
            }
        }
        synchronized (this) {
            items.putAll(copies);
        }
    }

    private static CacheItem copy(CacheItem item) {
        return new CacheItem(item.path, item.downloaded, item.state, item.progress);
    }

    /**
     * Reads a map written by save from the app's file of that name. FileNotFoundException tells
     * a missing file from an unreadable one.
     */
    static AudioCacheMap load(Context context, String filename) throws IOException {
        AudioCacheMap cache = new AudioCacheMap(AudioCacheService.getDefaultCacheSize(), null);
        try (DataInputStream in = new DataInputStream(new BufferedInputStream(context.openFileInput(filename)))) {
            for (int count = in.readInt(); count > 0; count--) {
                String fromUri = in.readUTF();
                cache.items.put(fromUri, new CacheItem(in.readUTF(), in.readBoolean(),
                        CacheItem.CacheItemState.valueOf(in.readUTF()), in.readInt()));
            }
        }
        return cache;
    }

    /**
     * Writes the items to the app's file of that name, least recently used first, so load
     * restores their order.
     */
    void save(Context context, String filename) throws IOException {
        try (DataOutputStream out = new DataOutputStream(new BufferedOutputStream(
                context.openFileOutput(filename, Context.MODE_PRIVATE)))) {
            synchronized (this) {
                out.writeInt(items.size());
                for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
                    CacheItem item = entry.getValue();
                    out.writeUTF(entry.getKey());
                    out.writeUTF(item.path);
                    out.writeBoolean(item.downloaded);
                    out.writeUTF(item.state.name());
                    out.writeInt(item.progress);
                }
            }
        }
    }
}
