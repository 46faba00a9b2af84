/*
 * Runs playlist loading, expanding and saving on the IntentService worker thread, one queued
 * request at a time, and reports each outcome through local broadcasts. Callers send ACTION_LOAD,
 * ACTION_EXPAND or ACTION_SAVE intents. The worker records progress as a LoadStatus that setStatus
 * writes both to a field and to shared preferences, so the static is* helpers can query it from
 * any component. A loaded or expanded playlist is kept in the static currentPlaylist, which later
 * expand and save requests read. ACTION_CANCEL takes effect as soon as it arrives, by flagging the
 * running loader or expander, and the service then stops itself.
 */
package com.dalnetor.lumba;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audioplayer_1588841423_734ccf046c_PlaylistManager extends IntentService {
    /**
     * Intent actions handled by onHandleIntent, built from the same prefix as the broadcast
     * actions below.
     */
    static final String ACTION_LOAD = getActionPrefix() +
            "action.LOAD";
    static final String ACTION_EXPAND = getActionPrefix() +
            "action.EXPAND";
    static final String ACTION_SAVE = getActionPrefix() +
            "action.SAVE";
    static final String ACTION_CANCEL = getActionPrefix() +
            "action.CANCEL";


    /**
     * These are sent through LocalBroadcastManager, so only receivers registered in this app's
     * process get them.
     */
    static final String PLAYLIST_SAVED = getActionPrefix() +
            "broadcast.PLAYLIST_SAVED";
    static final String PLAYLIST_LOADED = getActionPrefix() +
            "broadcast.PLAYLIST_LOADED";
    static final String PLAYLIST_NOT_LOADED = getActionPrefix() +
            "broadcast.PLAYLIST_NOT_LOADED";
    static final String PLAYLIST_EXPANDED = getActionPrefix() +
            "broadcast.PLAYLIST_EXPANDED";

    /**
     * ERROR always carries EXTRA_STATUS, and carries the file name and playlist ID only when they
     * are known.
     */
    static final String ERROR = getActionPrefix() +
            "broadcast.ERROR";

    private static final String EXTRA_FILENAME =
            "com.dalnetor.lumba.PlaylistManager.extra.FILENAME";
    /**
     * Key under which setStatus stores the status name in this service's preferences file.
     */
    private static final String STATUS_SP_KEY = "STATUS";
    private static final String EXTRA_FILES_RES_ID =
            "com.dalnetor.lumba.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID =
            "com.dalnetor.lumba.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID =
            "com.dalnetor.lumba.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID =
            "com.dalnetor.lumba.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    static final String EXTRA_PLAYLIST_ID =
            "com.dalnetor.lumba.PlaylistManager.extra.PLAYLIST_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING =
            "com.dalnetor.lumba.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    private static final String EXTRA_MAX_AGE_MILLISECS =
            "com.dalnetor.lumba.PlaylistManager.extra.MAX_AGE_MILLISECS";
    static final String EXTRA_STATUS =
            "com.dalnetor.lumba.PlaylistManager.extra.STATUS";

    /**
     * Static, so it outlives the service instance, which IntentService stops once its queue is
     * empty; expand and save requests depend on it.
     */
    private static Playlist currentPlaylist = null;
    /**
     * Written on the worker thread and read by onStartCommand and onDestroy on the main thread,
     * hence volatile. During a save it holds the saving loader.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Set by ACTION_CANCEL and never cleared on this instance, so every later request queued on
     * the same instance also sees it.
     */
    private volatile boolean cancelled;
    private volatile LoadStatus status = LoadStatus.UNKNOWN;

    private LocalBroadcastManager broadcastManager;

    /**
     * A max age of 0 turns off the staleness check in loadPlaylist, so the stored playlist loads
     * whatever its timestamp.
     */
    static Intent createLoadIntent(Context context, String dataFile) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Audioplayer_1588841423_734ccf046c_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, dataFile);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    public static String getActionPrefix() {
        return "com.dalnetor.lumba.Audioplayer_1588841423_734ccf046c.PlaylistManager.";
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * Returns UNKNOWN when no status has been stored. It reads the same preferences file that
     * putStatus writes, so any ContextWrapper can call it, even when no service is running.
     */
    static LoadStatus readStatus(ContextWrapper contextWrapper) {
        LoadStatus stat = LoadStatus.UNKNOWN;
        SharedPreferences sp= contextWrapper.getSharedPreferences("com.dalnetor.lumba.Audioplayer_1588841423_734ccf046c.PlaylistManager", Context.MODE_PRIVATE);
        if (sp != null && sp.contains(STATUS_SP_KEY)) {
            stat= LoadStatus.valueOf(sp.getString(STATUS_SP_KEY, LoadStatus.UNKNOWN.name()));
        }
        return stat;
    }

    static boolean isExpanding(ContextWrapper contextWrapper) {
        return readStatus(contextWrapper) == LoadStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
        LoadStatus status = readStatus(contextWrapper);
        return status == LoadStatus.LOADING || status == LoadStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
        LoadStatus status = readStatus(contextWrapper);
        return status == LoadStatus.SAVING || status == LoadStatus.EXPANDING;
    }

    public Audioplayer_1588841423_734ccf046c_PlaylistManager() {
        super("Audioplayer_1588841423_734ccf046c_PlaylistManager");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs on the main thread as each start request arrives, before it is queued. A cancel can
        // therefore reach the loader or expander the worker thread is busy with; in onHandleIntent
        // it would run only after the current job ended.
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (loader != null) {
                    loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                stopSelf();
            }
        }
        // The cancel intent is still queued, and onHandleIntent ignores it.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy() {
        // A save in progress is left to finish. Only a load or expansion that is pending or
        // running is cancelled on teardown.
        if (status != LoadStatus.SAVING && loader != null) {
            if (loader.isRunning() || loader.isPending()) {
                loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
            }
        }
        if (expander != null) {
            if (expander.isRunning() || expander.isPending()) {
                expander.cancel();
            }
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                setStatus(LoadStatus.LOADING);
                String fileOrDir = intent.getStringExtra(EXTRA_FILENAME);
                // Without the extra, the limit is one day.
                long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);

                // A null or empty name reports ERROR_LOADING without touching storage.
                if (fileOrDir != null && !"".equals(fileOrDir)) {
                    final Playlist playlist = loadPlaylist(fileOrDir, maxAge);
                    // Cancellation is checked after the load returns, so a load cancelled midway
                    // is reported as CANCELLED_LOADING through ERROR, not as PLAYLIST_NOT_LOADED.
                    if (!cancelled && (loader == null || !loader.isCancelled()) && (expander == null || !expander.isCancelled())) {
                        if (playlist != null) {
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(PLAYLIST_LOADED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // The playlist is made current before the broadcast, so receivers
                            // calling getCurrentPlaylist see it.
                            setCurrentPlaylist(playlist);
                            broadcastIntent.putExtra(EXTRA_FILENAME, fileOrDir);
                            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            broadcastManager.sendBroadcast(broadcastIntent);
                        } else {
                            // EXTRA_STATUS carries the status loadPlaylist left behind. For
                            // example, NOT_FOUND for a missing file or STALE for one older than
                            // maxAge.
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(PLAYLIST_NOT_LOADED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                            broadcastIntent.putExtra(EXTRA_FILENAME, fileOrDir);
                            broadcastManager.sendBroadcast(broadcastIntent);
                        }
                    } else {
                        setStatus(LoadStatus.CANCELLED_LOADING);
                        broadcastError(fileOrDir, null);
                    }
                } else {
                    setStatus(LoadStatus.ERROR_LOADING);
                    broadcastError(fileOrDir, null);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(LoadStatus.EXPANDING);
                Playlist playlist = getCurrentPlaylist();
                // Expanding needs a playlist already loaded. Without one, ERROR_EXPANDING is
                // reported with no ID.
                if (playlist == null) {
                    setStatus(LoadStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }
                String playlistID = playlist.id;
                // A missing ID defaults to 0, which names no resource, so callers must supply all
                // four arrays.
                int filesResID = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                int titlesResID = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                int descriptionsResID = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                int trackTypesResID = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                String fileOrDir = intent.getStringExtra(EXTRA_FILENAME);
                // A null filename passes this test, and savePlaylist then reports ERROR_SAVING
                // after the expansion has been published.
                boolean saveAfterExpanding = !"".equals(fileOrDir) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                Playlist expandedPlaylist = null;
                if (cancelled) {
                    setStatus(LoadStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlist.id);
                    return;
                } else if (playlist != null) {
                    Resources resources = getResources();
                    if (resources != null) {
                        expander = new Playlist.PlaylistExpander(playlist.id, playlist.name);
                        if (expander != null) {
                            String[] audioTrackFileNames = resources.getStringArray(filesResID);
                            String[] audioTrackTitles = resources.getStringArray(titlesResID);
                            String[] audioTrackDescriptions = resources.getStringArray(descriptionsResID);
                            String[] audioTrackTypes = resources.getStringArray(trackTypesResID);
                            // Track index, position, repeat and shuffle are copied so the expanded
                            // playlist resumes where the current one was.
                            expander.trackIndex = playlist.trackIndex;
                            expander.repeat = playlist.repeat;
                            expander.trackPosition = playlist.trackPosition;
                            expander.shuffle = playlist.shuffle;
                            expandedPlaylist = expander.addTracks(audioTrackFileNames, audioTrackTitles, audioTrackDescriptions, audioTrackTypes).build();
                        }
                    }
                }
                // The expander can be cancelled from onStartCommand during addTracks, so its flag
                // is checked even when build returned a playlist.
                if (expander != null && expander.isCancelled()) {
                    setStatus(LoadStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistID);
                    return;
                }
                if (expandedPlaylist != null) {
                    setStatus(LoadStatus.EXPANDED);
                    // The order is AudioService first, then the current playlist and broadcast,
                    // then the optional save. So PLAYLIST_SAVED or ERROR always follows
                    // PLAYLIST_EXPANDED.
                    AudioService.onPlaylistExpanded(expandedPlaylist);
                    if (expandedPlaylist != null) {
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(PLAYLIST_EXPANDED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        setCurrentPlaylist(expandedPlaylist);
                        broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                        broadcastManager.sendBroadcast(broadcastIntent);
                    }
                    if (saveAfterExpanding) {
                        savePlaylist(expandedPlaylist, fileOrDir);
                    }
                } else {
                    setStatus(LoadStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistID);
                }
            } else if (ACTION_SAVE.equals(action)) {
                setStatus(LoadStatus.SAVING);
                String targetFileName =
                        intent.getStringExtra(EXTRA_FILENAME);
                // Saves whatever playlist is current. If none was loaded, savePlaylist reports
                // ERROR_SAVING.
                savePlaylist(getCurrentPlaylist(), targetFileName);
            } else if (ACTION_CANCEL.equals(action)) {
                // Cancelling is handled in onStartCommand()
            }
        }
    }

    /**
     * Returns a playlist only when the file opened without cancellation or failure and is fresh
     * enough. Otherwise it returns null and sets a status explaining why, except that a cancelled
     * or failed open leaves LOADING for the caller to interpret.
     */
    private Playlist loadPlaylist(String fileOrDir, long maxAge) {
        Playlist playlist = null;
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                // The time is taken before open, so age is measured from the start of the request
                // rather than after a slow open.
                long now = System.currentTimeMillis();
                loader.open(this, fileOrDir);
                if (loader.isCancelled()) {
                    // Loading was cancelled
                } else if (loader.isFailed()) {
                    // Loading failed
                } else {
                    // Example: with maxAge at one day and a timestamp two days old, age exceeds
                    // maxAge and gives STALE. A timestamp in the future gives a negative age and
                    // also counts as stale. A maxAge of 0 skips both tests.
                    long age = now - loader.timestamp;
                    if (maxAge > 0 &&
                            (age < 0 || age > maxAge)) {
                        setStatus(LoadStatus.STALE);
                    } else {
                        playlist = loader.load(this);
                        setStatus(LoadStatus.FRESH);
                        AudioService.onPlaylistLoaded(playlist);
                    }
                }
            } catch (FileNotFoundException e) {
                // FileNotFoundException is a subclass of IOException, so this catch must come
                // first. A missing file is reported as NOT_FOUND rather than ERROR_LOADING.
                setStatus(LoadStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(LoadStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    /**
     * Wraps the playlist in a new loader held in the shared field; because status is SAVING,
     * onDestroy will not cancel it. Success broadcasts PLAYLIST_SAVED, and any failure broadcasts
     * ERROR with the target name.
     */
    private void savePlaylist(Playlist playlist, String targetFileName) {
        if (playlist == null || targetFileName == null || "".equals(targetFileName)) {
            // report error to client
            setStatus(LoadStatus.ERROR_SAVING);
            broadcastError(targetFileName, null);
        } else {
            // Set again here because the expand path calls this directly without having set
            // SAVING.
            setStatus(LoadStatus.SAVING);
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader != null) {
                try {
                    loader.save(this, targetFileName);
                    setStatus(LoadStatus.SAVED);
                    broadcastPlaylistSaved(targetFileName);
                } catch (IOException e) {
                    e.printStackTrace();
                    // report error to client
                    setStatus(LoadStatus.ERROR_SAVING);
                    broadcastError(targetFileName, null);
                }
            }
        }
    }

    /**
     * The field is updated first, then persisted with commit, which writes synchronously.
     * readStatus elsewhere therefore sees the new value as soon as this returns.
     */
    private void setStatus(LoadStatus newStatus) {
        status = newStatus;
        putStatus(STATUS_SP_KEY, newStatus);
    }

    private void broadcastPlaylistSaved(String fileName) {
        Intent intent = new Intent();
        intent.setAction(PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, fileName);
        broadcastManager.sendBroadcast(intent);
    }

    private void putStatus(String key, LoadStatus stat) {
        SharedPreferences sp= getSharedPreferences("com.dalnetor.lumba.Audioplayer_1588841423_734ccf046c.PlaylistManager", Context.MODE_PRIVATE);
        if (sp!= null) {
            SharedPreferences.Editor ed= sp.edit();
            if (ed != null) {
                ed.putString(key, stat.name());
                ed.commit();
            }
        }
    }

    /**
     * Each error broadcast carries the status set just before it, which is how receivers tell a
     * missing file, a cancellation and a failed save apart.
     */
    private void broadcastError(String fileName, String playlistID) {
        Intent intent = new Intent();
        intent.setAction(ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());
        if (fileName != null) {
            intent.putExtra(EXTRA_FILENAME, fileName);
        }
        if (playlistID != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistID);
        }
        broadcastManager.sendBroadcast(intent);
    }
}
