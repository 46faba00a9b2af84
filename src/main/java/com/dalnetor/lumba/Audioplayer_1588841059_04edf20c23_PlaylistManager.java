/*
 * An IntentService that loads, expands and saves a playlist on its worker thread, reporting each
 * outcome through local broadcasts and recording progress as a LoadStatus in private
 * SharedPreferences, so the static status helpers can read it from other components.
 * onHandleIntent dispatches on the intent action. Load reads a file through a PlaylistLoader and
 * checks its age; expand builds a new playlist from string-array resources, carrying over the
 * current playlist's metadata; save writes the current playlist. The static currentPlaylist is
 * shared state: a successful load or expand replaces it, and expand and save read it, so expand
 * needs a prior load or setCurrentPlaylist. Cancel requests act in onStartCommand through volatile
 * fields that the worker thread checks.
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

public class Audioplayer_1588841059_04edf20c23_PlaylistManager extends IntentService {
	private static final String ACTION_LOAD = "com.dalnetor.lumba.Audioplayer_1588841059_04edf20c23.PlaylistManager.action.LOAD";
	private static final String ACTION_EXPAND = "com.dalnetor.lumba.Audioplayer_1588841059_04edf20c23.PlaylistManager.action.EXPAND";
	private static final String ACTION_SAVE = "com.dalnetor.lumba.Audioplayer_1588841059_04edf20c23.PlaylistManager.action.SAVE";
	private static final String ACTION_CANCEL = "com.dalnetor.lumba.Audioplayer_1588841059_04edf20c23.PlaylistManager.action.CANCEL";
	private static final String PREFIX = "com.dalnetor.lumba.Audioplayer_1588841059_04edf20c23.PlaylistManager";
	
	private static final String EXTRA_FILENAME = "com.dalnetor.lumba.PlaylistManager.extra.FILENAME";
	private static final String EXTRA_MAX_AGE_MILLISECS = "com.dalnetor.lumba.PlaylistManager.extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_FILES_RES_ID = "com.dalnetor.lumba.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = "com.dalnetor.lumba.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.dalnetor.lumba.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = "com.dalnetor.lumba.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.dalnetor.lumba.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	private static final String EXTRA_STATUS = "com.dalnetor.lumba.PlaylistManager.extra.STATUS";
	private static final String EXTRA_PLAYLIST_ID = "com.dalnetor.lumba.PlaylistManager.extra.PLAYLIST_ID";

	private static final String BROADCAST_PLAYLIST_LOADED = PREFIX+".broadcast.PLAYLIST_LOADED";
	private static final String BROADCAST_PLAYLIST_NOT_LOADED = PREFIX+".broadcast.PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_PLAYLIST_EXPANDED = PREFIX+".broadcast.PLAYLIST_EXPANDED";
	private static final String BROADCAST_PLAYLIST_SAVED = PREFIX+".broadcast.PLAYLIST_SAVED";
	private static final String BROADCAST_ERROR = PREFIX+".broadcast.ERROR";
	
	/**
	 * 1000 * 60 * 60 * 24 = 86,400,000 ms, which still fits in an int; it is used only when a load
	 * intent lacks the max-age extra.
	 */
	private static final long DEFAULT_MAX_AGE_MILLISECS = 1000 * 60 * 60 * 24; // 24 hours
	
	/**
	 * Set by onStartCommand on the main thread and read by the worker, hence volatile; nothing in
	 * this class clears it, so it stays set for the rest of this service instance's life.
	 */
	private volatile boolean cancelled;
	/**
	 * Holds the loader of the most recent load or save; onStartCommand and onDestroy change its
	 * state from the main thread.
	 */
	private volatile Playlist.PlaylistLoader playlistFile;
	private volatile Playlist.PlaylistExpander playlistExpander;
	private volatile LoadStatus status = LoadStatus.UNKNOWN;
	
	/**
	 * Static, so the playlist outlives any one service instance and getCurrentPlaylist can read it
	 * while the service is stopped.
	 */
	private static Playlist currentPlaylist;
	private LocalBroadcastManager broadcaster;

	public Audioplayer_1588841059_04edf20c23_PlaylistManager() {
		super("Audioplayer_1588841059_04edf20c23_PlaylistManager");
	}

	/**
	 * Returns UNKNOWN when no status has been stored yet. Only putStatus writes this key, and it
	 * stores enum names, so valueOf can parse the stored value back.
	 */
	static LoadStatus getStatus(ContextWrapper contextWrapper) {
		LoadStatus returnStatus = LoadStatus.UNKNOWN;
		SharedPreferences sharedPreferences = contextWrapper.getSharedPreferences(PREFIX, Context.MODE_PRIVATE);

		if (sharedPreferences != null) {
			if (sharedPreferences.contains("STATUS")) {
				returnStatus = LoadStatus.valueOf(sharedPreferences.getString("STATUS", LoadStatus.UNKNOWN.name()));
			}
		}

		return returnStatus;
	}

	static boolean isExpanding(ContextWrapper contextWrapper) {
		return getStatus(contextWrapper) == LoadStatus.EXPANDING;
	}

	static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
		final LoadStatus status = getStatus(contextWrapper);

		return status == LoadStatus.LOADING || status == LoadStatus.EXPANDING;
	}
	
	static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
		final LoadStatus status = getStatus(contextWrapper);

		return status == LoadStatus.SAVING || status == LoadStatus.EXPANDING;
	}
	
	/**
	 * The ACTION_* and BROADCAST_* strings begin with this string.
	 */
	public static String getActionPrefix() {
		return PREFIX + ".";
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(ACTION_LOAD, null, context, Audioplayer_1588841059_04edf20c23_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		// A maximum age of 0 accepts the stored playlist regardless of its age
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);

		return intent;
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
		broadcaster = LocalBroadcastManager.getInstance(this);
	}
	
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();

			if (ACTION_LOAD.equals(action)) {
				setStatus(LoadStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// The 24-hour default applies only when the extra is absent; createLoadIntent
				// always sets it to 0.
				final long maxAgeMilliSecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE_MILLISECS);
				
				if (filename == null || "".equals(filename)) {
					setStatus(LoadStatus.ERROR_LOADING);
					broadcastError(filename, null);
				} else {
					Playlist playlist = loadPlaylist(filename, maxAgeMilliSecs);
	
					// Cancellation may come from the service-wide flag, the loader or a previous
					// expander, and any of them turns the result into CANCELLED_LOADING even if a
					// playlist was read.
					if (!cancelled && (playlistFile == null || !playlistFile.isCancelled()) && (playlistExpander == null || !playlistExpander.isCancelled())) {
						// A null playlist carries its reason in status: STALE, NOT_FOUND or
						// ERROR_LOADING. If open reported cancelled or failed without throwing,
						// status is still LOADING here.
						if (playlist == null) {
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							broadcastIntent.putExtra(EXTRA_STATUS, status.name());
							broadcastIntent.putExtra(EXTRA_FILENAME, filename);
							broadcaster.sendBroadcast(broadcastIntent);
						} else {
							if (playlist != null) {
								Intent broadcastIntent = new Intent();
								broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
								broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
								// currentPlaylist is replaced before the broadcast is sent, so a
								// receiver calling getCurrentPlaylist sees the new playlist.
								currentPlaylist = playlist;
								broadcastIntent.putExtra(EXTRA_FILENAME, filename);
								broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
								broadcaster.sendBroadcast(broadcastIntent);
							}
						}
					} else {
						setStatus(LoadStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}
				}
		    } else if (ACTION_EXPAND.equals(action)) {
		    	setStatus(LoadStatus.EXPANDING);
		    	final Playlist sourcePlaylist = currentPlaylist;
		    	String cancellableId = null;
		    	Playlist expandedPlaylist = null;
		    	
		    	if (sourcePlaylist != null) {
		    		cancellableId = sourcePlaylist.id;
				    // The four resource ids default to 0 when absent; the caller has to supply
				    // real string-array ids, because getStringArray throws
				    // Resources.NotFoundException for an unknown id.
				    final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
				    final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
				    final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
				    final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
				    final String filename = intent.getStringExtra(EXTRA_FILENAME);
				    // A null filename passes this test, so with the save flag set savePlaylist
				    // rejects it later and the result is ERROR_SAVING.
				    final boolean save = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
				    
				    // Checked before any resources are read, so a cancel that arrived earlier
				    // skips the build entirely.
				    if (cancelled) {
						setStatus(LoadStatus.CANCELLED_EXPANDING);
						broadcastError(null, sourcePlaylist.id);
						return;
				    } else {
				    	if (sourcePlaylist != null) {
		    				Resources resources = this.getResources();
		    				
		    				if (resources != null) {
								playlistExpander = new Playlist.PlaylistExpander(sourcePlaylist.id, sourcePlaylist.name);
			    			
								if (playlistExpander != null) {
									final String[] files = resources.getStringArray(filesResId);
									final String[] titles = resources.getStringArray(titlesResId);
									final String[] descriptions = resources.getStringArray(descriptionsResId);
									final String[] trackTypes = resources.getStringArray(trackTypesResId);
				    			    
									playlistExpander.description = sourcePlaylist.description;
									playlistExpander.author = sourcePlaylist.author;
									playlistExpander.image = sourcePlaylist.image;
									playlistExpander.category = sourcePlaylist.category;
									// The four arrays are passed in the same order as their
									// resource ids, so each track's file, title, description and
									// type come from matching positions.
									expandedPlaylist = playlistExpander.addTracks(files, titles, descriptions, trackTypes).build();
								}
		    				}
				    	}
				    }
				    
				    // The expander may have been cancelled from the main thread while addTracks or
				    // build ran; that outcome takes precedence over any result that was built.
				    if (playlistExpander != null && playlistExpander.isCancelled()) {
						setStatus(LoadStatus.CANCELLED_EXPANDING);
						broadcastError(null, cancellableId);
				    } else {
				    	if (expandedPlaylist != null) {
				    		setStatus(LoadStatus.EXPANDED);
				    		// AudioService is told about the expanded playlist before
				    		// currentPlaylist changes and before listeners get the broadcast.
				    		AudioService.onPlaylistExpanded(expandedPlaylist);

				    		if (expandedPlaylist != null) {
								Intent broadcastIntent = new Intent();
								broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
								broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
								currentPlaylist = expandedPlaylist;
								broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
								broadcaster.sendBroadcast(broadcastIntent);
				    		}
				    		
				    		if (save) {
				    			savePlaylist(expandedPlaylist, filename);
				    		}
				    	} else {
				    		setStatus(LoadStatus.ERROR_EXPANDING);
				    		broadcastError(null, cancellableId);
				    	}
				    }
			    } else {
			    	// There was no current playlist to expand, so the error broadcast carries
			    	// neither a filename nor a playlist id.
			    	setStatus(LoadStatus.ERROR_EXPANDING);
			    	broadcastError(null, null);
			    }
		    } else if (ACTION_SAVE.equals(action)) {
		    	setStatus(LoadStatus.SAVING);
			    final String filename = intent.getStringExtra(EXTRA_FILENAME);
		    	// Saves whatever playlist is current when the intent is handled; a null playlist
		    	// or an empty filename ends in ERROR_SAVING.
		    	savePlaylist(currentPlaylist, filename);
		    } else if (ACTION_CANCEL.equals(action)) {
		    	// Cancel commands are handled in onStartCommand() as soon as they arrive
			}
		}
	}

	@Override
	public void onDestroy() {
		// While a save is in progress the loader's state is left untouched, so shutting down does
		// not mark that save's loader as cancelled; a pending or running expander is cancelled in
		// every case.
		if (status != LoadStatus.SAVING) {
			if (playlistFile != null) {
				if (playlistFile.isPending() || playlistFile.isRunning()) {
					playlistFile.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
				}
			}
		}

		if (playlistExpander != null) {
			if (playlistExpander.isPending() || playlistExpander.isRunning()) {
				playlistExpander.cancel();
			}
		}

		super.onDestroy();
	}
	
	@Override 
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
		    final String action = intent.getAction();
		    
		    if (ACTION_CANCEL.equals(action)) {
				cancelled = true;
				
				if (playlistFile != null) {
					playlistFile.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
				}

				if (playlistExpander != null) {
					playlistExpander.cancel();
				}
				
				stopSelf();
		    }
		}
		
		return super.onStartCommand(intent, flags, startId);
	}

	/**
	 * Replaces playlistFile with a fresh loader, so onStartCommand and onDestroy always act on the
	 * current operation. Taking now before open measures age from the time of the request rather
	 * than from when the file finished opening.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillisec) {
		Playlist playlist = null;
		playlistFile = new Playlist.PlaylistLoader();
		
		if (playlistFile != null) {
			try {
				long now = System.currentTimeMillis();
		
				playlistFile.open(this, filename);
				
				if (playlistFile.isCancelled() || playlistFile.isFailed()) {
					// Loading was cancelled or aborted
					playlist = null;
				} else {
					long age = now - playlistFile.timestamp;
					
					// A max age of 0 or less accepts any age. For example, with 86,400,000 ms and
					// a timestamp 90,000,000 ms before now, the age exceeds the limit and the
					// result is STALE. A timestamp later than now gives a negative age, which is
					// also treated as stale.
					if (maxAgeMillisec <= 0 || (age >= 0 && age <= maxAgeMillisec)) {
						playlist = playlistFile.load(this);
						setStatus(LoadStatus.FRESH);
						AudioService.onPlaylistLoaded(playlist);
					} else {
						setStatus(LoadStatus.STALE);
						playlist = null;
					}
				}
			} catch (FileNotFoundException e) {
				playlist = null;
				setStatus(LoadStatus.NOT_FOUND);
			} catch (IOException e) {
				playlist = null;
				e.printStackTrace();
				setStatus(LoadStatus.ERROR_LOADING);
			}
		}

		return playlist;
	}

	/**
	 * Rejects a null playlist or a null or empty filename before touching storage. Every failure
	 * path, whether rejected input or an IOException, ends in ERROR_SAVING plus an error
	 * broadcast.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		boolean abort = false;
		if (playlist == null || filename == null || "".equals(filename)) {
			abort=true;
		}
		else {
			abort=false;
		}
		if (!abort) {
			setStatus(LoadStatus.SAVING);
			// Replaces playlistFile, so a later cancel or onDestroy sees the saving loader instead
			// of an earlier load's loader.
			playlistFile = new Playlist.PlaylistLoader(playlist);
			if (playlistFile == null) return;
			
			try {
				playlistFile.save(this, filename);
				setStatus(LoadStatus.SAVED);
				broadcastPlaylistSaved(filename);
			} catch (IOException e) {
				e.printStackTrace();
				abort=true;
			}
		}
		if (abort) {
			setStatus(LoadStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}

	/**
	 * commit writes synchronously, so a getStatus call made right after setStatus returns from
	 * another component already sees the new value.
	 */
	private void putStatus(String key, LoadStatus value) {
		SharedPreferences sharedPreferences = getSharedPreferences(PREFIX, Context.MODE_PRIVATE);

		if (sharedPreferences != null) {
			final SharedPreferences.Editor editor = sharedPreferences.edit();

			if (editor != null) {
				editor.putString(key, value.name());
				editor.commit();
			}
		}
	}
	
	/**
	 * Keeps the in-memory field, used by broadcasts and onDestroy, and the persisted value, used
	 * by the static helpers, in step.
	 */
	private void setStatus(LoadStatus status) {
		this.status = status;
		putStatus("STATUS", status);
	}
	
	/**
	 * The broadcast carries whatever status was set last, so callers must call setStatus before
	 * this method for receivers to get the right reason.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(BROADCAST_ERROR);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(EXTRA_STATUS, status.name());
		
		if (filename != null) {
			broadcastIntent.putExtra(EXTRA_FILENAME, filename);
		}
		
		if (playlistId != null) {
			broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		
		broadcaster.sendBroadcast(broadcastIntent);
	}
	
	/**
	 * Sent only after save returned without an IOException and the status became SAVED.
	 */
	private void broadcastPlaylistSaved(String filename) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(EXTRA_FILENAME, filename);
		broadcaster.sendBroadcast(broadcastIntent);
	}
}
