package com.calneNor;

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

/**
 * An {@link IntentService} subclass for handling asynchronous playlist
 * load, expand and save requests on a separate handler thread.
 */
public class Audio556024_PlaylistManager extends IntentService {

	/**
	 * Prefix of the action and broadcast names only. The extras use the shorter
	 * "com.calneNor.PlaylistManager." prefix.
	 */
	private static final String ACTION_PREFIX = "com.calneNor.Audio556024.PlaylistManager.";
	private static final String PREFERENCES_NAME = "com.calneNor.Audio556024.PlaylistManager";

	private static final String ACTION_LOAD = "com.calneNor.Audio556024.PlaylistManager.action.LOAD";
	private static final String ACTION_EXPAND = "com.calneNor.Audio556024.PlaylistManager.action.EXPAND";
	private static final String ACTION_SAVE = "com.calneNor.Audio556024.PlaylistManager.action.SAVE";
	private static final String ACTION_CANCEL = "com.calneNor.Audio556024.PlaylistManager.action.CANCEL";

	/**
	 * Sent through LocalBroadcastManager, so only receivers in this process see them. Every
	 * message carries CATEGORY_DEFAULT.
	 */
	private static final String ACTION_BROADCAST_PLAYLIST_LOADED = "com.calneNor.Audio556024.PlaylistManager.broadcast.PLAYLIST_LOADED";
	private static final String ACTION_BROADCAST_PLAYLIST_NOT_LOADED = "com.calneNor.Audio556024.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	private static final String ACTION_BROADCAST_PLAYLIST_EXPANDED = "com.calneNor.Audio556024.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	private static final String ACTION_BROADCAST_PLAYLIST_SAVED = "com.calneNor.Audio556024.PlaylistManager.broadcast.PLAYLIST_SAVED";
	private static final String ACTION_BROADCAST_ERROR = "com.calneNor.Audio556024.PlaylistManager.broadcast.ERROR";

	private static final String EXTRA_FILENAME = "com.calneNor.PlaylistManager.extra.FILENAME";
	/**
	 * A value of zero or less disables the age check. If the extra is absent, the age limit
	 * defaults to one day.
	 */
	private static final String EXTRA_MAX_AGE_MILLISECS = "com.calneNor.PlaylistManager.extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_PLAYLIST_ID = "com.calneNor.PlaylistManager.extra.PLAYLIST_ID";
	private static final String EXTRA_STATUS = "com.calneNor.PlaylistManager.extra.STATUS";
	private static final String EXTRA_FILES_RES_ID = "com.calneNor.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = "com.calneNor.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.calneNor.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = "com.calneNor.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.calneNor.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

	/** For issuing broadcasts to registered BroadcastReceivers. */
	private LocalBroadcastManager broadcastManager;
	/** Load playlist interruptable task manager. */
	private volatile Playlist.PlaylistLoader loader;
	/** Expand playlist interruptable task manager. */
	private volatile Playlist.PlaylistExpander expander;
	/** Current playlist, shared between triggering threads. */
	private static Playlist currentPlaylist;
	/** Indicates whether or not a cancel request has been received. */
	private volatile boolean cancelled;
	/**
	 * Status of latest playlist operation, will be LOADING and EXPANDING while those are in progress.
	 * Will be UNKNOWN on instantiation, until one of the other values is assigned.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;


	/**
	 * Sets the current playlist to the supplied playlist.
	 * 
	 * @param playlist the playlist to be set
	 */
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	/**
	 * Returns the current playlist.
	 * @return the current playlist
	 */
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}


	/**
	 * Initializes a new instance.  Give the intent service a name for debugging purposes.
	 */
	public Audio556024_PlaylistManager() {
		super("Audio556024_PlaylistManager");
	}


	/** Called by the system when the service is first created. */
	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}


	/** {@inheritDoc} */
	@Override
	public void onDestroy() {
		// While saving, the loader holds the save in progress, so it is left to finish. A running
		// load and a running expand are cancelled.
		if (status != PlaylistStatus.SAVING){
			if (loader != null && (loader.isRunning() || loader.isPending()))
				loader.state = Playlist.PlaylistLoader.State.CANCELLED;
		}
		if (expander != null && (expander.isRunning() || expander.isPending()))
			expander.cancel();
		super.onDestroy();
	}


	/** {@inheritDoc} */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {

		//  Handle requests to cancel immediately.
		if (intent != null){
			// Cancel acts here on the main thread. onHandleIntent runs one intent at a time, so a
			// queued cancel would wait behind the very load it should stop.
			final String action = intent.getAction();
			if (ACTION_CANCEL.equals(action)){
				// Never reset, so every later load or expand in this instance reports as
				// cancelled.
				cancelled = true;
				if (loader != null)
					loader.state = Playlist.PlaylistLoader.State.CANCELLED;
				if (expander != null)
					expander.cancel();
				// Stopping with no start id ends the service regardless of queued requests.
				// onDestroy then cancels the running loader or expander.
				stopSelf();
			}
		}
		// The cancel intent is still queued, but onHandleIntent does nothing with it.
		return super.onStartCommand(intent, flags, startId);
	}


	/** {@inheritDoc} */
	@Override
	protected void onHandleIntent(final Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {

				//  A playlist needs to be loaded from disk storage.  Set a status to indicate
				//  that a load operation is in progress, in case any observers care.
				setStatus(PlaylistStatus.LOADING);


				final String file = intent.getStringExtra(EXTRA_FILENAME);
				// Default is 86,400,000 ms, one day.
				final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);

				//  Without a filename there is nothing to load.
				if (file == null || "".equals(file)){
					// Null and empty names are both rejected. The error broadcast carries
					// ERROR_LOADING and no filename.
					setStatus(PlaylistStatus.ERROR_LOADING);
					this.broadcastError(file, null);
					return;
				}

				//  Try to retrieve a stored playlist.
				final Playlist loadedPlaylist = this.loadPlaylist(file, maxAge);

				//  If the request was cancelled, report it.
				if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())){
					// Cancellation is checked only after loading returns, so a playlist that
					// loaded before the cancel is discarded.
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					this.broadcastError(file, null);
				}

				//  If the playlist was successfully loaded, make it current and broadcast it.
				else if (loadedPlaylist != null){

					if (loadedPlaylist != null){
						Intent message = new Intent();
						message.setAction(ACTION_BROADCAST_PLAYLIST_LOADED);
						message.addCategory(Intent.CATEGORY_DEFAULT);
						// Replaced before the broadcast, so receivers calling getCurrentPlaylist
						// see the new playlist.
						currentPlaylist = loadedPlaylist;
						message
							.putExtra(EXTRA_FILENAME, file)
							.putExtra(EXTRA_PLAYLIST_ID, loadedPlaylist.id);
						this.broadcastManager.sendBroadcast(message);
					}
				}
				else {
					//  The playlist was not loaded; broadcast the status, which tells why.
					Intent message = new Intent();
					// The status reads STALE, NOT_FOUND or ERROR_LOADING, or still LOADING when
					// the loader reported failure without throwing.
					message.setAction(ACTION_BROADCAST_PLAYLIST_NOT_LOADED);
					message.addCategory(Intent.CATEGORY_DEFAULT);
						message
							.putExtra(EXTRA_STATUS, status.name())
							.putExtra(EXTRA_FILENAME, file);
					this.broadcastManager.sendBroadcast(message);
				}
			}
			else if (ACTION_EXPAND.equals(action)) {

				//  The arrays of the current playlist need to be expanded into a new Playlist.
				setStatus(PlaylistStatus.EXPANDING);

				// A local snapshot that shadows the static field for the rest of this request.
				Playlist currentPlaylist = Audio556024_PlaylistManager.getCurrentPlaylist();
				Playlist newPlaylist = null;

				if (currentPlaylist != null){

					Resources resources = this.getResources();

					//  Resource identifiers of the arrays, from the intent extras.
					int resFiles = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					// All four ids must be supplied. The default 0 names no resource, and
					// getStringArray throws Resources.NotFoundException for it.
					int resTitles = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					int resDescriptions = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					int resTrackTypes = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);

					//  Set boolean indicating whether to save the newly expanded playlist.
					String filename = intent.getStringExtra(EXTRA_FILENAME);
					// Saves only when the flag is true and the name is not empty. A null name
					// passes this test, but savePlaylist then broadcasts ERROR_SAVING.
					boolean save = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
					// The id is kept so error broadcasts can name the source playlist.
					String playlistId = currentPlaylist.id;

					//  If the user requested a cancel, report it.
					if (cancelled){
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						this.broadcastError(null, currentPlaylist.id);
						return;
					}

					//  Expand arrays into a new playlist.
					else if (currentPlaylist != null){

						if (resources != null){

							this.expander = new Playlist.PlaylistExpander(currentPlaylist.id, currentPlaylist.name);

							if (this.expander != null){
								//  Get the local arrays for the current track items.
								String[] files = resources.getStringArray(resFiles);
								String[] titles = resources.getStringArray(resTitles);
								String[] descriptions = resources.getStringArray(resDescriptions);
								String[] types = resources.getStringArray(resTrackTypes);

								//  Copy the playlist's selectors to the expander.
								Playlist.PlaylistExpander expander = this.expander;
								expander.containerSelector = currentPlaylist.containerSelector;
								expander.linkSelector = currentPlaylist.linkSelector;
								expander.titleSelector = currentPlaylist.titleSelector;
								expander.descriptionSelector = currentPlaylist.descriptionSelector;

								//  Get a Playlist object using the specified arrays.
								newPlaylist = expander.addTracks(files, titles, descriptions, types).build();
							}
						}
					}

					//  Report a cancellation that happened while expanding.
					if (this.expander != null && this.expander.isCancelled()){
						// Catches a cancel that arrived while the tracks were being expanded.
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						this.broadcastError(null, playlistId);
					}
					else if (newPlaylist != null){

						setStatus(PlaylistStatus.EXPANDED);
						// AudioService receives the new playlist before the current playlist is
						// replaced.
						AudioService.onPlaylistExpanded(newPlaylist);

						//  Set the newly expanded playlist as the current playlist.
						if (newPlaylist != null){
							Intent message = new Intent();
							message.setAction(ACTION_BROADCAST_PLAYLIST_EXPANDED);
							message.addCategory(Intent.CATEGORY_DEFAULT);
							Audio556024_PlaylistManager.currentPlaylist = newPlaylist;
							message.putExtra(EXTRA_PLAYLIST_ID, newPlaylist.id);
							this.broadcastManager.sendBroadcast(message);
						}

						//  Save the new playlist, if indicated by the previous boolean.
						if (save)
							this.savePlaylist(newPlaylist, filename);
					}
					else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						this.broadcastError(null, playlistId);
					}
				}
				else {
					// There is no current playlist, so the error carries neither id nor filename.
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					this.broadcastError(null, null);
				}
			}
			else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Saves the shared playlist. A null playlist or filename ends in an ERROR_SAVING
				// broadcast.
				this.savePlaylist(currentPlaylist, filename);
			}
			else if (ACTION_CANCEL.equals(action)) {
				//  Cancel requests are handled in onStartCommand.
			}
		}
	}


	/**
	 * Loads a playlist located in the application's storage directory.
	 *
	 * @param filename the name of the playlist file
	 * @param maxAge the maximum allowable age of the playlist, not checked if not positive
	 * @return the loaded playlist, if successfully loaded
	 */
	private Playlist loadPlaylist(String filename, long maxAge) {

		// Returns null unless the status becomes FRESH.
		Playlist intermediatePlaylist = null;

		//  Create a new instance of the playlist loader.
		this.loader = new Playlist.PlaylistLoader();

		if (this.loader != null){

			try {
				//  Time before loading, used to compute the age of the stored playlist.
				long currentTime = System.currentTimeMillis();
				this.loader.load(this, filename);
				if (!this.loader.isCancelled() && !this.loader.isFailed()){
					long age = currentTime - this.loader.timestamp;
					if (maxAge > 0
							&& (age < 0
								|| age > maxAge))
						this.setStatus(PlaylistStatus.STALE);
					else {
						intermediatePlaylist = this.loader.toPlaylist(this);
						this.setStatus(PlaylistStatus.FRESH);
						// AudioService is told about the playlist before the caller makes it
						// current.
						AudioService.onPlaylistLoaded(intermediatePlaylist);
					}
				}
			} catch (FileNotFoundException e) {
				this.setStatus(PlaylistStatus.NOT_FOUND);

			} catch (IOException e) {
				e.printStackTrace();
				this.setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return intermediatePlaylist;
	}


	/**
	 * Saves the specified playlist to the application's storage directory.
	 *
	 * @param playlist the playlist to be saved
	 * @param filename the name of the playlist file, may be fully qualified
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist != null && filename != null && !"".equals(filename)){

			this.setStatus(PlaylistStatus.SAVING);

			// Replacing the loader means onDestroy, seeing SAVING, leaves this save running.
			this.loader = new Playlist.PlaylistLoader(playlist);
			if (this.loader == null)
				return;

			//  Save the playlist and broadcast the result.
			try {
				this.loader.save(this, filename);
				this.setStatus(PlaylistStatus.SAVED);
				this.broadcastSaved(filename);
				return;

			} catch (IOException e) {
				e.printStackTrace();
			}
		}

		//  Save operation was unsuccessful.
		this.setStatus(PlaylistStatus.ERROR_SAVING);
		this.broadcastError(filename, null);
	}


	/**
	 * Saves the indicated playlist status.
	 *
	 * @param status the {@link PlaylistStatus} associated with the last operation
	 */
	private void setStatus(PlaylistStatus status) {
		// Kept both in memory for broadcasts and in preferences so other components can read it
		// through getStatus.
		this.status = status;
		saveStatus("STATUS", status);
	}


	/**
	 * Shares playlist status among tasks and threads.
	 *
	 * @param key the storage key
	 * @param value the associated {@link PlaylistStatus} value
	 */
	private void saveStatus(String key, PlaylistStatus value) {
		SharedPreferences prefs = this.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
		if (prefs != null){
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null){
				editor.putString(key, value.name());
				// commit() blocks until written. Every setStatus call here comes from the worker
				// thread.
				editor.commit();
			}
		}
	}


	/**
	 * Retrieves the indicated playlist status.
	 *
	 * @return the {@link PlaylistStatus} associated with the last operation
	 */
	static PlaylistStatus getStatus(ContextWrapper context) {
		// UNKNOWN if nothing is stored. valueOf throws IllegalArgumentException for a stored name
		// that is no longer an enum constant.
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
		if (prefs != null && prefs.contains("STATUS"))
			status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		return status;
	}


	/**
	 * Indicates whether the stored status of the last operation is EXPANDING.
	 *
	 * @param context the context used to read the stored status
	 * @return <code>true</code> if a playlist is being expanded
	 */
	static boolean isExpanding(ContextWrapper context) {
		return (Audio556024_PlaylistManager.getStatus(context) == PlaylistStatus.EXPANDING);
	}


	static boolean isLoading(ContextWrapper context) {
		PlaylistStatus status = Audio556024_PlaylistManager.getStatus(context);
		// Expanding counts as loading.
		return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
	}


	static boolean isSaving(ContextWrapper context) {
		PlaylistStatus status = Audio556024_PlaylistManager.getStatus(context);
		// Expanding also counts as saving, because an expand may end in a save.
		return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
	}


	/**
	 * Creates an intent that loads the named playlist regardless of its age.
	 *
	 * @param context the calling context
	 * @param filename the playlist filename
	 * @return the load intent for this service
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(ACTION_LOAD, null, context, Audio556024_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		// Zero disables the age check, so a stale playlist still loads.
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}


	/**
	 * Broadcasts a message indicating that the current playlist has
	 * been successfully saved.
	 *
	 * @param filename the playlist filename, may be fully qualified
	 */
	private void broadcastSaved(String filename) {
		Intent message = new Intent();
		message.setAction(ACTION_BROADCAST_PLAYLIST_SAVED);
		message.addCategory(Intent.CATEGORY_DEFAULT);
		message.putExtra(EXTRA_FILENAME, filename);
		this.broadcastManager.sendBroadcast(message);
	}


	/**
	 * Broadcasts a message indicating that an error occurred while
	 * attempting to load, expand or save a playlist.
	 *
	 * @param filename the playlist filename, may be <code>null</code>
	 * @param playlistId the playlist id, may be <code>null</code>
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent message = new Intent();
		message.setAction(ACTION_BROADCAST_ERROR);
		message.addCategory(Intent.CATEGORY_DEFAULT);
		// Reports the in-memory status at send time, which is the status just set by the caller.
		message.putExtra(EXTRA_STATUS, status.name());
		if (filename != null)
			message.putExtra(EXTRA_FILENAME, filename);
		if (playlistId != null)
			message.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		this.broadcastManager.sendBroadcast(message);
	}


	/**
	 * Returns a string constant that is used to disambiguate the
	 * actions listed for this class.
	 *
	 * @return an action prefix for this class
	 */
	public static String getActionPrefix(){
		return ACTION_PREFIX;
	}

}
