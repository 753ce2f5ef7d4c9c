/*
 * Background IntentService that loads a playlist from a file, expands the current playlist with
 * tracks read from string-array resources, and saves a playlist, reporting each outcome by local
 * broadcast. Work intents run one at a time on the service's worker thread, while CANCEL is also
 * seen first in onStartCommand on the main thread, which sets a flag and cancels the active loader
 * or expander through volatile fields. The current playlist sits in a static field shared by all
 * three actions, so EXPAND and SAVE act on whatever LOAD or setCurrentPlaylist stored last. Every
 * status change is written to shared preferences, so other components can read progress through
 * the static status helpers.
 */
package com.calneNor;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio556026_PlaylistManager extends IntentService
{
	private android.support.v4.content.LocalBroadcastManager broadcaster;
	/**
	 * Set only by CANCEL on the main thread and never reset in this instance, so once set, later
	 * LOAD and EXPAND requests handled by the same instance end as cancelled.
	 */
	private volatile boolean cancelRequested;
	/**
	 * Changed only through setStatus, so it always matches the STATUS preference written by this
	 * instance.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Volatile because the worker thread assigns these while onStartCommand and onDestroy read
	 * them on the main thread; savePlaylist also replaces the loader.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	/**
	 * Static, so it outlives each service instance and is shared with callers of the static
	 * accessors.
	 */
	private static Playlist currentPlaylist = null;
	  
	public Audio556026_PlaylistManager()
	{
		super("Audio556026_PlaylistManager");
	}
	  
	static void setCurrentPlaylist(Playlist currentPlaylist)
	{
		Audio556026_PlaylistManager.currentPlaylist = currentPlaylist;
	}
	  
	static Playlist getCurrentPlaylist()
	{
		return currentPlaylist;
	}
	  
	@Override
	public void onCreate()
	{
		super.onCreate();
		this.broadcaster = android.support.v4.content.LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy()
	{
		// A loader is left alone while saving, so a save still in progress is not marked cancelled
		// when the service is destroyed.
		if ((this.status != PlaylistStatus.SAVING) && (this.loader != null) && ((
	      this.loader.isRunning()) || (this.loader.isPending())))
			this.loader.state = Playlist.PlaylistLoader.State.CANCELLED;
		if ((this.expander != null) && ((this.expander.isRunning()) || (this.expander.isPending())))
			this.expander.cancel();
		super.onDestroy();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		// Handled here because onHandleIntent is busy with the running job; the CANCEL intent is
		// still queued afterwards and reaches the empty branch there.
		if ((intent != null) && ("com.calneNor.Audio556026.PlaylistManager.action.CANCEL".equals(intent.getAction())))
		{
			this.cancelRequested = true;
			if (this.loader != null)
				this.loader.state = Playlist.PlaylistLoader.State.CANCELLED;
			if (this.expander != null)
				this.expander.cancel();
			stopSelf();
		}
		return super.onStartCommand(intent, flags, startId);
	}

	/**
	* 백그라운드로 Playlist 불러오기/확장/저장 처리.. 
	*/
	@Override
	protected void onHandleIntent(Intent workIntent)
	{
		//조건에 맞으면 수행--> load(playlist-get), expand(playlist-set), save(playlist), cancel
		if (workIntent != null)
		{
			// A null or unknown action matches no branch, and nothing is done.
			String action = workIntent.getAction();
			
			//Playlist 불러오기
			if ("com.calneNor.Audio556026.PlaylistManager.action.LOAD".equals(action))
			{
				setStatus(PlaylistStatus.LOADING);	//LOADING
				String filename = workIntent.getStringExtra("com.calneNor.PlaylistManager.extra.FILENAME");
				// Without the extra, the maximum age is one day; createLoadIntent passes 0, which
				// turns the age check off.
				long maxAgeMillis = workIntent.getLongExtra("com.calneNor.PlaylistManager.extra.MAX_AGE_MILLISECS", DateUtils.DAY_IN_MILLIS);
				if ((filename != null) && (!"".equals(filename)))
				{
					Playlist playlist = loadPlaylist(filename, maxAgeMillis);	//playlist 불러오기
					// Cancellation is checked only after the load returns, so a cancel that
					// arrives during loading reports CANCELLED_LOADING even if a playlist was
					// built; an expander left over from an earlier EXPAND in this instance counts
					// too.
					if ((this.cancelRequested) || ((this.loader != null) && (this.loader.isCancelled())) || ((this.expander != null) && (this.expander.isCancelled())))
					{
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}
					else if (playlist != null)
					{
						if (playlist != null)
						{
							Intent intent = new Intent();
							intent.setAction(getActionPrefix() + "broadcast.PLAYLIST_LOADED");
							intent.addCategory("android.intent.category.DEFAULT");
							// The static playlist is replaced before broadcasting, so receivers
							// calling getCurrentPlaylist see the new one.
							currentPlaylist = playlist;
							intent.putExtra("com.calneNor.PlaylistManager.extra.FILENAME", filename);
							intent.putExtra("com.calneNor.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
							broadcaster.sendBroadcast(intent);
						}
					}
					else
					{
						// The status sent here is whatever loadPlaylist left: STALE, NOT_FOUND,
						// ERROR_LOADING, or still LOADING when the loader failed.
						Intent intent = new Intent();
						intent.setAction(getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED");
						intent.addCategory("android.intent.category.DEFAULT");
						intent.putExtra("com.calneNor.PlaylistManager.extra.STATUS", this.status.name());
						intent.putExtra("com.calneNor.PlaylistManager.extra.FILENAME", filename);
						this.broadcaster.sendBroadcast(intent);
					}
				}
				else
				{
					// Reached for a null or empty filename, before any loader is created.
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			}
			//Playlist 확장하기
			else if ("com.calneNor.Audio556026.PlaylistManager.action.EXPAND".equals(action))
			{
				setStatus(PlaylistStatus.EXPANDING);	//EXPANDING
				// A local copy is used so that a setCurrentPlaylist call during the expansion does
				// not change which playlist is expanded.
				Playlist currentPlaylist = Audio556026_PlaylistManager.currentPlaylist;
				if (currentPlaylist != null)
				{
					String playlistID = currentPlaylist.id;
					
					// A missing extra gives ID 0, and getStringArray throws
					// Resources.NotFoundException for an ID that does not exist.
					int filesResArrayID = workIntent.getIntExtra("com.calneNor.PlaylistManager.extra.FILES_RES_ID", 0);
					int titlesResArrayID = workIntent.getIntExtra("com.calneNor.PlaylistManager.extra.TITLES_RES_ID", 0);
					int descriptionsResArrayID = workIntent.getIntExtra("com.calneNor.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
					int trackTypesResArrayID = workIntent.getIntExtra("com.calneNor.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
					String saveFilename = workIntent.getStringExtra("com.calneNor.PlaylistManager.extra.FILENAME");
					// A null filename passes this test because "".equals(null) is false;
					// savePlaylist then reports ERROR_SAVING.
					boolean shouldSave = (!"".equals(saveFilename)) && (workIntent.getBooleanExtra("com.calneNor.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false));
					Playlist expandedPlaylist = null;
					if (this.cancelRequested)
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, currentPlaylist.id);
						return;
					}
					else if (currentPlaylist != null)
					{
						//expand
						Resources resources = getResources();
						if (resources != null)
						{
							// Kept in a field so that CANCEL from onStartCommand or onDestroy can
							// reach it while addTracks and build run.
							this.expander = new Playlist.PlaylistExpander(currentPlaylist.id, currentPlaylist.name);
							if (this.expander != null)
							{
								String[] files = resources.getStringArray(filesResArrayID);
								String[] titles = resources.getStringArray(titlesResArrayID);
								String[] descriptions = resources.getStringArray(descriptionsResArrayID);
								String[] trackTypesStrs = resources.getStringArray(trackTypesResArrayID);
								Playlist.PlaylistExpander expander = this.expander;
								// The path parts and default type are copied from the current
								// playlist, so added tracks are resolved the same way as the
								// existing ones.
								expander.basePath = currentPlaylist.basePath;
								expander.fileSuffix = currentPlaylist.fileSuffix;
								expander.filePrefix = currentPlaylist.filePrefix;
								expander.defaultType = currentPlaylist.defaultType;
								expandedPlaylist = expander.addTracks(files, titles, descriptions, trackTypesStrs).build();
							}
						}
					}
					
					// A cancelled expander takes precedence over a playlist that was built anyway.
					if ((this.expander != null) && (this.expander.isCancelled()))
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistID);
					}
					else if (expandedPlaylist != null)
					{
						setStatus(PlaylistStatus.EXPANDED);
						// AudioService is told before the broadcast and before the static playlist
						// is replaced.
						AudioService.onPlaylistExpanded(expandedPlaylist);
						if (expandedPlaylist != null)
						{
							Intent intent = new Intent();
							intent.setAction(getActionPrefix() + "broadcast.PLAYLIST_EXPANDED");
							intent.addCategory("android.intent.category.DEFAULT");
							Audio556026_PlaylistManager.currentPlaylist = expandedPlaylist;
							intent.putExtra("com.calneNor.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.id);
							this.broadcaster.sendBroadcast(intent);
						}
						//저장하기
						if (shouldSave)
						{
							// The save runs after the EXPANDED broadcast and moves the status on
							// to SAVED or ERROR_SAVING.
							savePlaylist(expandedPlaylist, saveFilename);
						}
					}
					else
					{
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistID);
					}
				}
				else
				{
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			}
			//Playlist 저장
			else if ("com.calneNor.Audio556026.PlaylistManager.action.SAVE".equals(action))
			{
				setStatus(PlaylistStatus.SAVING);	//SAVING
				String saveFilename = workIntent.getStringExtra("com.calneNor.PlaylistManager.extra.FILENAME");
				// Saves the static current playlist; if it is null, this ends in ERROR_SAVING.
				savePlaylist(currentPlaylist, saveFilename);
			}
			else if ("com.calneNor.Audio556026.PlaylistManager.action.CANCEL".equals(action)){}
		}
	}

	private Playlist loadPlaylist(String filename, long maxAgeMillis)
	{
		Playlist playlist = null;
		this.loader = new Playlist.PlaylistLoader();
		if (this.loader != null)
			try
			{
				// The time is taken before loading, so age is measured from the start of the load.
				long currentTimeMillis = System.currentTimeMillis();
				
				this.loader.load(this, filename);
				if ((!this.loader.isCancelled()) && (!this.loader.isFailed()))
				{
					long timeSinceLastUpdate = currentTimeMillis - this.loader.timestamp;
					// For example, with the one-day default of 86,400,000 ms, a timestamp two days
					// old gives STALE and a null result; a timestamp in the future gives a
					// negative difference and is also stale unless maxAgeMillis is 0 or less.
					if ((maxAgeMillis <= 0L) || ((timeSinceLastUpdate >= 0L) && (timeSinceLastUpdate <= maxAgeMillis)))
					{
						playlist = this.loader.toPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						AudioService.onPlaylistLoaded(playlist);
					}
					else
					{
						setStatus(PlaylistStatus.STALE);
					}
				}
				else
				{
					// A cancelled or failed load returns null without changing the status, which
					// stays LOADING.
					return playlist;
				}
			}
			catch (FileNotFoundException fileNotFoundException)
			{
				// This catch must precede the IOException one, since FileNotFoundException is a
				// subclass.
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch (IOException ioException)
			{
				ioException.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		return playlist;
	}

	private void savePlaylist(Playlist playlist, String filename)
	{
		//Playlist를 파일에 저장하는 메소드
		if ((playlist != null) && (filename != null) && (!"".equals(filename)))
		{
			setStatus(PlaylistStatus.SAVING);
			// The save goes through a loader wrapping the playlist, kept in the field so that
			// onDestroy skips cancelling it during SAVING.
			this.loader = new Playlist.PlaylistLoader(playlist);
			if (this.loader == null)
				return;
			try
			{
				this.loader.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				broadcastSaved(filename);
				return;
			}
			catch (IOException ioException)
			{
				ioException.printStackTrace();
			}
		}
		// Reached for a null playlist, a null or empty filename, or an IOException from save.
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

	private void setStatus(PlaylistStatus status)
	{
		this.status = status;
		// Persisted with commit, which writes synchronously, so other components reading the
		// preference see the new status at once.
		saveStatusPreference("STATUS", status);
	}

	private void saveStatusPreference(String key, PlaylistStatus status)
	{
		//Save Status as Preferences
		SharedPreferences prefs = getSharedPreferences("com.calneNor.Audio556026.PlaylistManager", 0);
		if (prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null)
			{
				editor.putString(key, status.name());
				editor.commit();
			}
		}
	}

	static PlaylistStatus getStatus(ContextWrapper contextWrapper)
	{
		PlaylistStatus playlistStatus = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = contextWrapper.getSharedPreferences("com.calneNor.Audio556026.PlaylistManager", 0);
		if ((prefs != null) && (prefs.contains("STATUS")))
			playlistStatus = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		return playlistStatus;
	}

	static boolean isExpanding(ContextWrapper contextWrapper)
	{
		// Read from preferences, so a status such as EXPANDING stays reported until a later
		// setStatus overwrites it, even after the service has stopped.
		return getStatus(contextWrapper) == PlaylistStatus.EXPANDING;
	}

	static boolean isLoadingOrExpanding(ContextWrapper contextWrapper)
	{
		PlaylistStatus playlistStatus = getStatus(contextWrapper);
		return (playlistStatus == PlaylistStatus.LOADING) || (playlistStatus == PlaylistStatus.EXPANDING);
	}

	static boolean isSavingOrExpanding(ContextWrapper contextWrapper)
	{
		PlaylistStatus playlistStatus = getStatus(contextWrapper);
		return (playlistStatus == PlaylistStatus.SAVING) || (playlistStatus == PlaylistStatus.EXPANDING);
	}

	static Intent createLoadIntent(Context context, String filename)
	{
		Intent intent = new Intent("com.calneNor.Audio556026.PlaylistManager.action.LOAD", null, context, Audio556026_PlaylistManager.class);
		intent.putExtra("com.calneNor.PlaylistManager.extra.FILENAME", filename);
		// A maximum age of 0 accepts a saved playlist of any age.
		intent.putExtra("com.calneNor.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
		return intent;
	}

	private void broadcastSaved(String filename)
	{
		Intent intent = new Intent();
		intent.setAction(getActionPrefix() + "broadcast.PLAYLIST_SAVED");
		intent.addCategory("android.intent.category.DEFAULT");
		intent.putExtra("com.calneNor.PlaylistManager.extra.FILENAME", filename);
		this.broadcaster.sendBroadcast(intent);
	}

	private void broadcastError(String filename, String playlistID)
	{
		Intent intent = new Intent();
		intent.setAction(getActionPrefix() + "broadcast.ERROR");
		intent.addCategory("android.intent.category.DEFAULT");
		// The current status name lets receivers tell cancellation, a missing file and other
		// failures apart.
		intent.putExtra("com.calneNor.PlaylistManager.extra.STATUS", this.status.name());
		if (filename != null)
			intent.putExtra("com.calneNor.PlaylistManager.extra.FILENAME", filename);
		if (playlistID != null)
			intent.putExtra("com.calneNor.PlaylistManager.extra.PLAYLIST_ID", playlistID);
		this.broadcaster.sendBroadcast(intent);
	}

	public static String getActionPrefix()
	{
		// Every broadcast action is this prefix followed by "broadcast." and an event name, for
		// example "broadcast.PLAYLIST_SAVED".
		return "com.calneNor.Audio556026.PlaylistManager.";
	}
}
