/*
 * Runs playlist load, expand and save requests one at a time on an IntentService worker thread.
 * Each step's LoadStatus is recorded both in a field and in private shared preferences, and
 * outcomes are announced through LocalBroadcastManager. A load reads a file through
 * Playlist.PlaylistLoader, may reject it as stale, and stores the result in a static current
 * playlist. An expand builds a new playlist from that current one plus four string-array resources
 * and may then save it, while a save writes the current playlist to a named file. Cancel requests
 * are seen in onStartCommand on the main thread, so they can flag a loader or expander while a
 * request is still running.
 */
package com.dalnetor.lumba;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Loads, expands and saves playlists on a worker thread and reports the
 * results as local broadcasts.
 */
public class Audioplayer_1588837093_3afd6ae740_PlaylistManager extends IntentService {
	private static final String PREFIX = "com.dalnetor.lumba.Audioplayer_1588837093_3afd6ae740.PlaylistManager.";
	/**
	 * Extras use a different, shorter prefix than actions and broadcasts, so receivers must use
	 * these constants rather than building extra keys from getPrefix().
	 */
	private static final String EXTRA_PREFIX = "com.dalnetor.lumba.PlaylistManager.";
	private static final String SHARED_PREFERENCES_NAME = "com.dalnetor.lumba.Audioplayer_1588837093_3afd6ae740.PlaylistManager";
	private static final String ACTION_CANCEL = PREFIX + "action.CANCEL";
	private static final String ACTION_LOAD = PREFIX + "action.LOAD";
	private static final String ACTION_EXPAND = PREFIX + "action.EXPAND";
	private static final String ACTION_SAVE = PREFIX + "action.SAVE";
	public static final String BROADCAST_PLAYLIST_LOADED = PREFIX + "broadcast.PLAYLIST_LOADED";
	public static final String BROADCAST_PLAYLIST_SAVED = PREFIX	+ "broadcast.PLAYLIST_SAVED";
	public static final String BROADCAST_PLAYLIST_NOT_LOADED = PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
	public static final String BROADCAST_PLAYLIST_EXPANDED = PREFIX + "broadcast.PLAYLIST_EXPANDED";
	public static final String BROADCAST_ERROR = PREFIX + "broadcast.ERROR";
	/**
	 * One day in milliseconds (24 × 60 × 60 × 1000), used as the max age when a load intent
	 * carries no max-age extra.
	 */
	public static final long PLAYLIST_DEFAULT_MAX_AGE_MSECS = 86400000L;
	public static final String EXTRA_STATUS = EXTRA_PREFIX + "extra.STATUS";
	private static final String EXTRA_FILENAME = EXTRA_PREFIX	+ "extra.FILENAME";
	private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";
	public static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "extra.PLAYLIST_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX	+ "extra.SAVE_AFTER_EXPANDING";
	/**
	 * Static so the playlist outlives a single intent. Expand and save read it, and a successful
	 * load or expand replaces it.
	 */
	private static Playlist currentPlaylist;
	private LocalBroadcastManager broadcastManager;
	/**
	 * Mirrors the last status written to preferences. It is volatile because onDestroy reads it on
	 * the main thread while onHandleIntent writes it on the worker.
	 */
	private volatile LoadStatus status = LoadStatus.UNKNOWN;
	/**
	 * Set only by a cancel request in onStartCommand, and checked by the load and expand branches.
	 */
	private volatile boolean cancelled;
	private volatile Playlist.PlaylistLoader playlistLoader;
	private volatile Playlist.PlaylistExpander playlistExpander;

	public Audioplayer_1588837093_3afd6ae740_PlaylistManager() {
		super("Audioplayer_1588837093_3afd6ae740_PlaylistManager");
	}

	/**
	 * A max age of 0 turns off the staleness check in loadPlaylist, so a playlist requested this
	 * way loads however old its file is.
	 */
	static Intent createLoadIntent(Context context, String fileName) {
		Intent intent = new Intent(ACTION_LOAD, null, context, Audioplayer_1588837093_3afd6ae740_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, fileName);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}

	/**
	 * Returns null unless the file opened without being cancelled or failing and passed the age
	 * check. Example: with maxAgeMsecs 86400000, a file stamped 90000000 ms ago gives STALE, and a
	 * future timestamp (negative age) is stale too. On success, status becomes FRESH and
	 * AudioService is told before the caller broadcasts.
	 */
	private Playlist loadPlaylist(String fileName, long maxAgeMsecs) {
		Playlist playlist = null;
		LoadStatus newStatus = null;
		// Kept in the field rather than a local so onStartCommand and onDestroy can mark it
		// cancelled while open is in progress.
		playlistLoader = new Playlist.PlaylistLoader();
		if (playlistLoader != null) {
			try {
				// The time is taken before open, so age is measured from when the request began,
				// not from when reading finished.
				long now = System.currentTimeMillis();
				playlistLoader.open(this, fileName);
				if (!playlistLoader.isCancelled() && !playlistLoader.isFailed()) {
					long age = now - playlistLoader.timestamp;
					if (maxAgeMsecs > 0L
							&& (age < 0L || age > maxAgeMsecs)) {
						// too old
						newStatus = LoadStatus.STALE;
					} else {
						// good to go
						playlist = playlistLoader.load(this);
						setStatus(LoadStatus.FRESH);
						AudioService.onPlaylistLoaded(playlist);
					}
				}
			} catch (FileNotFoundException e) {
				// Caught before its superclass IOException, so a missing file is reported as
				// NOT_FOUND instead of ERROR_LOADING.
				newStatus = LoadStatus.NOT_FOUND;
			} catch (IOException e) {
				e.printStackTrace();
				newStatus = LoadStatus.ERROR_LOADING;
			}
			// newStatus stays null on success, or when open ended cancelled or failed. In those
			// cases the status set earlier (FRESH or LOADING) is kept.
			if (newStatus != null) {
				setStatus(newStatus);
			}
		}
		return playlist;
	}

	/**
	 * Gives UNKNOWN if no status was ever written. valueOf throws if the stored name is not a
	 * LoadStatus constant.
	 */
	static LoadStatus getStatus(ContextWrapper ctx) {
		LoadStatus status = LoadStatus.UNKNOWN;
		SharedPreferences prefs = ctx.getSharedPreferences(
				SHARED_PREFERENCES_NAME, Context.MODE_PRIVATE);
		if (prefs != null) {
			if (prefs.contains("STATUS")) {
				String statusName = prefs.getString("STATUS",
						LoadStatus.UNKNOWN.name());
				status = LoadStatus.valueOf(statusName);
			}
		}
		return status;
	}

	public static String getPrefix() {
		return PREFIX;
	}

	static void setCurrentPlaylist(Playlist cp) {
		currentPlaylist = cp;
	}

	private void savePlaylist(Playlist playlist, String fileName) {
		// A null playlist or a null or empty file name skips straight to ERROR_SAVING and an error
		// broadcast.
		if (playlist != null && fileName != null && !"".equals(fileName)) {
			setStatus(LoadStatus.SAVING);
			playlistLoader = new Playlist.PlaylistLoader(playlist);
			if (playlistLoader != null) {
				try {
					playlistLoader.save(this, fileName);
					setStatus(LoadStatus.SAVED);
					broadcastPlaylistSaved(fileName);
					// Returning here skips the error path below, which an IOException from save
					// falls through to.
					return;
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		setStatus(LoadStatus.ERROR_SAVING);
		broadcastError(fileName, null);
	}

	private void setStatus(LoadStatus newStatus) {
		status = newStatus;
		// Persisting the status lets getStatus and the isXxx helpers report progress to components
		// that hold no reference to this service.
		putStatus("STATUS", newStatus);
	}

	private void broadcastPlaylistSaved(String fileName) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_PLAYLIST_SAVED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FILENAME, fileName);
		broadcastManager.sendBroadcast(intent);
	}

	private void putStatus(String key, LoadStatus value) {
		SharedPreferences prefs = getSharedPreferences(SHARED_PREFERENCES_NAME,
				Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(key, value.name());
				// commit writes synchronously, so the status is stored before any broadcast that
				// follows it reaches receivers that call getStatus.
				editor.commit();
			}
		}
	}

	/**
	 * The broadcast carries the current status name, so callers set the status first to say why it
	 * failed.
	 */
	private void broadcastError(String fileName,
			String playlistId) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_STATUS, status.name());
		if (fileName != null)
			intent.putExtra(EXTRA_FILENAME, fileName);
		if (playlistId != null)
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		broadcastManager.sendBroadcast(intent);
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	static boolean isExpanding(ContextWrapper ctx) {
		return getStatus(ctx) == LoadStatus.EXPANDING;
	}

	static boolean isLoadingOrExpanding(ContextWrapper ctx) {
		LoadStatus pls = getStatus(ctx);
		return pls == LoadStatus.LOADING
				|| pls == LoadStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(ContextWrapper ctx) {
		LoadStatus pls = getStatus(ctx);
		return pls == LoadStatus.SAVING
				|| pls == LoadStatus.EXPANDING;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// A save that is under way is left to finish, and only loads and expansions are
		// interrupted when the service is destroyed.
		if (status != LoadStatus.SAVING) {
			// load is cancelable
			if (playlistLoader != null) {
				if (playlistLoader.isPending() || playlistLoader.isRunning()) {
					playlistLoader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
				}
			}
		}
		if (playlistExpander != null) {
			// expansion is always cancelable
			if (playlistExpander.isPending() || playlistExpander.isRunning()) {
				playlistExpander.cancel();
			}
		}
		super.onDestroy();
	}

	/**
	 * This method is invoked on the worker thread with a request to process.
	 * Only one Intent is processed at a time, but the processing happens on a
	 * worker thread that runs independently from other application logic. So,
	 * if this code takes a long time, it will hold up other requests to the
	 * same IntentService, but it will not hold up anything else.
	 * 
	 * @param intent
	 *            The value passed to
	 *            {@link android.content.Context#startService(Intent)}.
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				setStatus(LoadStatus.LOADING);
				final String fileName = intent.getStringExtra(EXTRA_FILENAME);
				long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
						PLAYLIST_DEFAULT_MAX_AGE_MSECS);
				if (fileName != null && !"".equals(fileName)) {
					Playlist loadedPlaylist = loadPlaylist(fileName,
							maxAge);
					// A cancel from any source wins even when a playlist was loaded. That playlist
					// is then dropped and currentPlaylist is left unchanged.
					if (cancelled
							|| (playlistLoader != null && playlistLoader
									.isCancelled())
							|| (playlistExpander != null && playlistExpander
									.isCancelled())) {
						setStatus(LoadStatus.CANCELLED_LOADING);
						broadcastError(fileName, null);
						return;
					} else if (loadedPlaylist != null) {
						if (loadedPlaylist != null) {
							Intent responseIntent = new Intent();
							responseIntent.setAction(BROADCAST_PLAYLIST_LOADED);
							responseIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// currentPlaylist is assigned before sending, so receivers calling
							// getCurrentPlaylist already see the new playlist.
							currentPlaylist = loadedPlaylist;
							responseIntent.putExtra(EXTRA_FILENAME, fileName);
							responseIntent.putExtra(
									EXTRA_PLAYLIST_ID,
									loadedPlaylist.id);
							broadcastManager.sendBroadcast(responseIntent);
						}
						return;
					} else {
						// Carries whatever loadPlaylist left in status: STALE, NOT_FOUND or
						// ERROR_LOADING, or still LOADING when the loader failed without throwing.
						Intent errorIntent = new Intent();
						errorIntent
								.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
						errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
						errorIntent.putExtra(EXTRA_STATUS, status.name());
						errorIntent.putExtra(EXTRA_FILENAME, fileName);
						broadcastManager.sendBroadcast(errorIntent);
						return;
					}
				} else {
					setStatus(LoadStatus.ERROR_LOADING);
					broadcastError(fileName, null);
					return;
				}
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(LoadStatus.EXPANDING);
				Playlist playlist = currentPlaylist;
				if (playlist != null) {
					Playlist expandedPlaylist = null;
					String sourcePlaylistId = playlist.id;
					// Each id names a string-array resource, and the four arrays are passed
					// together to addTracks.
					int fileNamesId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					int titlesId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					int descriptionsId = intent.getIntExtra(
							EXTRA_DESCRIPTIONS_RES_ID, 0);
					int trackTypesId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID,
							0);
					String fileName = intent.getStringExtra(EXTRA_FILENAME);
					// Saving needs the flag and a name other than the empty string. A missing name
					// passes this test, and savePlaylist then reports ERROR_SAVING.
					boolean save = !"".equals(fileName)
							&& intent.getBooleanExtra(
									EXTRA_SAVE_AFTER_EXPANDING, false);
					if (cancelled) {
						setStatus(LoadStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlist.id);
						return;
					} else {
						Resources res = getResources();
						if (res != null) {
							playlistExpander = new Playlist.PlaylistExpander(
									playlist.id,
									playlist.name);
							if (playlistExpander != null) {
								String[] tracks = res
										.getStringArray(fileNamesId);
								String[] titles = res
										.getStringArray(titlesId);
								String[] descriptions = res
										.getStringArray(descriptionsId);
								String[] trackTypes = res
										.getStringArray(trackTypesId);
								// Only the tracks come from resources, and the remaining metadata
								// is copied from the source playlist.
								playlistExpander.description = playlist.description;
								playlistExpander.image = playlist.image;
								playlistExpander.author = playlist.author;
								playlistExpander.category = playlist.category;
								expandedPlaylist = playlistExpander.addTracks(tracks, titles,
										descriptions, trackTypes).build();
							}
						}
					}
					// Checked after building, so a cancel that arrives from onStartCommand during
					// expansion discards the result.
					if (playlistExpander != null && playlistExpander.isCancelled()) {
						setStatus(LoadStatus.CANCELLED_EXPANDING);
						broadcastError(null, sourcePlaylistId);
						return;
					} else if (expandedPlaylist != null) {
						setStatus(LoadStatus.EXPANDED);
						// AudioService is told before currentPlaylist is replaced and the EXPANDED
						// broadcast goes out.
						AudioService.onPlaylistExpanded(expandedPlaylist);
						if (expandedPlaylist != null) {
							Intent responseIntent = new Intent();
							responseIntent
									.setAction(BROADCAST_PLAYLIST_EXPANDED);
							responseIntent.addCategory(Intent.CATEGORY_DEFAULT);
							currentPlaylist = expandedPlaylist;
							responseIntent.putExtra(EXTRA_PLAYLIST_ID,
									expandedPlaylist.id);
							broadcastManager.sendBroadcast(responseIntent);
						}
						// The save runs only after the EXPANDED broadcast, so its SAVED or error
						// broadcast follows as a separate message.
						if (save) {
							savePlaylist(expandedPlaylist, fileName);
						}
					} else {
						setStatus(LoadStatus.ERROR_EXPANDING);
						broadcastError(null, sourcePlaylistId);
					}
					return;
				} else {
					setStatus(LoadStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				}
			} else if (ACTION_SAVE.equals(action)) {
				String fileName = intent.getStringExtra(EXTRA_FILENAME);
				// savePlaylist sets SAVING again itself once its arguments pass its checks;
				// otherwise it moves on to ERROR_SAVING.
				setStatus(LoadStatus.SAVING);
				savePlaylist(currentPlaylist, fileName);
				return;
			} else if (ACTION_CANCEL.equals(action)) {
				// The cancellation work was already done in onStartCommand when this intent
				// arrived, so nothing is left to do here.
				return;
			}
		}
	}

	/**
	 * called by startService()
	 * 
	 * @see android.app.Service#onStartCommand(android.content.Intent, int, int)
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			String action = intent.getAction();
			// onStartCommand runs on the main thread rather than from the worker queue, so it
			// reaches a loader or expander while onHandleIntent is still busy with it.
			if (ACTION_CANCEL.equals(action)) {
				cancelled = true;
				if (playlistLoader != null) {
					playlistLoader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
				}
				if (playlistExpander != null) {
					playlistExpander.cancel();
				}
				// stopSelf without a start id stops the service outright, and onDestroy then
				// applies the same cancellation to anything still pending or running.
				stopSelf();
			}
		}
		// The superclass queues every intent, cancel included, for onHandleIntent.
		return super.onStartCommand(intent, flags, startId);
	}
}
