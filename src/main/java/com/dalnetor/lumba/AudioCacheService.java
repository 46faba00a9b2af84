/*
 * Tracks which audio URIs are cached for the current cache file and which are downloaded. It hands
 * the real work to other services: FileDownloader fetches files, AudioCacheSaver and
 * AudioCacheLoader write and read cache maps by name, and AudioCacheUpdater records finished
 * downloads that belong to a file other than the current one. The results come back as local
 * broadcasts to four inner receivers, which update the current map and rebroadcast under
 * AudioCache actions. Every status change passes through statusBroadcaster, which stamps
 * lastModifiedTime, and a finished save stamps lastSavedTime; the two decide whether a save is
 * needed. The activeDownloads counter keeps the service in the foreground while downloads run, and
 * when it reaches zero any unsaved changes are saved.
 */
package com.dalnetor.lumba;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class AudioCacheService extends Service implements CacheApi {

    /**
     * Static registry of cache maps keyed by file name, shared by every instance of the service.
     * It is created lazily on the first registration, and onDestroy never clears it, so maps stay
     * reachable by name while the process lives.
     */
    private static Map<String, AudioCacheMap> cacheMaps;
    private NotificationManager notificationManager;
    private NotificationCompat.Builder notificationBuilder;
    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;
    /**
     * Holds the name of the file the current map belongs to. An empty value means no file has been
     * chosen yet, and switchCurrentFile then merges the entries gathered so far into the first
     * file chosen.
     */
    private String currentFile = "";
    /**
     * Holds the name of the save in flight, or "" when idle. startSaver drops a repeat request for
     * this same name, and the saver receiver ignores results for any other name.
     */
    private String savingFile;
    /**
     * Holds the name of the plain load in flight, or "" when idle. loadFile skips a repeat request
     * for it, and the loader receiver only reports cancel and error for this name.
     */
    private String loadingFile;
    /**
     * If this is non-empty when a save ends (saved, cancelled or failed), that file is loaded
     * next; loadFile also clears it when it starts that file.
     */
    private String queuedFile = "";
    /**
     * Both values are wall-clock milliseconds, and hasUnsavedChanges compares them.
     */
    private long lastSavedTime;
    private long lastModifiedTime;

    /**
     * Holds the URIs handed to FileDownloader, or reported by it as downloading, that have not yet
     * finished. The set is created lazily and reset to null once emptied, so null and empty both
     * mean nothing is pending.
     */
    private Set<String> pendingUrls;
    /**
     * Incremented once for each download started here. It is decremented when a pending or
     * current-file download finishes, is cancelled or fails, and clamped at zero; reaching zero
     * triggers a save and drops the foreground state.
     */
    private int activeDownloads;

    /**
     * Assigned in onCreate; every broadcast helper below needs onCreate to have run first.
     */
    LocalBroadcastManager localBroadcastManager;

    /**
     * When non-null, it gets each status change after the local STATUS_CHANGE broadcast has been
     * sent.
     */
    private CacheApi.StatusListener externalListener;

    // Handles deletion events by broadcasting them to anyone who has registered a receiver
    private AudioCacheMap.DeleteListener deleteListener = (fromUri, toPath, success) -> {
        // On success a DELETED broadcast is sent; on failure an ERROR broadcast carries a
        // localized message that names the path.
        if (success) {
            broadcastDeleted(fromUri, toPath);
        } else {
            broadcastErrorMessage(fromUri, getString(R.string.unable_to_delete_file, toPath));
        }
    };

    /**
     * Capacity argument passed to every AudioCacheMap this class creates.
     */
    static int getDefaultCacheSize() {
        return 1024;
    }
    /**
     * Field initializers run in textual order, so deleteListener is already assigned here. The
     * status listener is attached later, in onCreate or switchCache.
     */
    private AudioCacheMap currentCache = new AudioCacheMap(getDefaultCacheSize(), deleteListener);

    // Handles state change events by broadcasting locally for any
    // dependent components and hooking to any external listener.
    private CacheApi.StatusListener statusBroadcaster = (fromUri, state) -> {
        // The stamp comes before the broadcast, so a receiver that asks to save with
        // ONLY_IF_CHANGED already sees the change as unsaved.
        lastModifiedTime = System.currentTimeMillis();
        broadcastStatusChange(fromUri, state);
        if (externalListener != null) {
            externalListener.onStatusChanged(fromUri, state);
        }
    };

    // Registers a cache map under its file name, or removes it when the map is null
    public static void registerCache(String filename, AudioCacheMap cache) {
        // A null or empty name is ignored. A non-null cache replaces any map already stored under
        // that name.
        if (filename != null && filename.length() > 0) {
            if (cacheMaps == null) {
                cacheMaps = new ConcurrentHashMap<>();
            }
            if (cacheMaps != null) {
                if (cache != null) {
                    cacheMaps.put(filename, cache);
                    return;
                }
                // Passing a null cache removes the entry instead.
                cacheMaps.remove(filename);
            }
        }
    }

    public static AudioCacheMap getCache(String filename) {
        // Returns null for a null or empty name, for a name never registered, and before the first
        // registration.
        return filename != null && filename.length() > 0 && cacheMaps != null ? cacheMaps.get(filename) : null;
    }

    @Override
    public boolean containsItem(String fromUri) {
        // The query methods read only currentCache. After onDestroy it is null, so they fall back
        // to false, "" or CacheItem.empty().
        if (currentCache != null) {
            return currentCache.contains(fromUri);
        }
        return false;
    }

    @Override
    public boolean isDownloaded(String fromUri) {
        if (currentCache != null) {
            return currentCache.isDownloaded(fromUri);
        }
        return false;
    }

    @Override
    public String getFilePath(String fromUri) {
        if (currentCache != null) {
            return currentCache.getPath(fromUri);
        }
        return "";
    }

    @Override
    public String getCachedName(String fromUri) {
        if (currentCache != null) {
            return currentCache.getCachedName(fromUri);
        }
        return "";
    }

    @Override
    public CacheItem getItem(String fromUri) {
        if (currentCache != null) {
            return currentCache.getItem(fromUri);
        }
        return CacheItem.empty();
    }

    @Override
    public boolean download(String fromUri) {
        // Plain download: no overwrite, no autoplay and no pending intent.
        return startDownload(fromUri, false, false, null);
    }

    @Override
    public boolean startDownload(String fromUri, boolean overwrite, boolean explicit, PendingIntent autoplayintent) {
        // A URI already pending returns true with no side effects. A repeat request therefore
        // neither starts a second download nor bumps activeDownloads.
        if(isDownloadPending(fromUri))
            return true;
        if (currentCache != null &&
                fromUri != null &&
                fromUri.length() > 0) {
            // When not overwriting, an item marked downloaded whose file still exists is reported
            // with ALREADY_IN_CACHE and set to READY. If the file is gone, the code falls through
            // and downloads it again.
            if (!overwrite && currentCache.isDownloaded(fromUri)) {
                String path = currentCache.getPath(fromUri);
                if (new File(path).exists()) {
                    currentCache.setState(fromUri, CacheItem.CacheItemState.READY);
                    broadcastAlreadyInCache(fromUri, path);
                    return true;
                }
            }
            // Without a network, nothing changes and false is returned. The same happens for a
            // null or empty URI, or when currentCache is null.
            if (NetworkChecker.isAvailable()) {
                // The counter and the foreground notification are set up before the download
                // starts. The text stays blank until the first PROGRESS broadcast fills in the
                // file name.
                showForegroundNotification(getNotificationBuilder()
                        .setContentText("") // we'll set it to be the filename when progress is broadcast
                        .build());
                // The item is marked QUEUED before dispatch, so listeners see it as queued even
                // before FileDownloader reports DOWNLOADING.
                currentCache.setState(fromUri, CacheItem.CacheItemState.QUEUED);
                // The mkdirs result is ignored; the directory may already exist.
                new File(currentCache.getDirectory()).mkdirs();
                // The path is created and stored on the item first, so the TO_PATH extra below
                // reads back the stored value.
                String destinationPath = currentCache.createPath(fromUri);
                currentCache.setPath(fromUri, destinationPath);
                Intent intent = new Intent(this, FileDownloader.class);
                intent.putExtra("com.dalnetor.lumba.extra.FROM_URI", fromUri);
                intent.putExtra("com.dalnetor.lumba.extra.TO_PATH", currentCache.getPath(fromUri));
                intent.putExtra("com.dalnetor.lumba.extra.ACCEPT_HEADER", "audio/*");
                // The explicit flag travels as AUTOPLAY. FileDownloaderReceiver reads AUTOPLAY and
                // AUTOPLAY_INTENT from the DOWNLOADED broadcast to decide whether to fire the
                // pending intent.
                intent.putExtra("com.dalnetor.lumba.extra.AUTOPLAY", explicit);
                // The cache file name tags the request. When the result arrives, the receiver
                // compares this tag with currentFile; if the file was switched in the meantime,
                // the result goes to AudioCacheUpdater instead.
                intent.putExtra("com.dalnetor.lumba.extra.AUDIO_CACHE_FILENAME", currentFile);
                intent.putExtra("com.dalnetor.lumba.extra.TIMESTAMP", System.currentTimeMillis());
                if (autoplayintent != null) {
                    intent.putExtra("com.dalnetor.lumba.extra.AUTOPLAY_INTENT", autoplayintent);
                }
                intent.putExtra("com.dalnetor.lumba.extra.OVERWRITE", false);
                ArrayList<String> unacceptable = new ArrayList<>();
                unacceptable.add("text/html");
                intent.putStringArrayListExtra("com.dalnetor.lumba.extra.UNACCEPTABLE_MIME_TYPES", unacceptable);
                startService(intent);
                // The URI is marked after dispatch, so later calls for it return early at the
                // pending check.
                markPending(fromUri);
                return true;
            }
        }
        return false;
    }

    // Counts the running downloads and keeps the service in the foreground while they run
    private void showForegroundNotification(Notification notification) {
        // No decrement happens here; the receivers lower the count when downloads end.
        ++activeDownloads;
        // Every download shares one notification id, so a single ongoing notification covers them
        // all, and PROGRESS updates replace it through notificationManager.notify with the same
        // id.
        startForeground(R.id.audio_download_notification, notification);
    }

    @Override
    public void setPinned(String fromUri, boolean pinned) {
        if (currentCache != null) {
            // Pinning is stored as the item's downloaded flag.
            currentCache.setDownloaded(fromUri, pinned);
        }
    }

    @Override
    public void cancelDownload(String fromUri) {
        // Only QUEUED or DOWNLOADING items get a CANCEL intent. State, pending set and counter are
        // left untouched here and change when FileDownloader broadcasts CANCELLED.
        if (currentCache != null && fromUri != null && fromUri.length() > 0) {
            CacheItem.CacheItemState state = currentCache.getState(fromUri);
            if (state == CacheItem.CacheItemState.QUEUED ||
                    state == CacheItem.CacheItemState.DOWNLOADING) {
                Intent intent = new Intent("com.dalnetor.lumba.FileDownloader.action.CANCEL", null,
                        getApplicationContext(), FileDownloader.class);
                intent.putExtra("com.dalnetor.lumba.extra.FROM_URI", fromUri);
                intent.putExtra("com.dalnetor.lumba.extra.TIMESTAMP", System.currentTimeMillis());
                intent.putExtra("com.dalnetor.lumba.extra.AUDIO_CACHE_FILENAME", currentFile);
                startService(intent);
            }
        }
    }

    @Override
    public boolean deleteCachedFile(final String fromUri) {
        // Deletion requires a current map, a non-empty URI, NetworkChecker.isAvailable() and an
        // item marked downloaded; otherwise it returns false.
        if (currentCache != null &&
                fromUri != null &&
                fromUri.length() > 0 &&
                NetworkChecker.isAvailable() &&
                currentCache.isDownloaded(fromUri)) {
            // Once those checks pass, the method returns true even when the path is empty or the
            // delete is still running. The outcome is reported later by broadcast.
            final String path = currentCache.getPath(fromUri);
            if (path != null && path.length() > 0) {
                if (new File(path).exists()) {
                    // FileDeleteTask reports through the callback. Only on success is the
                    // downloaded flag cleared and the item reset to READY.
                    new FileDeleteTask(success -> {
                        if (success) {
                            currentCache.setDownloaded(fromUri, false);
                            currentCache.setState(fromUri, CacheItem.CacheItemState.READY);
                            broadcastDeleted(fromUri, path);
                        } else {
                            broadcastErrorMessage(fromUri, getString(R.string.unable_to_delete_file, path));
                        }
                    }).execute(path);
                } else {
                    // The file is already gone, so the flags are reset directly and no DELETED
                    // broadcast is sent.
                    currentCache.setDownloaded(fromUri, false);
                    currentCache.setState(fromUri, CacheItem.CacheItemState.READY);
                }
            }
            return true;
        }
        return false;
    }

    @Override
    public void setProgressAndState(String fromUri, int progress, CacheItem.CacheItemState state) {
        if (currentCache != null) {
            // These setters pass straight through to currentCache and do nothing after onDestroy.
            currentCache.setProgressAndState(fromUri, progress, state);
        }
    }

    @Override
    public void setProgress2(String fromUri, int progress) {
        if (currentCache != null) {
            currentCache.setProgress(fromUri, progress);
        }
    }

    @Override
    public void setState(String fromUri, CacheItem.CacheItemState state) {
        if (currentCache != null) {
            currentCache.setState(fromUri, state);
        }
    }

    @Override
    public void switchCurrentFile(String filename) {
        // Four cases are handled. The same name does nothing. A different name while a file is
        // current saves the old map under its old name, then switches without merging. A first
        // switch (currentFile empty) switches with merging. A null currentCache switches without
        // merging. Example: currentFile "a", switching to "b" saves "a", then loads or reuses "b".
        if (filename.length() > 0) {
            if (currentCache != null) {
                if (filename.equals(currentFile)) {
                    // Nothing to do
                    return;
                } else if (currentFile != null && currentFile.length() > 0) {
                    // Before switching the cache to another file,
                    // we must store the old one and don't lose
                    // its changes.
                    registerCache(currentFile, currentCache);
                    // This still saves the old map, because currentCache is only swapped by the
                    // switchCache call that follows.
                    saveCache(currentFile);
                } else {
                    switchCache(filename, true);
                    return;
                }
            }
            switchCache(filename, false);
        }
    }

    @Override
    public void loadAndMerge(String filename) {
        if (filename.length() > 0) {
            boolean notFound = false;
            // A not-found flag is written by markNotFound when a merge load reports the file
            // missing or finishes merging it.
            SharedPreferences sharedPref = getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
            if (sharedPref != null) {
                notFound = sharedPref.getBoolean("notfound_" + filename, false);
            }
            // If it's a file we already tried, don't try again
            if (notFound ||
                    filename.equals(currentFile)) {
                return;
            }
            // The merge load does not set loadingFile, so it is not blocked by, and does not
            // block, a plain load. Its result is handled in the MERGE_AND_DELETE branches of
            // AudioCacheLoaderReceiver.
            Intent intent = new Intent(this, AudioCacheLoader.class);
            intent.putExtra("com.dalnetor.lumba.extra.FILENAME", filename);
            intent.putExtra("com.dalnetor.lumba.extra.MERGE_AND_DELETE", true);
            startService(intent);
        }
    }

    @Override
    public String getCacheDirectory() {
        if (currentCache != null) {
            return currentCache.getDirectory();
        }
        return "";
    }

    // Persists the current cache with the current name unless there have been no changes
    private void saveIfChanged() {
        if (hasUnsavedChanges()) {
            // startSaver still ignores an empty currentFile or a null map, so this does nothing
            // before a file is chosen.
            startSaver(currentFile, currentCache);
        }
    }

    void broadcastAlreadyInCache(String fromUri, String path) {
        // Every notification below goes only through LocalBroadcastManager, with category DEFAULT,
        // so only receivers inside this app get it.
        Intent intent = new Intent();
        intent.setAction("com.dalnetor.lumba.AudioCache.broadcast.ALREADY_IN_CACHE");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.dalnetor.lumba.extra.FROM_URI", fromUri);
        intent.putExtra("com.dalnetor.lumba.extra.TO_PATH", path);
        localBroadcastManager.sendBroadcast(intent);
    }

    void broadcastDownloaded(String fromUri, String path) {
        Intent intent = new Intent();
        intent.setAction("com.dalnetor.lumba.AudioCache.broadcast.DOWNLOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.dalnetor.lumba.extra.FROM_URI", fromUri);
        intent.putExtra("com.dalnetor.lumba.extra.TO_PATH", path);
        localBroadcastManager.sendBroadcast(intent);
    }

    void broadcastDeleted(String fromUri, String path) {
        Intent intent = new Intent();
        intent.setAction("com.dalnetor.lumba.AudioCache.broadcast.DELETED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.dalnetor.lumba.extra.FROM_URI", fromUri);
        intent.putExtra("com.dalnetor.lumba.extra.TO_PATH", path);
        localBroadcastManager.sendBroadcast(intent);
    }

    void broadcastLoaded(String filename) {
        Intent intent = new Intent();
        intent.setAction("com.dalnetor.lumba.AudioCache.broadcast.LOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.dalnetor.lumba.extra.FILENAME", filename);
        localBroadcastManager.sendBroadcast(intent);
    }

    void broadcastError() {
        Intent intent = new Intent();
        intent.setAction("com.dalnetor.lumba.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // The generic error carries an empty FILE and no ERROR_MESSAGE; broadcastErrorMessage
        // supplies both.
        intent.putExtra("com.dalnetor.lumba.extra.FILE", "");
        localBroadcastManager.sendBroadcast(intent);
    }

    void broadcastCancelled(String filename) {
        Intent intent = new Intent();
        intent.setAction("com.dalnetor.lumba.AudioCache.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.dalnetor.lumba.extra.FILENAME", filename);
        localBroadcastManager.sendBroadcast(intent);
    }

    void broadcastErrorMessage(String fromUri, String message) {
        Intent intent = new Intent();
        intent.setAction("com.dalnetor.lumba.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.dalnetor.lumba.extra.ERROR_MESSAGE", message);
        intent.putExtra("com.dalnetor.lumba.extra.FILE", fromUri);
        localBroadcastManager.sendBroadcast(intent);
    }

    void broadcastStatusChange(String fromUri, CacheItem.CacheItemState state) {
        Intent intent = new Intent();
        intent.setAction("com.dalnetor.lumba.AudioCache.broadcast.STATUS_CHANGE");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // The state travels as its enum name, so receivers compare strings such as "DOWNLOADING".
        intent.putExtra("com.dalnetor.lumba.extra.STATUS", state.name());
        intent.putExtra("com.dalnetor.lumba.extra.FILE", fromUri);
        localBroadcastManager.sendBroadcast(intent);
    }

    boolean isDownloadPending(String fromUri) {
        return pendingUrls != null && fromUri != null && pendingUrls.contains(fromUri);
    }

    private boolean hasUnsavedChanges() {
        // The comparison is strict: a change at 5000 ms and a save at 5000 ms count as saved,
        // while a change at 5001 ms does not.
        return lastModifiedTime > lastSavedTime;
    }

    private NotificationCompat.Builder getNotificationBuilder() {
        // The builder is built once and reused. Later setContentText and setProgress calls modify
        // it in place, so each build carries the last values set; the channel id matches the one
        // created in onCreate.
        if (notificationBuilder == null) {
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
                    .setContentTitle(getString(R.string.status_downloading))
                    .setCategory(Notification.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false);
        }
        return notificationBuilder;
    }

    private void saveCache(String filename) {
        // This always writes currentCache, whatever name is passed. For example, SAVE_CACHE with
        // FILENAME "b" while "a" is current writes the current map under "b" and registers it
        // there.
        startSaver(filename, currentCache);
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Bound clients get this service through ServiceBinder and use it via CacheApi.
        return new ServiceBinder<>(this);
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Returning true makes Android call onRebind when clients bind again after all have
        // unbound.
        return true;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // The broadcast manager must exist before the first receiver registration or broadcast
        // below.
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        // On Android O and later, notifications need a channel. This low-importance channel is
        // hidden on the lock screen and has no badge, lights or vibration.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel;
            channel = new NotificationChannel("audio_cache", getString(R.string.audio_manager_notification_channel), NotificationManager.IMPORTANCE_LOW);
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);
            notificationManager.createNotificationChannel(channel);
        }
        // If the map is null or identical to the EMPTY sentinel, a fresh map replaces it. This
        // check is by reference, not by content.
        if (currentCache == null || currentCache == AudioCacheMap.EMPTY) {
            currentCache = new AudioCacheMap(getDefaultCacheSize(), deleteListener);
        }
        // Attaching the status listener here makes every change stamp lastModifiedTime and get
        // rebroadcast.
        currentCache.statusListener = statusBroadcaster;
        // Each receiver is registered only when its field is null, so a second onCreate on the
        // same instance does not register it twice. Each receiver listens only to the actions of
        // its own worker service.
        if (downloaderReceiver == null) {
            IntentFilter filter = new IntentFilter("com.dalnetor.lumba.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("com.dalnetor.lumba.FileDownloader.broadcast.DOWNLOADING");
            filter.addAction("com.dalnetor.lumba.FileDownloader.broadcast.PROGRESS");
            filter.addAction("com.dalnetor.lumba.FileDownloader.broadcast.CANCELLED");
            filter.addAction("com.dalnetor.lumba.FileDownloader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null) {
                localBroadcastManager.registerReceiver(downloaderReceiver, filter);
            }
        }
        if (saverReceiver == null) {
            IntentFilter filter = new IntentFilter("com.dalnetor.lumba.AudioCacheSaver.broadcast.SAVED");
            filter.addAction("com.dalnetor.lumba.AudioCacheSaver.broadcast.CANCELLED");
            filter.addAction("com.dalnetor.lumba.AudioCacheSaver.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null) {
                localBroadcastManager.registerReceiver(saverReceiver, filter);
                // No save is in flight when the receiver starts listening.
                savingFile = "";
            }
        }
        if (loaderReceiver == null) {
            IntentFilter filter = new IntentFilter("com.dalnetor.lumba.AudioCacheLoader.broadcast.LOADED");
            filter.addAction("com.dalnetor.lumba.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            filter.addAction("com.dalnetor.lumba.AudioCacheLoader.broadcast.CANCELLED");
            filter.addAction("com.dalnetor.lumba.AudioCacheLoader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null) {
                localBroadcastManager.registerReceiver(loaderReceiver, filter);
                loadingFile = "";
            }
        }
        if (updaterReceiver == null) {
            IntentFilter filter = new IntentFilter("com.dalnetor.lumba.AudioCacheUpdater.broadcast.SAVED");
            filter.addAction("com.dalnetor.lumba.AudioCacheUpdater.broadcast.CANCELLED");
            filter.addAction("com.dalnetor.lumba.AudioCacheUpdater.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();
            if (updaterReceiver != null) {
                localBroadcastManager.registerReceiver(updaterReceiver, filter);
            }
        }
    }

    @Override
    public void onDestroy() {
        // The receivers are unregistered first, so no worker results arrive while the service
        // tears down.
        if (downloaderReceiver != null) {
            localBroadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if (saverReceiver != null) {
            localBroadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            savingFile = "";
        }
        if (loaderReceiver != null) {
            localBroadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFile = "";
        }
        if (updaterReceiver != null) {
            localBroadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }
        // The final save must run before currentCache is nulled, because startSaver needs the map.
        // It also registers the map by name, so the saver can still reach it after this service is
        // gone.
        saveIfChanged();
        if (currentCache != null) {
            // The listeners are detached so the map, which stays in the static registry, no longer
            // calls back into this destroyed service.
            currentCache.statusListener = null;
            currentCache.deleteListener = null;
        }
        currentCache = null;
        super.onDestroy();
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Each action is matched by string. Unlisted actions only start the service.
        String action = intent.getAction();
        // START and SET_ITEM need no work beyond starting the service
        if (action.equals("com.dalnetor.lumba.AudioCache.action.SAVE_CACHE")) {
            String filename = intent.getStringExtra("com.dalnetor.lumba.extra.FILENAME");
            // A missing or empty FILENAME falls back to currentFile. If both are empty, startSaver
            // ignores the request.
            if ((filename == null || filename.length() == 0) && currentFile != null && currentFile.length() > 0) {
                filename = currentFile;
            }
            // Without ONLY_IF_CHANGED the save is unconditional; with it, the save runs only when
            // hasUnsavedChanges is true.
            if (!intent.getBooleanExtra("com.dalnetor.lumba.extra.ONLY_IF_CHANGED", false) || hasUnsavedChanges()) {
                saveCache(filename);
            }
        } else if (action.equals("com.dalnetor.lumba.AudioCache.action.LOAD_CACHE")) {
            String filename = intent.getStringExtra("com.dalnetor.lumba.extra.FILENAME");
            if ((filename == null || filename.length() == 0) && currentFile != null && currentFile.length() > 0) {
                filename = currentFile;
            }
            loadFile(filename);
        } else if (action.equals("com.dalnetor.lumba.AudioCache.action.DOWNLOAD")) {
            startDownload(intent.getStringExtra("com.dalnetor.lumba.extra.FROM_URI"),
                    intent.getBooleanExtra("com.dalnetor.lumba.extra.OVERWRITE", false),
                    intent.getBooleanExtra("com.dalnetor.lumba.extra.AUTOPLAY", false),
                    intent.getParcelableExtra("com.dalnetor.lumba.extra.AUTOPLAY_INTENT"));
        } else if (action.equals("com.dalnetor.lumba.AudioCache.action.DELETE")) {
            deleteCachedFile(intent.getStringExtra("com.dalnetor.lumba.extra.FROM_URI"));
        }
        // START_NOT_STICKY means Android does not recreate the service after killing it unless new
        // start intents are pending.
        return START_NOT_STICKY;
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }

    /**
     * The flag is stored per name under "notfound_" plus the file name, and loadAndMerge reads it
     * to skip that file. apply() writes asynchronously, while the in-memory preferences change at
     * once.
     */
    private static void markNotFound(Context context, String filename) {
        if (filename != null && filename.length() > 0) {
            SharedPreferences sharedPref = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
            if (sharedPref != null) {
                SharedPreferences.Editor editor = sharedPref.edit();
                if (editor != null) {
                    editor.putBoolean("notfound_" + filename, true);
                    editor.apply();
                }
            }
        }
    }

    private void startSaver(String filename, AudioCacheMap cache) {
        if (filename != null &&
                filename.length() > 0 &&
                cache != null) {
            // A request for the name already being saved is dropped. A different name overwrites
            // savingFile, so only the newest save's result is acted on.
            if (!filename.equals(savingFile)) {
                Intent intent = new Intent(this, AudioCacheSaver.class);
                // The map is registered under the file name, and only that name is put in the
                // intent.
                registerCache(filename, cache);
                intent.putExtra("com.dalnetor.lumba.extra.FILENAME", filename);
                savingFile = filename;
                // On Android O and later, ContextCompat starts the saver as a foreground service.
                ContextCompat.startForegroundService(this, intent);
            }
        }
    }

    /**
     * When the name is not registered, a fresh empty map becomes current, is registered and is
     * loaded asynchronously; the plain LOADED handler later calls this again with merge true. When
     * it is registered, the listeners are rewired to this service, and when merging, merge is
     * called on it with the outgoing map as argument.
     */
    private void switchCache(String filename, boolean merge) {
        AudioCacheMap newCache;
        newCache = getCache(filename);
        if (newCache == null) {
            currentCache = new AudioCacheMap(getDefaultCacheSize(), deleteListener);
            currentCache.statusListener = statusBroadcaster;
            registerCache(filename, currentCache);
            loadFile(filename);
        } else {
            newCache.deleteListener = deleteListener;
            newCache.statusListener = statusBroadcaster;
            // The identity check avoids merging a map with itself, for example when the registered
            // map is already current.
            if (merge && currentCache != null && newCache != currentCache) {
                newCache.merge(currentCache);
            }
            currentCache = newCache;
        }
        // currentFile is updated in both branches, after the map swap.
        currentFile = filename;
    }

    // Starts an AudioCacheLoader instance if it's not already loading this file
    void loadFile(String filename) {
        // A null or empty name, or the name already loading, is ignored.
        if (filename != null &&
                filename.length() > 0 &&
                !filename.equals(loadingFile)) {
            Intent intent = new Intent(this, AudioCacheLoader.class);
            intent.putExtra("com.dalnetor.lumba.extra.FILENAME", filename);
            // loadingFile is set before the service starts, so a second call for the same name
            // returns at the guard.
            loadingFile = filename;
            startService(intent);
            if (filename.equals(queuedFile)) {
                queuedFile = "";
            }
        }
    }

    // Remembers a download that this service is waiting for
    private void markPending(String path) {
        if (pendingUrls == null) {
            // ArraySet ignores duplicates, so marking a URI twice keeps one entry.
            pendingUrls = new ArraySet<>();
        }
        pendingUrls.add(path);
    }

    /**
     * Handles results from both kinds of load. Plain loads come from loadFile and are tracked by
     * loadingFile; merge loads come from loadAndMerge and carry MERGE_AND_DELETE.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.dalnetor.lumba.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String filename = intent.getStringExtra("com.dalnetor.lumba.extra.FILENAME");
                if (filename != null && filename.length() > 0) {
                    boolean mergeAndDelete = intent.getBooleanExtra("com.dalnetor.lumba.extra.MERGE_AND_DELETE", false);
                    if (mergeAndDelete) {
                        // A merge result is used only when its name differs from currentFile and
                        // its map is registered.
                        AudioCacheMap merged = getCache(filename);
                        if (!filename.equals(currentFile) &&
                                merged != null) {
                            merged.deleteListener = deleteListener;
                            merged.statusListener = statusBroadcaster;
                            if (merged != currentCache &&
                                    currentCache != null) {
                                // merge is called on the loaded map with the current map as
                                // argument, and the loaded map then becomes current under the
                                // current file's name.
                                merged.merge(currentCache);
                            }
                            currentCache = merged;
                            // Example: currentFile "a", loadAndMerge("b"). After this step, "b"'s
                            // map, merged with "a"'s entries, is registered as "a"; "b"'s file is
                            // deleted, flagged not found and dropped from the registry.
                            registerCache(currentFile, currentCache);
                            // getFileStreamPath resolves the name inside the app's private files
                            // directory, and the file is deleted only if it exists there. The
                            // delete result is ignored.
                            File f = getFileStreamPath(filename);
                            String filePath = f.getAbsolutePath();
                            if (f.exists()) {
                                new FileDeleteTask(success -> {
                                }).execute(filePath);
                            }
                            // The not-found flag stops loadAndMerge from loading this name again.
                            markNotFound(AudioCacheService.this, filename);
                            if (cacheMaps != null) {
                                cacheMaps.remove(filename);
                            }
                            // This stamp marks the combined map as unsaved, so the next
                            // saveIfChanged writes it under currentFile.
                            lastModifiedTime = System.currentTimeMillis();
                            broadcastLoaded(filename);
                        }
                    } else {
                        // A plain load counts only while its file is still current. switchCache
                        // then finds the loaded map by name and merges the interim map into it.
                        if (filename.equals(currentFile)) {
                            switchCache(filename, true);
                            if (filename.equals(queuedFile)) {
                                queuedFile = "";
                            }
                            lastModifiedTime = System.currentTimeMillis();
                            broadcastLoaded(filename);
                            loadingFile = "";
                        }
                    }
                }
            } else if ("com.dalnetor.lumba.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra("com.dalnetor.lumba.extra.FILENAME");
                if (filename != null && filename.equals(loadingFile)) {
                    broadcastCancelled(filename);
                    loadingFile = "";
                }
            } else if ("com.dalnetor.lumba.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                String filename = intent.getStringExtra("com.dalnetor.lumba.extra.FILENAME");
                // For a merge load, a missing file is only flagged not found, so it is not
                // retried. For the plain load in flight, an ERROR broadcast is sent.
                if (intent.getBooleanExtra("com.dalnetor.lumba.extra.MERGE_AND_DELETE", false)) {
                    markNotFound(AudioCacheService.this, filename);
                } else {
                    if (filename != null && filename.equals(loadingFile)) {
                        broadcastError();
                        loadingFile = "";
                    }
                }
            } else if ("com.dalnetor.lumba.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra("com.dalnetor.lumba.extra.FILENAME");
                boolean mergeAndDelete = intent.getBooleanExtra("com.dalnetor.lumba.extra.MERGE_AND_DELETE", false);
                // Errors from merge loads are dropped without any broadcast.
                if (!mergeAndDelete) {
                    if (filename != null && filename.equals(loadingFile)) {
                        broadcastError();
                        loadingFile = "";
                    }
                }
            }
        }
    }

    /**
     * For the save in flight, all three outcomes clear savingFile and then load queuedFile if one
     * is set. Only SAVED stamps lastSavedTime and sends an AudioCache SAVED broadcast.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.dalnetor.lumba.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String filename = intent.getStringExtra("com.dalnetor.lumba.extra.FILENAME");
                if (filename != null && filename.equals(savingFile)) {
                    // The stamp is taken when the result arrives, so hasUnsavedChanges stays false
                    // until the next status change.
                    lastSavedTime = System.currentTimeMillis();
                    // Broadcast local changes
                    Intent savedintent = new Intent();
                    savedintent.setAction("com.dalnetor.lumba.AudioCache.broadcast.SAVED");
                    savedintent.addCategory(Intent.CATEGORY_DEFAULT);
                    savedintent.putExtra("com.dalnetor.lumba.extra.FILENAME", filename);
                    localBroadcastManager.sendBroadcast(savedintent);
                    savingFile = "";
                    // Chaining the queued load here runs it only after the save of the same map
                    // has ended.
                    if (queuedFile != null &&
                            queuedFile.length() > 0) {
                        loadFile(queuedFile);
                        queuedFile = "";
                    }
                }
            } else if ("com.dalnetor.lumba.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra("com.dalnetor.lumba.extra.FILENAME");
                if (filename != null && filename.equals(savingFile)) {
                    // Broadcast local changes
                    broadcastCancelled(filename);
                    savingFile = "";
                    if (queuedFile != null &&
                            queuedFile.length() > 0) {
                        loadFile(queuedFile);
                        queuedFile = "";
                    }
                }
            } else if ("com.dalnetor.lumba.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra("com.dalnetor.lumba.extra.FILENAME");
                if (filename != null && filename.equals(savingFile)) {
                    // Broadcast local changes
                    broadcastError();
                    savingFile = "";
                    if (queuedFile != null &&
                            queuedFile.length() > 0) {
                        loadFile(queuedFile);
                        queuedFile = "";
                    }
                }
            }
        }
    }

    // Handles broadcasts from FileDownloader
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Results for the current file, or for URIs present in the current map, update
            // currentCache. DOWNLOADED results tagged with another file are also forwarded to
            // AudioCacheUpdater.
            String action = intent.getAction();
            String filename = intent.getStringExtra("com.dalnetor.lumba.extra.AUDIO_CACHE_FILENAME");
            // The tag is the AUDIO_CACHE_FILENAME that startDownload put in the request; a null
            // tag never counts as the current file.
            boolean isForCurrentFile = filename != null &&
                    filename.equals(currentFile);
            if ("com.dalnetor.lumba.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                String fromUri = intent.getStringExtra("com.dalnetor.lumba.extra.FROM_URI");
                if (fromUri != null &&
                        fromUri.length() > 0 &&
                        (isForCurrentFile || currentCache.contains(fromUri))) {
                    String path = intent.getStringExtra("com.dalnetor.lumba.extra.TO_PATH");
                    currentCache.setState(fromUri, CacheItem.CacheItemState.DOWNLOADING);
                    // A download reported as running becomes pending here even if it was not
                    // started by startDownload, but activeDownloads is not raised for it.
                    markPending(fromUri);
                    Intent downloadingintent = new Intent();
                    downloadingintent.setAction("com.dalnetor.lumba.AudioCache.broadcast.DOWNLOADING");
                    downloadingintent.addCategory(Intent.CATEGORY_DEFAULT);
                    downloadingintent.putExtra("com.dalnetor.lumba.extra.FROM_URI", fromUri);
                    downloadingintent.putExtra("com.dalnetor.lumba.extra.TO_PATH", path);
                    localBroadcastManager.sendBroadcast(downloadingintent);
                }
            }
            if ("com.dalnetor.lumba.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                String fromUri = intent.getStringExtra("com.dalnetor.lumba.extra.FROM_URI");
                if (fromUri != null &&
                        fromUri.length() > 0) {
                    if (isForCurrentFile || currentCache.contains(fromUri)) {
                        String toPath = intent.getStringExtra("com.dalnetor.lumba.extra.TO_PATH");
                        // The item is marked downloaded before its state becomes DOWNLOADED, so a
                        // listener reacting to the state sees the flag set.
                        currentCache.setDownloaded(fromUri, true);
                        currentCache.setState(fromUri, CacheItem.CacheItemState.DOWNLOADED);
                        // This must be computed before the pending entry is removed below;
                        // otherwise a pending download for another file would never lower the
                        // counter.
                        boolean eligible = isForCurrentFile || isDownloadPending(fromUri);
                        // Autoplay: fire the caller's pending intent
                        boolean autoplay = intent.getBooleanExtra("com.dalnetor.lumba.extra.AUTOPLAY", false);
                        if (autoplay) {
                            PendingIntent autoplayintent
                                    = intent.getParcelableExtra("com.dalnetor.lumba.extra.AUTOPLAY_INTENT");
                            if (autoplayintent != null) {
                                try {
                                    // The caller's PendingIntent is fired only when the DOWNLOADED
                                    // broadcast has AUTOPLAY set. A cancelled PendingIntent is
                                    // skipped.
                                    autoplayintent.send();
                                } catch (PendingIntent.CanceledException e) {
                                    // Thrown by Android when the intent becomes invalid
                                }
                            }
                        }
                        if (pendingUrls != null) {
                            pendingUrls.remove(fromUri);
                            if (pendingUrls.isEmpty()) {
                                pendingUrls = null;
                            }
                        }
                        broadcastDownloaded(fromUri, toPath);
                        if (eligible) {
                            --activeDownloads;
                            // Clamping keeps the counter from going negative. At zero, unsaved
                            // changes are saved before the foreground state and its notification
                            // are removed.
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                    // This runs whenever the tag differs from currentFile, even if the block above
                    // also updated the current map.
                    if (!isForCurrentFile) {
                        // Downloads for another cache file are recorded by the updater
                        filename = intent.getStringExtra("com.dalnetor.lumba.extra.AUDIO_CACHE_FILENAME");
                        String key = intent.getStringExtra("com.dalnetor.lumba.extra.FROM_URI");
                        String path = intent.getStringExtra("com.dalnetor.lumba.extra.TO_PATH");
                        if (filename != null && filename.length() > 0 &&
                                key != null && key.length() > 0 &&
                                path != null && path.length() > 0) {
                            // The updater gets every original extra, including AUTOPLAY and
                            // AUTOPLAY_INTENT, plus KEY and PATH. Its reply arrives at
                            // AudioCacheUpdaterReceiver, which fires autoplay and settles the
                            // counter.
                            Intent updateintent = new Intent("com.dalnetor.lumba.AudioCacheUpdater.action.SET_DOWNLOADED", null,
                                    getApplicationContext(), AudioCacheUpdater.class);
                            if (intent != null) {
                                updateintent.putExtras(intent.getExtras());
                            }
                            updateintent.putExtra("com.dalnetor.lumba.extra.AUDIO_CACHE_FILENAME", filename);
                            updateintent.putExtra("com.dalnetor.lumba.extra.KEY", key);
                            updateintent.putExtra("com.dalnetor.lumba.extra.PATH", path);
                            // On Android O and later, the updater is started as a foreground
                            // service.
                            ContextCompat.startForegroundService(AudioCacheService.this, updateintent);
                        }
                    }
                }
            } else if ("com.dalnetor.lumba.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String fromUri = intent.getStringExtra("com.dalnetor.lumba.extra.FROM_URI");
                if (fromUri != null &&
                        fromUri.length() > 0 &&
                        (isForCurrentFile || currentCache.contains(fromUri))) {
                    // Missing byte counts default to 0. They are narrowed to int for the
                    // notification, which keeps values exact only below 2^31 bytes.
                    long progress = intent.getLongExtra("com.dalnetor.lumba.extra.PROGRESS_BYTES", 0);
                    long total = intent.getLongExtra("com.dalnetor.lumba.extra.TOTAL_BYTES", 0);
                    String path = intent.getStringExtra("com.dalnetor.lumba.extra.TO_PATH");
                    String filenameOnly = "";
                    if (path != null) {
                        // Example: "/sdcard/x/song.mp3" gives "song.mp3". If there is no '/', a
                        // '\' is tried, and with neither separator the whole path is shown.
                        int i = path.lastIndexOf('/');
                        if (i < 0) {
                            i = path.lastIndexOf('\\');
                        }
                        if (i >= 0) {
                            filenameOnly = path.substring(i + 1);
                        } else {
                            filenameOnly = path;
                        }
                    }
                    Notification notification = getNotificationBuilder()
                            .setContentText(filenameOnly)
                            .setProgress((int)total, (int)progress, false)
                            .build();
                    // Reusing the foreground id replaces the single download notification in
                    // place.
                    notificationManager.notify(R.id.audio_download_notification, notification);
                }
            } else if ("com.dalnetor.lumba.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String fromUri = intent.getStringExtra("com.dalnetor.lumba.extra.FROM_URI");
                if (fromUri != null &&
                        fromUri.length() > 0 &&
                        (isForCurrentFile || currentCache.contains(fromUri))) {
                    // Only downloads that are pending or tagged with the current file lower the
                    // counter.
                    currentCache.setState(fromUri, CacheItem.CacheItemState.CANCELLED);
                    if (isForCurrentFile || isDownloadPending(fromUri)) {
                        if (pendingUrls != null) {
                            pendingUrls.remove(fromUri);
                            if (pendingUrls.isEmpty()) {
                                pendingUrls = null;
                            }
                        }
                        --activeDownloads;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            } else if ("com.dalnetor.lumba.FileDownloader.broadcast.ERROR".equals(action)) {
                String fromUri = intent.getStringExtra("com.dalnetor.lumba.extra.FROM_URI");
                if (fromUri != null &&
                        fromUri.length() > 0 &&
                        (isForCurrentFile || currentCache.contains(fromUri))) {
                    // A non-empty ERROR_MESSAGE is sent as the FILE extra of an ERROR broadcast;
                    // without one, the generic empty error is sent.
                    currentCache.setState(fromUri, CacheItem.CacheItemState.ERROR);
                    String errorMessage = intent.getStringExtra("com.dalnetor.lumba.extra.ERROR_MESSAGE");
                    if (errorMessage != null && errorMessage.length() > 0) {
                        Intent toastintent = new Intent();
                        toastintent.setAction("com.dalnetor.lumba.AudioCache.broadcast.ERROR");
                        toastintent.addCategory(Intent.CATEGORY_DEFAULT);
                        toastintent.putExtra("com.dalnetor.lumba.extra.FILE", errorMessage);
                        localBroadcastManager.sendBroadcast(toastintent);
                    } else {
                        broadcastError();
                    }
                    if (isForCurrentFile || isDownloadPending(fromUri)) {
                        if (pendingUrls != null) {
                            pendingUrls.remove(fromUri);
                            if (pendingUrls.isEmpty()) {
                                pendingUrls = null;
                            }
                        }
                        --activeDownloads;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }
        }
    }

    /**
     * Handles the updater's replies for downloads recorded into another cache file. Every SAVED
     * reply is rebroadcast as DOWNLOADED, but only keys still pending lower activeDownloads.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.dalnetor.lumba.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                String key = intent.getStringExtra("com.dalnetor.lumba.extra.KEY");
                if (key != null && key.length() > 0) {
                    String path = intent.getStringExtra("com.dalnetor.lumba.extra.PATH");
                    // Autoplay fires here for downloads forwarded to the updater, using the extras
                    // copied from the original DOWNLOADED broadcast.
                    boolean autoplay = intent.getBooleanExtra("com.dalnetor.lumba.extra.AUTOPLAY", false);
                    if (autoplay) {
                        PendingIntent autoplayintent
                                = intent.getParcelableExtra("com.dalnetor.lumba.extra.AUTOPLAY_INTENT");
                        if (autoplayintent != null) {
                            try {
                                autoplayintent.send();
                            } catch (PendingIntent.CanceledException e) {
                                // Thrown by Android when the intent becomes invalid
                            }
                        }
                    }
                    if (isDownloadPending(key)) {
                        if (pendingUrls != null) {
                            pendingUrls.remove(key);
                            if (pendingUrls.isEmpty()) {
                                pendingUrls = null;
                            }
                        }
                        broadcastDownloaded(key, path);
                        --activeDownloads;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    } else {
                        broadcastDownloaded(key, path);
                    }
                }
            } else if ("com.dalnetor.lumba.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                String key = intent.getStringExtra("com.dalnetor.lumba.extra.KEY");
                if (key != null && key.length() > 0) {
                    // A cancelled update only settles the pending entry and the counter; no
                    // broadcast is sent.
                    if (isDownloadPending(key)) {
                        if (pendingUrls != null) {
                            pendingUrls.remove(key);
                            if (pendingUrls.isEmpty()) {
                                pendingUrls = null;
                            }
                        }
                        --activeDownloads;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            } else if ("com.dalnetor.lumba.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                String key = intent.getStringExtra("com.dalnetor.lumba.extra.KEY");
                if (key != null && key.length() > 0) {
                    // Errors are handled the same way: no broadcast, and only a pending key lowers
                    // the counter.
                    if (isDownloadPending(key)) {
                        if (pendingUrls != null) {
                            pendingUrls.remove(key);
                            if (pendingUrls.isEmpty()) {
                                pendingUrls = null;
                            }
                        }
                        --activeDownloads;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }
        }
    }
}
