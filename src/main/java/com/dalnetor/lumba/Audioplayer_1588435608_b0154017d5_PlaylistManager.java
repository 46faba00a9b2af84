/*
 * An IntentService that loads, expands and saves playlists on its worker thread and reports each
 * outcome by local broadcast. onHandleIntent dispatches on the intent action. A load reads a file
 * through PlaylistLoader, checks its age, keeps the result in the static loadedPlaylist and hands
 * it to AudioService. An expand appends tracks from resource string arrays to loadedPlaylist
 * through PlaylistExpander and can then save it, and a save writes loadedPlaylist. Every stage
 * goes through setStatus, which keeps the status both in memory and in SharedPreferences, so the
 * static readStatus helpers can query it without a service instance. A cancel is caught in
 * onStartCommand on the caller's thread, which sets the flags that the worker later checks.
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

public class Audioplayer_1588435608_b0154017d5_PlaylistManager extends IntentService {

    /**
     * Static, so it outlives a single service instance and is shared with getCurrentPlaylist and
     * setPlaylist; it is replaced after a successful load or expand and is read by expand and
     * save.
     */
    private static Playlist loadedPlaylist;

	/**
	 * The fields up to status are volatile because onStartCommand writes them on the main thread
	 * while onHandleIntent reads them on the worker thread.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	/**
	 * Set only by a cancel request; the load path and the expand path both check it.
	 */
	private volatile boolean cancelled;
	private volatile LoadStatus status = LoadStatus.UNKNOWN;
	private LocalBroadcastManager broadcastManager;


	public Audioplayer_1588435608_b0154017d5_PlaylistManager() {
        super("Audioplayer_1588435608_b0154017d5_PlaylistManager");
    }

    
	
	/**
	 * Needs a non-null, non-empty filename; a rejected input and an IOException both end in
	 * ERROR_SAVING plus an error broadcast carrying the filename.
	 */
	private void savePlaylist(
			Playlist playlist, 
			String filename) 
	{
		boolean saved = false;
		if (playlist != null &&
				filename != null &&
				!"".equals(filename)) 
		{		
			setStatus(LoadStatus.SAVING);

			// Stored in the shared field, but onDestroy leaves the loader alone while the status
			// is SAVING, so a save in progress is not marked cancelled.
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader != null) 
			{
				try		
				{
					loader.save(this, filename);
					saved = true;			
					setStatus(LoadStatus.SAVED);
					broadcastSaved(filename);
				}
				catch (IOException e) 
				{
					e.printStackTrace();
				}
			}
		}
		if (!saved) {
			setStatus(LoadStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}			
		
	}
	
	private void broadcastSaved(String filename) 
	{
		Intent intent1 = new Intent();
		intent1.setAction(PLAYLIST_SAVED_BROADCAST);
		intent1.addCategory(Intent.CATEGORY_DEFAULT);
		intent1.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(intent1);
	}
	
	/**
	 * Carries the current status name so receivers can tell which stage failed, for example
	 * NOT_FOUND or CANCELLED_EXPANDING; the filename and id extras are added only when they are
	 * non-null.
	 */
	private void broadcastError(String playlistFilename, String playlistId) 
	{
		Intent intent1 = new Intent();
		intent1.setAction(BROADCAST_ERROR);
		intent1.addCategory(Intent.CATEGORY_DEFAULT);
		intent1.putExtra(EXTRA_STATUS, status.name());
		if (playlistFilename != null) {
			intent1.putExtra(EXTRA_FILENAME, playlistFilename);
		}
		if (playlistId != null) {
			intent1.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcastManager.sendBroadcast(intent1);
	}
	
	/**
	 * Returns null when the playlist is stale or missing, when reading fails, or when the loader
	 * reports cancelled or failed. In those last two cases no status is set here, so the status
	 * stays LOADING from the caller.
	 */
	private Playlist loadPlaylist(String playlistFilename, long maxAgeInMilliseconds) {
		Playlist playlist = null;
		
		loader = new Playlist.PlaylistLoader();
		if (loader != null)
		{		
			try		
			{
				// Captured before open, so the time spent opening is not counted in the playlist's
				// age.
				long now = System.currentTimeMillis();
				
				loader.open(
						this, 
						playlistFilename);
				
				if (!loader.isCancelled() &&
					!loader.isFailed()) 
				{
					// A max age of zero or less disables the staleness check.
					long loaderAge = now - loader.timestamp;
					// With a max age of 86,400,000 ms and a timestamp 90,000,000 ms old, the age
					// exceeds the limit and the playlist is stale; a timestamp in the future
					// (negative age) is also stale; a max age of 0 makes every playlist fresh.
					boolean isFresh = !(maxAgeInMilliseconds > 0 && 
							           (loaderAge < 0 || loaderAge > maxAgeInMilliseconds));
					if (isFresh) {
					
						// Load full playlist.
						playlist = loader.load(this);
						
						setStatus(LoadStatus.FRESH);
						
						// Inject playlist into AudioService.
						AudioService.onPlaylistLoaded(playlist);
					}
					else {
						setStatus(LoadStatus.STALE);
					}
				}
			}
			catch (FileNotFoundException fnfex) 
			{
				setStatus(LoadStatus.NOT_FOUND);
			}
			catch (IOException ex) 
			{
				ex.printStackTrace();
				
				// Failure.
				setStatus(LoadStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}

	/**
	 * Prefix for the action and broadcast names only; the extra keys use a separate fixed prefix.
	 */
	public static String getPrefix() {
		return "com.dalnetor.lumba.Audioplayer_1588435608_b0154017d5.PlaylistManager.";
	}

	public static final String ACTION_LOAD 		 = getPrefix() + "action.LOAD";
	public static final String ACTION_EXPAND 	 = getPrefix() + "action.EXPAND";
	public static final String ACTION_SAVE 		 = getPrefix() + "action.SAVE";
	public static final String ACTION_CANCEL 	 = getPrefix() + "action.CANCEL";
	
	public static final String PLAYLIST_LOADED_BROADCAST 		 = getPrefix() + "broadcast.PLAYLIST_LOADED";
	public static final String PLAYLIST_NOT_LOADED_BROADCAST 	 = getPrefix() + "broadcast.PLAYLIST_NOT_LOADED";
	
	public static final String PLAYLIST_EXPANDED_BROADCAST 		 = getPrefix() + "broadcast.PLAYLIST_EXPANDED";
	
	public static final String PLAYLIST_SAVED_BROADCAST 		 = getPrefix() + "broadcast.PLAYLIST_SAVED";
	
	public static final String BROADCAST_ERROR					 = getPrefix() + "broadcast.ERROR";
	
	public static final String EXTRA_FILENAME 	 = "com.dalnetor.lumba.PlaylistManager.extra.FILENAME";
	public static final String EXTRA_PLAYLIST_ID = "com.dalnetor.lumba.PlaylistManager.extra.PLAYLIST_ID";
	public static final String EXTRA_FILES_RES_ID = "com.dalnetor.lumba.PlaylistManager.extra.FILES_RES_ID";	
	public static final String EXTRA_TRACK_TYPES_RES_ID = "com.dalnetor.lumba.PlaylistManager.extra.TRACK_TYPES_RES_ID";	
	public static final String EXTRA_TITLES_RES_ID = "com.dalnetor.lumba.PlaylistManager.extra.TITLES_RES_ID";	
	public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.dalnetor.lumba.PlaylistManager.extra.DESCRIPTIONS_RES_ID";	
	public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.dalnetor.lumba.PlaylistManager.extra.SAVE_AFTER_EXPANDING";	
	public static final String EXTRA_MAX_AGE_MILLISECS = "com.dalnetor.lumba.PlaylistManager.extra.MAX_AGE_MILLISECS";	
	public static final String EXTRA_STATUS = "com.dalnetor.lumba.PlaylistManager.extra.STATUS";	
	
	
	/**
	 * Puts a max age of 0, which turns off the staleness check; a load intent without this extra
	 * gets one day instead.
	 */
	static Intent createLoadIntent(
			Context context,
			String playlistFilename) {
		Intent intent = new Intent(
				ACTION_LOAD, 
				null, // uri
				context, 
				Audioplayer_1588435608_b0154017d5_PlaylistManager.class);
				intent.putExtra(EXTRA_FILENAME, playlistFilename);
				intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
				return intent;
	}
	
	/**
	 * Static access to current playlist.
	 */
	static Playlist getCurrentPlaylist() {
		return loadedPlaylist;
	}
	
	
	
	/**
	 * Reads the persisted status, so other components can query it without binding to the service.
	 * It returns UNKNOWN when nothing has been stored yet, and valueOf throws
	 * IllegalArgumentException if the stored string names no constant.
	 */
	static LoadStatus readStatus(ContextWrapper contextWrapper) 
	{
		LoadStatus status = LoadStatus.UNKNOWN;
		SharedPreferences prefs = contextWrapper.getSharedPreferences(
				"com.dalnetor.lumba.Audioplayer_1588435608_b0154017d5.PlaylistManager", 
				Context.MODE_PRIVATE);
		if (prefs != null &&
			prefs.contains("STATUS")) 
		{
			String statusString = prefs.getString("STATUS", LoadStatus.UNKNOWN.name());
			status = LoadStatus.valueOf(statusString);
		}
		return status;
	}
	
	/**
	 * Counts EXPANDING as loading as well.
	 */
	static boolean isLoading(ContextWrapper contextWrapper) 
	{
		LoadStatus status = readStatus(contextWrapper);	
		return (status == LoadStatus.LOADING || 
				status == LoadStatus.EXPANDING);
	}
	
	static boolean isExpanding(ContextWrapper contextWrapper) 
	{
		LoadStatus status = readStatus(contextWrapper);	
		return (status == LoadStatus.EXPANDING);
	}
	
	/**
	 * LOADING is not counted as busy here; only saving and expanding are.
	 */
	static boolean isBusy(ContextWrapper contextWrapper) 
	{
		LoadStatus status = readStatus(contextWrapper);	
		return (status == LoadStatus.SAVING || 
				status == LoadStatus.EXPANDING);
	}

	static void setPlaylist(Playlist playlist) {
		loadedPlaylist = playlist;
	}

	/**
	 * commit writes synchronously, which is acceptable because setStatus is only called from the
	 * worker thread.
	 */
	private void writeStatus(String key, LoadStatus status) 
	{
		SharedPreferences prefs = getSharedPreferences(
				"com.dalnetor.lumba.Audioplayer_1588435608_b0154017d5.PlaylistManager", 
				Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) 
			{
				editor.putString(key, status.name());
				editor.commit();
			}
		}
	}

	private void setStatus(LoadStatus status) 
	{
		// Set in-memory status.
		this.status = status;
		// Set persisted status.
		writeStatus("STATUS", status);
	}
	    
	/**
	 * broadcastManager must be set here, because every broadcast path uses it without a null
	 * check.
	 */
	@Override
    public void onCreate() {
		// The service is being created
		super.onCreate();
		
		broadcastManager = LocalBroadcastManager.getInstance(this);	
    }

	/**
	 * A pending or running expander is cancelled whatever the status, while the loader is spared
	 * during SAVING.
	 */
	@Override
    public void onDestroy() {
		if (status != LoadStatus.SAVING && 
			loader != null &&  
			(loader.isPending() ||
			 loader.isRunning()) ) 
		{
			loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
		}
		if (expander != null &&
			(expander.isPending() ||
			 expander.isRunning())) 
		{
			expander.cancel();
		}
		
		// The service is no longer used and is being destroyed
		super.onDestroy();
    }
    
    /**
     * Runs on the main thread before the intent is queued, so a cancel reaches a load or expand
     * that is already running on the worker. The cancel intent is still passed to super, and
     * onHandleIntent ignores it.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) 
    {
    	if (intent != null) 
    	{
	    	final String action = intent.getAction();
			if (ACTION_CANCEL.equals(action)) {
				// Request cancellation.
				cancelled = true;
				if (loader != null) {
					loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
				}
				if (expander != null) {
					expander.cancel();
				}
				// Abort any remaining intents.
				stopSelf();
			}
    	}

		return super.onStartCommand(intent, flags, startId);
    }

	/**
	 * Intents are handled one at a time, in arrival order, on the single worker thread.
	 */
	@Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
            	// Written first so that isLoading reports true while the file is being read.
            	setStatus(LoadStatus.LOADING);
                final String playlistFilename = intent.getStringExtra(EXTRA_FILENAME);
                // One day is the fallback when the extra is absent.
                long maxAgeInMilliseconds = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);    // 86,400,000 milliseconds = 1 day.
                if (playlistFilename != null &&
                	!"".equals(playlistFilename)) {
            		final Playlist playlist = loadPlaylist(playlistFilename, maxAgeInMilliseconds);
            		
                	// A cancel seen through the flag, the loader or the expander turns the result
                	// into CANCELLED_LOADING, even if loadPlaylist has already returned a
                	// playlist.
                	if (!cancelled && 
                		(loader == null || !loader.isCancelled()) &&
                		(expander == null || !expander.isCancelled())) 
            		{
                		if (playlist != null) {
                			if (playlist != null) {
		                		Intent intent1 = new Intent();
		                		intent1.setAction(PLAYLIST_LOADED_BROADCAST);
		                		intent1.addCategory(Intent.CATEGORY_DEFAULT);
		                			// Assigned before sendBroadcast, so a receiver that calls
		                			// getCurrentPlaylist gets the new playlist.
		                			loadedPlaylist = playlist;
		                		intent1.putExtra(EXTRA_FILENAME, playlistFilename);
		                		intent1.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
		                		broadcastManager.sendBroadcast(intent1);
	                		}
	                		return;
                		}
                		else {
                			// Not loaded.
                			Intent intent1 = new Intent();
                			intent1.setAction(PLAYLIST_NOT_LOADED_BROADCAST);
                			intent1.addCategory(Intent.CATEGORY_DEFAULT);
                			// The status here is NOT_FOUND, STALE or ERROR_LOADING, or it is still
                			// LOADING when the loader reported cancelled or failed.
                			intent1.putExtra(EXTRA_STATUS, status.name());
                			intent1.putExtra(EXTRA_FILENAME, playlistFilename);
                			broadcastManager.sendBroadcast(intent1);
		                	return;
                		}
                	}
                	else {
                    	setStatus(LoadStatus.CANCELLED_LOADING);
            			broadcastError(playlistFilename, null);
                    	return;
                	}
                }
                else {
                	// Reached when the filename extra is null or empty.
                	setStatus(LoadStatus.ERROR_LOADING);
        			broadcastError(playlistFilename, null);
                	return;
                }
            }
            else if (ACTION_EXPAND.equals(action)) 
            {
            	setStatus(LoadStatus.EXPANDING);
            	// A local snapshot of the static field, so a setPlaylist call during the expand
            	// does not change which playlist is used.
            	final Playlist currentPlaylist = loadedPlaylist;
            	if (currentPlaylist != null) 
            	{
            		String playlistId = currentPlaylist.id;
	                final int filesResourceId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);    	
	                final int titlesResourceId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);	                
	                final int descriptionsResourceId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);	                
	                final int trackTypesResourceId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
	                
	                final String originalFilename  = intent.getStringExtra(EXTRA_FILENAME);
	                // A null filename passes this check because "".equals(null) is false;
	                // savePlaylist then rejects it and reports ERROR_SAVING.
	                final boolean saveAfterExpanding = (!"".equals(originalFilename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));
	                
	                Playlist playlist = null;
	                // Cancelled?
	                if (cancelled) 
	                {
	                   	setStatus(LoadStatus.CANCELLED_EXPANDING);
	        			broadcastError(null, currentPlaylist.id);
	        			return;
	                }
	                else if (currentPlaylist != null) 
	                {
	        			Resources resources = getResources();
	        			if (resources != null) 
	        			{
	        				expander = new Playlist.PlaylistExpander(
	        						currentPlaylist.id,
	        	                	currentPlaylist.name);
	        				if (expander != null) 
	        				{
			                	String[] files 			= resources.getStringArray(filesResourceId);
			                	String[] titles 		= resources.getStringArray(titlesResourceId);
		                		String[] descriptions 	= resources.getStringArray(descriptionsResourceId);
		                		String[] trackTypes 	= resources.getStringArray(trackTypesResourceId);

		                		// Copies the current playlist's offset, index bounds and next
		                		// track number into the expander before addTracks runs.
		                		expander.trackOffset 		= currentPlaylist.trackOffset;
	        					expander.firstTrackIndex 	= currentPlaylist.firstTrackIndex;
	        					expander.lastTrackIndex 	= currentPlaylist.lastTrackIndex;
	        					expander.nextTrackNumber 	= currentPlaylist.nextTrackNumber;
	                			playlist = expander.addTracks(files, titles, descriptions, trackTypes).build();
	        				}
	        			}
	                }
        			
	        		// An expander cancelled by a cancel intent or by onDestroy causes the built
	        		// playlist to be dropped and CANCELLED_EXPANDING to be reported.
	        		if (expander == null || !expander.isCancelled()) 
	        		{
		                if (playlist != null) {
		                	// The status is set to EXPANDED before the AudioService handoff and
		                	// the broadcast; a later save then overwrites it with SAVED or
		                	// ERROR_SAVING.
		                	setStatus(LoadStatus.EXPANDED);
		                	
	                		// Inject playlist into AudioService.
	                		AudioService.onPlaylistExpanded(playlist);
                			
		                	if (playlist != null) {
		                		Intent intent1 = new Intent();
		                		intent1.setAction(PLAYLIST_EXPANDED_BROADCAST);
		                		intent1.addCategory(Intent.CATEGORY_DEFAULT);
		                			loadedPlaylist = playlist;
		                		intent1.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
		                		broadcastManager.sendBroadcast(intent1);
		                	}
		                	
		                	if (saveAfterExpanding) {
		                		savePlaylist(
				                		playlist, 
				                		originalFilename);
		                	}
		                }
		                else {
		                	// Reached when getResources returned null, so no playlist was built.
		                	setStatus(LoadStatus.ERROR_EXPANDING);
		        			broadcastError(null, playlistId);
		                }
	        		}
	        		else {
	                   	setStatus(LoadStatus.CANCELLED_EXPANDING);
	        			broadcastError(null, playlistId);
	        		}
            	}
            	else {
            		// No playlist loaded.
            		setStatus(LoadStatus.ERROR_EXPANDING);
            		// No playlist was loaded, so the error carries no filename and no id.
            		broadcastError(null, null);
            	}
            }
            else if (ACTION_SAVE.equals(action)) 
            {
            	// savePlaylist sets SAVING again; a null loadedPlaylist ends in ERROR_SAVING.
            	setStatus(LoadStatus.SAVING);
            	final String originalFilename  = intent.getStringExtra(EXTRA_FILENAME);
            	savePlaylist(
                		loadedPlaylist, 
                		originalFilename);
            }
            else if (ACTION_CANCEL.equals(action)) {
            	// Cancellation is handled in onStartCommand.
            }
        }
	}
}
