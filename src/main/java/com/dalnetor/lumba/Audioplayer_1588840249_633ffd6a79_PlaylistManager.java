/*
 * Runs playlist load, expand and save jobs on an IntentService worker thread and reports each
 * result through local broadcasts. Every step also writes a LoadStatus name to private
 * SharedPreferences, so other components can ask about progress through the static getStatus,
 * isLoading, isBusy and isExpanding helpers. onHandleIntent loads a file into the static
 * currentPlaylist, builds an expanded playlist from currentPlaylist plus four string-array
 * resources, or saves currentPlaylist. CANCEL is intercepted in onStartCommand on the main thread,
 * which sets the cancelled flag and cancels the active loader or expander. The worker checks those
 * after its long steps, which is why the shared fields are volatile.
 */
package com.dalnetor.lumba;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audioplayer_1588840249_633ffd6a79_PlaylistManager extends IntentService {
    /**
     * getActionPrefix matches the ACTION_ and BROADCAST_ strings, but not the EXTRA_ keys, which
     * use a shorter prefix.
     */
    public static final String
            EXTRA_FILENAME = "com.dalnetor.lumba.PlaylistManager.extra.FILENAME",
            EXTRA_SAVE_AFTER_EXPANDING = "com.dalnetor.lumba.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
            EXTRA_MAX_AGE_MILLISECS = "com.dalnetor.lumba.PlaylistManager.extra.MAX_AGE_MILLISECS",
            EXTRA_STATUS = "com.dalnetor.lumba.PlaylistManager.extra.STATUS",
            EXTRA_FILES_RES_ID = "com.dalnetor.lumba.PlaylistManager.extra.FILES_RES_ID",
            EXTRA_TITLES_RES_ID = "com.dalnetor.lumba.PlaylistManager.extra.TITLES_RES_ID",
            EXTRA_DESCRIPTIONS_RES_ID = "com.dalnetor.lumba.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
            EXTRA_TRACK_TYPES_RES_ID = "com.dalnetor.lumba.PlaylistManager.extra.TRACK_TYPES_RES_ID",
            EXTRA_PLAYLIST_ID = "com.dalnetor.lumba.PlaylistManager.extra.PLAYLIST_ID",
            ACTION_LOAD = "com.dalnetor.lumba.Audioplayer_1588840249_633ffd6a79.PlaylistManager.action.LOAD",
            ACTION_SAVE = "com.dalnetor.lumba.Audioplayer_1588840249_633ffd6a79.PlaylistManager.action.SAVE",
            ACTION_EXPAND = "com.dalnetor.lumba.Audioplayer_1588840249_633ffd6a79.PlaylistManager.action.EXPAND",
            ACTION_CANCEL = "com.dalnetor.lumba.Audioplayer_1588840249_633ffd6a79.PlaylistManager.action.CANCEL",
            BROADCAST_PLAYLIST_LOADED = "com.dalnetor.lumba.Audioplayer_1588840249_633ffd6a79.PlaylistManager.broadcast.PLAYLIST_LOADED",
            BROADCAST_PLAYLIST_NOT_LOADED = "com.dalnetor.lumba.Audioplayer_1588840249_633ffd6a79.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED",
            BROADCAST_PLAYLIST_SAVED = "com.dalnetor.lumba.Audioplayer_1588840249_633ffd6a79.PlaylistManager.broadcast.PLAYLIST_SAVED",
            BROADCAST_PLAYLIST_EXPANDED = "com.dalnetor.lumba.Audioplayer_1588840249_633ffd6a79.PlaylistManager.broadcast.PLAYLIST_EXPANDED",
            BROADCAST_ERROR = "com.dalnetor.lumba.Audioplayer_1588840249_633ffd6a79.PlaylistManager.broadcast.ERROR";
    /**
     * Name of the private preferences file and the key under which setStatus stores the LoadStatus
     * constant name.
     */
    private static final String
            PREFERENCES = "com.dalnetor.lumba.Audioplayer_1588840249_633ffd6a79.PlaylistManager",
            PREFERENCES_STATUS = "STATUS";
    /**
     * In-memory copy of the last status passed to setStatus. Error and not-loaded broadcasts read
     * it, and onDestroy reads it on the main thread.
     */
    private volatile LoadStatus status = LoadStatus.UNKNOWN;
    private volatile Playlist.PlaylistLoader playlistLoader;
    private volatile Playlist.PlaylistExpander playlistExpander;
    private android.support.v4.content.LocalBroadcastManager broadcastManager;
    /**
     * Static, so it outlives any one service instance. It is the input for EXPAND and SAVE and is
     * replaced by a successful LOAD, a successful EXPAND, or setCurrentPlaylist.
     */
    private static Playlist currentPlaylist;
    /**
     * Only ever set to true, in onStartCommand. Once set, later LOAD and EXPAND work in the same
     * instance ends as cancelled.
     */
    private volatile boolean cancelled;

    public Audioplayer_1588840249_633ffd6a79_PlaylistManager() {
        super("Audioplayer_1588840249_633ffd6a79_PlaylistManager");
    }

    /**
     * A max age of 0 turns off the staleness check in loadPlaylist. An intent without this extra
     * gets the 24-hour default in onHandleIntent.
     */
    static Intent buildLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context,
                Audioplayer_1588840249_633ffd6a79_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * Returns null when the loader is cancelled or failed, or when the file is stale, missing or
     * unreadable; the status records which case applied. If the loader ends cancelled or failed
     * without an exception, the status stays LOADING as set by the caller.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMilliSecs) {
        Playlist playlist = null;
        playlistLoader = new Playlist.PlaylistLoader();
        if (playlistLoader != null) {
            try {
                // now is taken before open, so time spent opening is not counted in the age. For
                // example, with a max age of 86,400,000 ms and a file saved 90,000,000 ms earlier,
                // age exceeds the max and the result is STALE with a null playlist.
                long now = System.currentTimeMillis();
                playlistLoader.open(this, filename);
                if (!playlistLoader.isCancelled() && !playlistLoader.isFailed()) {
                    long age = now - playlistLoader.timestamp;
                    // A positive maximum age rejects playlists saved too long ago or in the future
                    if (maxAgeMilliSecs > 0 && (age < 0 ||
                            age > maxAgeMilliSecs)) {
                        setStatus(LoadStatus.STALE);
                    } else {
                        playlist = playlistLoader.load(this);
                        setStatus(LoadStatus.FRESH);
                        // AudioService hears about the playlist before onHandleIntent sends the
                        // loaded broadcast.
                        AudioService.onPlaylistLoaded(playlist);
                    }
                }
            } catch (FileNotFoundException fnfe) {
                setStatus(LoadStatus.NOT_FOUND);
            } catch (IOException ie) {
                ie.printStackTrace();
                setStatus(LoadStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    /**
     * Returns UNKNOWN if no status was ever written. The stored string must be a LoadStatus
     * constant name for valueOf to accept it.
     */
    static LoadStatus getStatus(ContextWrapper context) {
        String statusString = null;
        LoadStatus status = LoadStatus.UNKNOWN;
        SharedPreferences preferences =
                context.getSharedPreferences(PREFERENCES, MODE_PRIVATE);
        if (preferences != null) {
            if (preferences.contains(PREFERENCES_STATUS)) {
                statusString = preferences.getString(PREFERENCES_STATUS,
                        LoadStatus.UNKNOWN.name());
                // A stored string that is not a constant name makes valueOf throw
                // IllegalArgumentException.
                status = LoadStatus.valueOf(statusString);
            }
        }
        return status;
    }

    public static String getActionPrefix() {
        return "com.dalnetor.lumba.Audioplayer_1588840249_633ffd6a79.PlaylistManager.";
    }

    /**
     * Replaces the shared playlist that later EXPAND and SAVE intents operate on.
     */
    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * A null playlist, or a null or empty filename, skips straight to ERROR_SAVING. A successful
     * save returns early after the saved broadcast, and an IOException falls through to the same
     * error path. The error broadcast carries ERROR_SAVING as its status.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(LoadStatus.SAVING);
            playlistLoader = new Playlist.PlaylistLoader(playlist);
            if (playlistLoader == null) {
                return;
            }
            try {
                playlistLoader.save(this, filename);
                setStatus(LoadStatus.SAVED);
                sendPlaylistSavedBroadcast(filename);
                return;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        setStatus(LoadStatus.ERROR_SAVING);
        sendErrorBroadcast(filename, null);
    }

    /**
     * Keeps the field and the stored preference in step, so static callers in other components see
     * the same value.
     */
    private void setStatus(LoadStatus status) {
        this.status = status;
        persistStatus(PREFERENCES_STATUS, status);
    }

    private void sendPlaylistSavedBroadcast(String filename) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(intent);
    }

    private void persistStatus(String key, LoadStatus status) {
        SharedPreferences preferences = getSharedPreferences(PREFERENCES, MODE_PRIVATE);
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString(key, status.name());
                // commit writes synchronously, so the new status is on disk before setStatus
                // returns.
                editor.commit();
            }
        }
    }

    /**
     * The status name is read when the broadcast is sent, so callers must call setStatus first.
     * Filename and playlist id are added only when non-null.
     */
    private void sendErrorBroadcast(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            intent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId!= null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(intent);
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * Like isLoading and isBusy, this reads the persisted status, which stays at its last value
     * even after the service has stopped.
     */
    static boolean isExpanding(ContextWrapper context) {
        return getStatus(context) == LoadStatus.EXPANDING;
    }

    /**
     * EXPANDING counts as loading here, while SAVING does not.
     */
    static boolean isLoading(ContextWrapper context) {
        LoadStatus status = getStatus(context);
        return (status == LoadStatus.LOADING ||
                status == LoadStatus.EXPANDING);
    }

    /**
     * LOADING does not count as busy; only SAVING and EXPANDING do.
     */
    static boolean isBusy(ContextWrapper context) {
        LoadStatus status = getStatus(context);
        return (status == LoadStatus.SAVING ||
                status == LoadStatus.EXPANDING);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Every broadcast method depends on this manager, so none of them can run before onCreate.
        broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // The loader is left alone while SAVING so a save in progress is not marked cancelled. The
        // expander is cancelled whatever the status.
        if (status != LoadStatus.SAVING) {
            if (playlistLoader != null && (playlistLoader.isPending() || playlistLoader.isRunning())) {
                playlistLoader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
            }
        }
        if (playlistExpander != null && (playlistExpander.isPending() ||
                playlistExpander.isRunning())) {
            playlistExpander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                setStatus(LoadStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // The 24-hour default is 86,400,000 ms and applies only when the extra is absent.
                final long maxAgeMilliSecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 24 * 60 * 60 * 1000);
                if (filename == null || "".equals(filename)) {
                    setStatus(LoadStatus.ERROR_LOADING);
                    sendErrorBroadcast(filename, null);
                } else {
                    Playlist playlist = loadPlaylist(filename, maxAgeMilliSecs);
                    // The result is treated as cancelled if the flag is set, the loader was
                    // cancelled, or a cancelled expander remains from an earlier EXPAND in this
                    // instance. A cancelled result gives CANCELLED_LOADING and an error broadcast.
                    if (!cancelled && (playlistLoader == null || !playlistLoader.isCancelled()) &&
                            (playlistExpander == null || !playlistExpander.isCancelled())) {
                        if (playlist != null) {
                            if (playlist != null) {
                                Intent broadcast = new Intent();
                                broadcast.setAction(BROADCAST_PLAYLIST_LOADED);
                                broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                                // currentPlaylist is assigned before the broadcast, so receivers
                                // calling getCurrentPlaylist see the new playlist.
                                currentPlaylist = playlist;
                                broadcast.putExtra(EXTRA_FILENAME, filename);
                                broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                                broadcastManager.sendBroadcast(broadcast);
                            }
                        } else {
                            // The status attached here is whatever loadPlaylist left, for example
                            // STALE, NOT_FOUND or ERROR_LOADING.
                            Intent broadcast = new Intent();
                            broadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            broadcast.putExtra(EXTRA_STATUS, status.name());
                            broadcast.putExtra(EXTRA_FILENAME, filename);
                            broadcastManager.sendBroadcast(broadcast);
                        }
                    } else {
                        setStatus(LoadStatus.CANCELLED_LOADING);
                        sendErrorBroadcast(filename, null);
                    }
                }
            } else if (ACTION_EXPAND.equals(action)) {
                String playlistId = null;
                setStatus(LoadStatus.EXPANDING);
                Playlist playlist = currentPlaylist;
                if (playlist != null) {
                    playlistId = playlist.id;
                    // The ids default to 0, which is not a valid resource id, so callers must
                    // supply all four for getStringArray to succeed.
                    int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descriptionsResId =
                            intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int trackTypesResId =
                            intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    final String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // Saving requires the flag and a non-empty filename. A null filename passes
                    // this test but is then rejected by savePlaylist as ERROR_SAVING.
                    final boolean saveAfterExpanding =
                            !"".equals(filename) &&
                                    intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                    Playlist expandedPlaylist = null;
                    // A cancel that arrived before expansion started ends the job here with no
                    // expander created.
                    if (cancelled) {
                        setStatus(LoadStatus.CANCELLED_EXPANDING);
                        sendErrorBroadcast(null, playlist.id);
                        return;
                    } else if (playlist != null) {
                        Resources res = getResources();
                        if (res != null) {
                            // The new expander takes the old playlist's id and name, then copies
                            // its author, version, description and creation metadata. The four
                            // arrays are passed to addTracks in the order they were read.
                            playlistExpander =
                                    new Playlist.PlaylistExpander(playlist.id, playlist.name);
                            if (playlistExpander != null) {
                                String[] files = res.getStringArray(filesResId);
                                String[] titles = res.getStringArray(titlesResId);
                                String[] descriptions = res.getStringArray(descriptionsResId);
                                String[] trackTypes = res.getStringArray(trackTypesResId);
                                playlistExpander.author = playlist.author;
                                playlistExpander.version = playlist.version;
                                playlistExpander.description = playlist.description;
                                playlistExpander.created = playlist.created;
                                expandedPlaylist =
                                        playlistExpander.addTracks(files, titles, descriptions, trackTypes).build();
                            }
                        }
                    }
                    // This check comes before the result check because the main thread can cancel
                    // the expander while addTracks runs.
                    if (playlistExpander != null && playlistExpander.isCancelled()) {
                        setStatus(LoadStatus.CANCELLED_EXPANDING);
                        sendErrorBroadcast(null, playlistId);
                    } else if (expandedPlaylist != null) {
                        setStatus(LoadStatus.EXPANDED);
                        // AudioService receives the expanded playlist before currentPlaylist is
                        // replaced.
                        AudioService.onPlaylistExpanded(expandedPlaylist);
                        if (expandedPlaylist != null) {
                            Intent broadcast = new Intent();
                            broadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            // currentPlaylist is swapped before the broadcast, so receivers read
                            // the expanded playlist.
                            currentPlaylist = expandedPlaylist;
                            broadcast.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                            broadcastManager.sendBroadcast(broadcast);
                        }
                        // Saving runs after the expanded broadcast. The status then moves through
                        // SAVING to SAVED or ERROR_SAVING.
                        if (saveAfterExpanding) {
                            savePlaylist(expandedPlaylist, filename);
                        }
                    } else {
                        setStatus(LoadStatus.ERROR_EXPANDING);
                        sendErrorBroadcast(null, playlistId);
                    }
                } else {
                    // With no current playlist there is nothing to expand, so the error broadcast
                    // carries a null playlist id.
                    setStatus(LoadStatus.ERROR_EXPANDING);
                    sendErrorBroadcast(null, playlistId);
                }
            } else if (ACTION_SAVE.equals(action)) {
                // savePlaylist sets SAVING again itself. A null currentPlaylist ends in
                // ERROR_SAVING.
                setStatus(LoadStatus.SAVING);
                savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
            } else if (ACTION_CANCEL.equals(action)) {
                // Do nothing.
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Cancellation is handled here, before the intent is queued for the worker thread
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            cancelled = true;
            if (playlistLoader != null) {
                // The loader's state is set directly, which makes its isCancelled report true to
                // the worker's checks in loadPlaylist and onHandleIntent.
                playlistLoader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
            }
            if (playlistExpander != null) {
                playlistExpander.cancel();
            }
            stopSelf();
        }
        // The CANCEL intent is still handed to super, and onHandleIntent ignores it if it is
        // delivered.
        return super.onStartCommand(intent, flags, startId);
    }
}
