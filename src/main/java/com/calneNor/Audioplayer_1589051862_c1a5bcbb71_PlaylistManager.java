/*
 * Runs playlist LOAD, EXPAND and SAVE requests one at a time on the IntentService worker thread,
 * and reports each outcome through local broadcasts. A CANCEL request is caught earlier, in
 * onStartCommand on the main thread, where it flags the loader and expander that the worker thread
 * checks after its long steps. A static current playlist is shared between requests: loading and
 * expanding set it, and EXPAND and SAVE read it, so one of those must succeed before EXPAND or
 * SAVE can work. Each status change is kept in memory for broadcast extras and also written to
 * SharedPreferences, so the static getStatus helpers can read it from any context.
 */
package com.calneNor;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/*
 * Background IntentService for loading, expanding and saving playlists 
 */
public class Audioplayer_1589051862_c1a5bcbb71_PlaylistManager extends
		IntentService {
	
	/*
	 * Returns package prefix for actions
	 */
	public static String getActionPrefix() {
		// The trailing dot is removed by putStatus and getStatus to form the SharedPreferences
		// file name; the action strings below are written out in full rather than built from this
		// prefix.
		return "com.exampleuser.Audioplayer_1589051862_c1a5bcbb71.PlaylistManager.";
	}
	
	/*
	 * Sets the most recently loaded or expanded playlist
	 */
	static void setCurrentPlaylist(Playlist playlist) {
		// Static, so it outlives each service instance; it is written on the worker thread by the
		// two broadcast methods.
		currentPlaylist = playlist;
	}
	
	/*
	 * Returns the most recently loaded or expanded playlist
	 */
    static Playlist getCurrentPlaylist() {
    	return currentPlaylist;
    }
    
    /*
     * Constructor for IntentService (just sets name)
     */
    public Audioplayer_1589051862_c1a5bcbb71_PlaylistManager() {
        super("Audioplayer_1589051862_c1a5bcbb71_PlaylistManager");
    }
	
    /*
     * Gets local broadcast manager instance on create
     */
    @Override
    public void onCreate() {
        super.onCreate();
        // Must be set before any broadcast is sent; onCreate runs before any intent reaches
        // onHandleIntent, so the worker thread always sees it.
        mLocalBroadcastManager = LocalBroadcastManager.getInstance(this);
    }
    
    /* 
     * On destroy, cancel the loader and expander if necessary
     */
    @Override
    public void onDestroy() {
    	// While SAVING, mLoader wraps the playlist being written rather than a load, so it is left
    	// alone to let the save finish.
    	if (mPlaylistStatus != PlaylistStatus.SAVING && (mLoader != null && (mLoader.isRunning() || mLoader.isPending()))) {
    		mLoader.state = Playlist.PlaylistLoader.State.CANCELLED;
    	}
    	if (mExpander != null && (mExpander.isRunning() || mExpander.isPending()))
    		mExpander.cancel();
    	super.onDestroy();
    }
    
    /* 
     * Respond to service start command; cancel requests are handled here
     * rather than in onHandleIntent.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
    	if (intent != null) {
    		final String action = intent.getAction();
    		// onStartCommand runs on the main thread while the worker may still be handling an
    		// earlier intent, so these volatile flags are how a running load or expand learns it
    		// was cancelled.
    		if ("com.exampleuser.Audioplayer_1589051862_c1a5bcbb71.PlaylistManager.action.CANCEL".equals(action)) {
    			mCancelled = true;
    			if (mLoader != null)
    				mLoader.state = Playlist.PlaylistLoader.State.CANCELLED;
    			if (mExpander != null)
    				mExpander.cancel();
    			stopSelf();
    		}
    	}
		// The CANCEL intent is still queued by super, and onHandleIntent later ignores it.
		return super.onStartCommand(intent, flags, startId);
	}
    
    /*
     * Handle intents sent to the service and spawned from the onStartCommand in this class
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if ("com.exampleuser.Audioplayer_1589051862_c1a5bcbb71.PlaylistManager.action.LOAD".equals(action)) {
				setStatus(PlaylistStatus.LOADING);
            	final String fn = intent.getStringExtra("com.exampleuser.PlaylistManager.extra.FILENAME");
            	// The default maximum age is one day, 1000*60*60*24 = 86,400,000 ms; a value of 0
            	// or less turns the age check in loadPlaylist off.
            	final long maxAge = intent.getLongExtra("com.exampleuser.PlaylistManager.extra.MAX_AGE_MILLISECS", (1000*60*60*24));
            	if (fn == null || "".equals(fn)) {
            		setStatus(PlaylistStatus.ERROR_LOADING);
    				broadcastError(fn, null);
            		return;
            	}
            	final Playlist playlist = loadPlaylist(fn, maxAge);
            	// Cancellation is checked after loading returns and outranks a non-null result, so
            	// a playlist loaded just before a cancel is dropped.
            	if (mCancelled || (mLoader != null && mLoader.isCancelled()) || (mExpander != null && mExpander.isCancelled())) {
            		setStatus(PlaylistStatus.CANCELLED_LOADING);
            		broadcastError(fn, null);
            		return;
            	}
	            // Otherwise, send broadcast for load
	    		else if (playlist != null) {
					broadcastPlaylistLoaded(playlist, fn);
	            }
	    		// Just send not-loaded broadcast
	    		else {
		            // The STATUS extra tells receivers why no playlist came back: STALE, NOT_FOUND
		            // or ERROR_LOADING as set by loadPlaylist, or still LOADING when the loader
		            // reported cancellation or failure.
		            Intent broadcastIntent = new Intent();
		            broadcastIntent.setAction("com.exampleuser.Audioplayer_1589051862_c1a5bcbb71.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
		            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		            broadcastIntent.putExtra("com.exampleuser.PlaylistManager.extra.STATUS", mPlaylistStatus.name());
		            broadcastIntent.putExtra("com.exampleuser.PlaylistManager.extra.FILENAME", fn);
		            mLocalBroadcastManager.sendBroadcast(broadcastIntent);
	    		}
            	return;
            }
            else if ("com.exampleuser.Audioplayer_1589051862_c1a5bcbb71.PlaylistManager.action.EXPAND".equals(action)) {
            	setStatus(PlaylistStatus.EXPANDING);
                Playlist expandedPlaylist = null;
            	final Playlist currentPlaylist = getCurrentPlaylist();
            	if (currentPlaylist == null) {
            		setStatus(PlaylistStatus.ERROR_EXPANDING);
            		broadcastError(null, null);
            		return;
            	}
            	final String currentPlaylistID = currentPlaylist.id;
            	// The four array ids default to 0, which is not a valid resource id, so callers
            	// must supply all of them or getStringArray will throw.
            	final int filesResId = intent.getIntExtra("com.exampleuser.PlaylistManager.extra.FILES_RES_ID", 0);
            	final int titlesResId = intent.getIntExtra("com.exampleuser.PlaylistManager.extra.TITLES_RES_ID", 0);
            	final int descriptionsResID = intent.getIntExtra("com.exampleuser.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
            	final int trackTypesResID = intent.getIntExtra("com.exampleuser.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
            	final String fn = intent.getStringExtra("com.exampleuser.PlaylistManager.extra.FILENAME");
            	// A null filename passes the empty-string test, so with the flag set savePlaylist
            	// still runs, rejects the null and reports ERROR_SAVING.
            	final boolean save = (!"".equals(fn) && intent.getBooleanExtra("com.exampleuser.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false));

            	// Cancelled by onStartCommand before expanding
            	if (mCancelled) {
            		setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            		broadcastError(null, currentPlaylistID);
            		return;
            	}
            	else {
            		final Resources res = getResources();
            		if (res != null) {
                		// The expander takes the current playlist's id and name here; its
                		// description, author, artwork and category are copied onto it below.
                		mExpander = new Playlist.PlaylistExpander(currentPlaylist.id,
                				currentPlaylist.name);
                		if (mExpander != null) {
                			final String[] fileRes = res.getStringArray(filesResId);
                			final String[] titleRes = res.getStringArray(titlesResId);
                			final String[] descripRes = res.getStringArray(descriptionsResID);
                			final String[] trackTypeRes = res.getStringArray(trackTypesResID);
                			mExpander.description = currentPlaylist.description;
                			mExpander.author = currentPlaylist.author;
                			mExpander.artwork = currentPlaylist.artwork;
        					mExpander.category = currentPlaylist.category;
                			// The four string arrays are passed as parallel lists of file, title,
                			// description and track type.
                			expandedPlaylist = mExpander.addTracks(fileRes, titleRes, descripRes, trackTypeRes).build();
                		}
            		}
            	}
            	
            	// Expander was cancelled by onStartCommand
            	if (mExpander != null && mExpander.isCancelled()) {
            		setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            		broadcastError(null, currentPlaylistID);
            		return;
            	}

            	// Load and display playlist if no error
            	if (expandedPlaylist != null) {
            		setStatus(PlaylistStatus.EXPANDED);
            		// The expanded playlist goes to AudioService, and becomes current inside
            		// broadcastPlaylistExpanded.
            		AudioService.onPlaylistExpanded(expandedPlaylist);
            		// Broadcasting also makes the expanded playlist current, so this must come
            		// before any SAVE request that relies on getCurrentPlaylist.
            		broadcastPlaylistExpanded(expandedPlaylist);
            		// If it's supposed to be saved, do so
            		if (save)
            			savePlaylist(expandedPlaylist, fn);
            	}
            	else {
            		setStatus(PlaylistStatus.ERROR_EXPANDING);
            		broadcastError(null, currentPlaylistID);
            	}
            	return;
            }
            else if ("com.exampleuser.Audioplayer_1589051862_c1a5bcbb71.PlaylistManager.action.SAVE".equals(action)) {
            	setStatus(PlaylistStatus.SAVING);
            	final Playlist playlist = getCurrentPlaylist();
            	final String fn = intent.getStringExtra("com.exampleuser.PlaylistManager.extra.FILENAME");
            	// A null current playlist or a missing filename produces an ERROR_SAVING broadcast
            	// rather than an exception.
            	savePlaylist(playlist, fn);
            }
            else if ("com.exampleuser.Audioplayer_1589051862_c1a5bcbb71.PlaylistManager.action.CANCEL".equals(action)) {
            	// Already handled in onStartCommand
            }
        }
    }
    
    /**
     * Loads a playlist from a file, returning null if it is missing, stale,
     * cancelled or could not be read.
     */
    private Playlist loadPlaylist(String fn, long maxAge) {
  	  	Playlist p = null;
  	  	mLoader = new Playlist.PlaylistLoader();
  	  	if (mLoader != null) {
  	  		// Load file with filename
  			try {
  		   		// Taken before load, so the time spent reading the file is not counted toward the
  		   		// playlist's age.
  		   		final long now = System.currentTimeMillis();
  				mLoader.load(this, fn);
  				// If it was cancelled or failed, let the calling function know
  				if (mLoader.isCancelled() || mLoader.isFailed())
  					return null;
  				// Age of the stored playlist
  				long delta = now - mLoader.timestamp;
  				// Treat a future or too old date as stale
  				if (maxAge > 0 && (delta < 0 || delta > maxAge)) {
  					// With maxAge 86,400,000 and a timestamp two days old, delta is 172,800,000,
  					// which exceeds maxAge, so the playlist is STALE; a timestamp in the future
  					// gives a negative delta and is also STALE.
  					setStatus(PlaylistStatus.STALE);
  					return null;
  				}
  				// The loaded playlist does not become current here; that happens in
  				// broadcastPlaylistLoaded, and only if no cancel is seen first.
  				p = mLoader.toPlaylist(this);
  				setStatus(PlaylistStatus.FRESH);
  				// Hand the loaded playlist to AudioService
  				AudioService.onPlaylistLoaded(p);
  			} catch (FileNotFoundException e) {
  				// A missing file is not logged; only its status is recorded, and the caller then
  				// sends the not-loaded broadcast.
  				setStatus(PlaylistStatus.NOT_FOUND);
  			} catch (IOException e) {
  				e.printStackTrace();
  				setStatus(PlaylistStatus.ERROR_LOADING);
  			}
  	  	}
    	// Stays null after either exception and after a stale result, and the status set above
    	// tells the caller which case occurred.
    	return p;
    }
    
	/*
	 * Save playlist to a file
	 */
    private void savePlaylist(Playlist playlist, String filename) {
    	if (playlist != null && filename != null && !"".equals(filename)) {
        	setStatus(PlaylistStatus.SAVING);
    		// Replaces any load loader in mLoader; onDestroy relies on the SAVING status to avoid
    		// cancelling this one.
    		mLoader = new Playlist.PlaylistLoader(playlist);
    		if (mLoader == null)
    		    return;
    		try {
    		    mLoader.save(this, filename);
        		setStatus(PlaylistStatus.SAVED);
                broadcastSaved(filename);
		    	return;
    		}
    		catch (IOException e) {
    			e.printStackTrace();
    		}
    	}
		// Reached for a null playlist, a null or empty filename, or an IOException during save.
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
    }
	
	/*
	 * Set playlist status
	 */
	private void setStatus(PlaylistStatus status) {
		// Both copies are updated together, so broadcasts and getStatus report the same value.
		mPlaylistStatus = status;
		putStatus("STATUS", status);
	}
	
	/*
	 * Put status info in application's SharedPreferences
	 */
	private void putStatus(String statusKey, PlaylistStatus status) {
		SharedPreferences prefs = getSharedPreferences(getActionPrefix().substring(0, getActionPrefix().length() - 1), Context.MODE_PRIVATE);
	    if (prefs != null) {
	        SharedPreferences.Editor editor = prefs.edit();
	        if (editor != null) {
	        	editor.putString(statusKey, status.name());
	        	// commit writes synchronously, which is acceptable here because this runs on the
	        	// worker thread.
	        	editor.commit();
	        }
	    }
	}
	
	/*
	 * Get playlist status
	 */
	static PlaylistStatus getStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = context.getSharedPreferences(getActionPrefix().substring(0, getActionPrefix().length() - 1), Context.MODE_PRIVATE);
	    if (prefs != null && prefs.contains("STATUS")) {
	    	// valueOf throws on any name that is not a PlaylistStatus constant; putStatus only
	    	// stores enum names.
	    	status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
	    }
		return status;
	}
	
	/*
	 * Check to see if playlist is currently expanding
	 */
	static boolean isExpanding(ContextWrapper context) {
		return (getStatus(context) == PlaylistStatus.EXPANDING);
	}
	
	/*
	 * Check to see if playlist is currently loading
	 */
	static boolean isLoading(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		// EXPANDING counts as loading here.
		return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
	}
	
	/*
	 * Check to see if playlist is currently saving
	 */
	static boolean isSaving(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		// EXPANDING also counts as saving, because an expand request may save its result.
		return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
	}
    
    static Intent createLoadIntent(final Context context, final String filename) {
    	final Intent intent = new Intent("com.exampleuser.Audioplayer_1589051862_c1a5bcbb71.PlaylistManager.action.LOAD", null, context, Audioplayer_1589051862_c1a5bcbb71_PlaylistManager.class);
		intent.putExtra("com.exampleuser.PlaylistManager.extra.FILENAME", filename);
		// A maximum age of 0 turns the staleness check off, so a stored playlist of any age is
		// loaded.
		intent.putExtra("com.exampleuser.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
    	return intent;
    }
    
	private void broadcastSaved(final String filename) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.exampleuser.Audioplayer_1589051862_c1a5bcbb71.PlaylistManager.broadcast.PLAYLIST_SAVED");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("com.exampleuser.PlaylistManager.extra.FILENAME", filename);
        mLocalBroadcastManager.sendBroadcast(broadcastIntent);
	}
	
	private void broadcastError(final String filename, final String id) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.exampleuser.Audioplayer_1589051862_c1a5bcbb71.PlaylistManager.broadcast.ERROR");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // The current status gives receivers the error kind; the filename and playlist id extras
        // are only added when known.
        broadcastIntent.putExtra("com.exampleuser.PlaylistManager.extra.STATUS", mPlaylistStatus.name());
        if (filename != null)
        	broadcastIntent.putExtra("com.exampleuser.PlaylistManager.extra.FILENAME", filename);
        if (id != null)
        	broadcastIntent.putExtra("com.exampleuser.PlaylistManager.extra.PLAYLIST_ID", id);
        mLocalBroadcastManager.sendBroadcast(broadcastIntent);
	}

	/*
	 * Broadcasts playlist when expanded
	 */
	private void broadcastPlaylistExpanded(final Playlist playlist) {
		if (playlist != null) {
			Intent intent = new Intent();
			intent.setAction("com.exampleuser.Audioplayer_1589051862_c1a5bcbb71.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			// The playlist is made current before sending, so receivers that call
			// getCurrentPlaylist see the new one.
			setCurrentPlaylist(playlist);
			intent.putExtra("com.exampleuser.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
			mLocalBroadcastManager.sendBroadcast(intent);
		}
	}
	
	/*
	 * Broadcasts loaded playlist
	 */
	private void broadcastPlaylistLoaded(final Playlist playlist, final String filename) {
		if (playlist != null) {
			Intent intent = new Intent();
			intent.setAction("com.exampleuser.Audioplayer_1589051862_c1a5bcbb71.PlaylistManager.broadcast.PLAYLIST_LOADED");
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			// The loaded playlist becomes current only here, after the cancel check in
			// onHandleIntent has passed.
			setCurrentPlaylist(playlist);
			intent.putExtra("com.exampleuser.PlaylistManager.extra.FILENAME", filename);
			intent.putExtra("com.exampleuser.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
			mLocalBroadcastManager.sendBroadcast(intent);
		}
	}
    
	/**
	 * Shared by every instance of the service and not volatile; the worker thread is the only
	 * thread that writes it.
	 */
	private static Playlist currentPlaylist;
	/**
	 * Volatile because the worker thread assigns it while onStartCommand and onDestroy read it on
	 * the main thread.
	 */
	private volatile Playlist.PlaylistLoader mLoader;
	private LocalBroadcastManager mLocalBroadcastManager;
	private volatile Playlist.PlaylistExpander mExpander;
	private volatile PlaylistStatus mPlaylistStatus = PlaylistStatus.UNKNOWN;
	/**
	 * Set only by a CANCEL request in onStartCommand and read by the worker thread before and
	 * after its long steps.
	 */
	private volatile boolean mCancelled;

}
