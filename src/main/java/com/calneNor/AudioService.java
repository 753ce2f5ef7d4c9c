/*
 * Runs playback on the main thread as a service that is both started and bound. Play requests pick
 * a track by index or title, load builds a fresh MediaPlayer and prepares it asynchronously, and
 * the player's callbacks move the state through Preparing, Playing, Paused and Stopped. Every
 * state change goes through setState, which mirrors it into the playlist, broadcasts it and shows
 * or removes the foreground notification. A play request for a playlist that is not held yet is
 * parked until a playlist manager reports that playlist loaded through the static hooks. The hooks
 * hop to the main thread and reach the running service through instance.
 */
package com.calneNor;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.PowerManager;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Plays a playlist's tracks with a MediaPlayer: an asset from the app's assets, a remote file or a
 * live stream from its address. Started with the play, pause, stop, previous and next actions and
 * bound by the player screen; it tells the screens what it does through local broadcasts and shows
 * a notification while a track is loaded.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
		MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener, MediaPlayer.OnSeekCompleteListener {
	enum PlaylistPlayState { Preparing, Stopped, Playing, Paused }

	private static final String EXTRA_TRACK_INDEX = "com.calneNor.extra.TRACK_INDEX";
	private static final String EXTRA_PLAYLIST_ID = "com.calneNor.extra.PLAYLIST_ID";
	private static final String EXTRA_TITLE = "com.calneNor.extra.TITLE";
	private static final String EXTRA_PLAYLIST_LOAD_INTENT = "com.calneNor.extra.PLAYLIST_LOAD_INTENT";
	private static final String CHANNEL_ID = "com.calneNor.audio.playback";
	private static final int NOTIFICATION_ID = 1;

	/** The running service, for the playlist managers' hooks; set and read on the main thread. */
	private static AudioService instance;

	/**
	 * Milliseconds to seek to when a track is prepared; used only while keepPosition is set and
	 * the value is above 0.
	 */
	int startPosition;
	private boolean keepPosition;
	private Playlist playlist;
	private PlaylistPlayState playState = PlaylistPlayState.Stopped;
	private MediaPlayer player;
	/** The track in the player; null when nothing is loaded. */
	private AudioItem loadedItem;
	/**
	 * Set in onPrepared and cleared in releasePlayer; until it is true the player is not asked for
	 * its position or duration.
	 */
	private boolean prepared;
	private LocalBroadcastManager broadcastManager;

	/** A play request that waits for its playlist to be loaded by the playlist manager. */
	private boolean playPending;
	/**
	 * When pendingPlaylistId is null, the next loaded playlist with any id satisfies the parked
	 * request.
	 */
	private String pendingPlaylistId;
	private int pendingIndex;
	private String pendingTitle;

	/** Called on a manager's worker thread with a playlist it has just loaded. */
	static void onPlaylistLoaded(Playlist playlist) {
		postFollow(playlist, true);
	}

	/** Called on a manager's worker thread with the playlist it has just expanded. */
	static void onPlaylistExpanded(Playlist playlist) {
		postFollow(playlist, false);
	}

	private static void postFollow(final Playlist list, final boolean loaded) {
		if (list == null) {
			return;
		}
		// The hop to the main looper keeps all reads and writes of the service's fields on the
		// main thread.
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				// Read when the runnable runs rather than when it was posted, so a service
				// destroyed in between is skipped.
				AudioService service = instance;
				if (service == null) {
					return;
				}
				// Only a loaded list can satisfy the parked request. An expanded list, or a loaded
				// list while nothing is parked, only updates the list being played.
				if (loaded && service.playPending && service.isPendingPlaylist(list)) {
					service.playPending = false;
					service.setPlaylist(list);
					service.play(findTrack(list, service.pendingIndex, service.pendingTitle));
				}
				else {
					service.follow(list);
				}
			}
		});
	}

	String getPlayAction() {
		return "com.calneNor.audio.action.PLAY";
	}

	String getPauseAction() {
		return "com.calneNor.audio.action.PAUSE";
	}

	String getStopAction() {
		return "com.calneNor.audio.action.STOP";
	}

	String getPreviousAction() {
		return "com.calneNor.audio.action.PREVIOUS";
	}

	String getNextAction() {
		return "com.calneNor.audio.action.NEXT";
	}

	/** The track being played, or else the playlist's current track. */
	AudioItem getCurrentItem() {
		// Between tracks, with nothing loaded, it falls back to the playlist's current item; with
		// no playlist either it gives null.
		return loadedItem != null ? loadedItem : playlist != null ? playlist.getCurrentItem() : null;
	}

	int getCurrentPosition() {
		// -1 means no track is prepared; the player is queried only after onPrepared has run.
		return isTrackLoaded() ? player.getCurrentPosition() : -1;
	}

	int getDuration() {
		return isTrackLoaded() ? player.getDuration() : -1;
	}

	String getNowPlayingText() {
		return loadedItem != null && loadedItem.title != null ? loadedItem.title : "";
	}

	PlaylistPlayState getPlayState() {
		return playState;
	}

	Playlist getPlaylist() {
		return playlist;
	}

	Playlist.RepeatMode getRepeatMode() {
		return playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
	}

	Playlist.PlaylistShuffleMode getShuffleMode() {
		return playlist != null ? playlist.shuffleMode : Playlist.PlaylistShuffleMode.SEQUENTIAL;
	}

	boolean isPaused() {
		return playState == PlaylistPlayState.Paused;
	}

	boolean isPlaying() {
		return playState == PlaylistPlayState.Playing;
	}

	boolean isStopped() {
		return playState == PlaylistPlayState.Stopped;
	}

	boolean isStreaming() {
		// True only while a STREAM track is actually playing; a paused or preparing stream gives
		// false.
		return isPlaying() && loadedItem != null && loadedItem.type.isLiveStream();
	}

	boolean isTrackLoaded() {
		return player != null && prepared;
	}

	void setKeepPosition(boolean keep) {
		keepPosition = keep;
	}

	void setRepeatMode(Playlist.RepeatMode mode) {
		if (playlist != null) {
			playlist.repeatMode = mode;
		}
	}

	void seekTo(int ms) {
		if (isTrackLoaded()) {
			player.seekTo(ms);
		}
	}

	void setPlaylist(Playlist playlist) {
		this.playlist = playlist;
		if (playlist != null) {
			// The new playlist takes the service's current state, so its own playState agrees with
			// the player.
			playlist.playState = playState;
		}
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// Cleared in onDestroy only if it still points to this service, so an older service's
		// teardown never unsets a newer one.
		instance = this;
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		releasePlayer();
		if (instance == this) {
			instance = null;
		}
		super.onDestroy();
	}

	@Override
	public IBinder onBind(Intent intent) {
		return new LocalBinder<>(this);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// A null intent gives no action, so nothing below matches.
		String action = intent != null ? intent.getAction() : null;
		if (getPlayAction().equals(action)) {
			// Without a TRACK_INDEX extra the current index is used, or 0 when no playlist is
			// held.
			int index = intent.getIntExtra(EXTRA_TRACK_INDEX, playlist != null ? playlist.getCurrentIndex() : 0);
			String id = intent.getStringExtra(EXTRA_PLAYLIST_ID);
			String title = intent.getStringExtra(EXTRA_TITLE);
			PendingIntent loadIntent = intent.getParcelableExtra(EXTRA_PLAYLIST_LOAD_INTENT);
			// Parks the request when a load intent is given and either no playlist is held or the
			// given id names neither the held playlist's id nor its detailsClass. e.g. holding
			// "a", an id of "b" parks the request, while a null id plays from the held playlist.
			if (loadIntent != null && (playlist == null || id != null && !id.equals(playlist.id)
			                                                           && !id.equals(playlist.detailsClass))) {
				// The playlist is not here: the manager loads it and onPlaylistLoaded plays it.
				playPending = true;
				pendingPlaylistId = id;
				pendingIndex = index;
				pendingTitle = title;
				try {
					loadIntent.send();
				}
				catch (PendingIntent.CanceledException e) {
					// If the load intent can no longer be sent, the request is dropped and nothing
					// plays.
					playPending = false;
				}
			}
			else if (playlist != null) {
				// With no playlist and no load intent the request is ignored.
				play(findTrack(playlist, index, title));
			}
		}
		else if (getPauseAction().equals(action)) {
			// Only a playing track pauses; a track still Preparing is not paused and starts once
			// prepared.
			if (playState == PlaylistPlayState.Playing) {
				player.pause();
				setState(PlaylistPlayState.Paused);
			}
		}
		else if (getStopAction().equals(action)) {
			stop();
		}
		else if (getPreviousAction().equals(action)) {
			// The playlist moves its own current index, and when it returns true whatever has
			// become current is loaded.
			if (playlist != null && playlist.previous()) {
				load(playlist.getCurrentItem());
			}
		}
		else if (getNextAction().equals(action)) {
			if (playlist != null && playlist.next(Playlist.NextTrackEventType.MANUAL)) {
				load(playlist.getCurrentItem());
			}
		}
		// With START_NOT_STICKY the system does not restart the service after its process is
		// killed, so playback is not restored.
		return START_NOT_STICKY;
	}

	/** The index, unless a title was given that names another track of the list. */
	private static int findTrack(Playlist list, int index, String title) {
		// e.g. index 2 with title "Intro": if track 2 is titled "Outro" and track 0 "Intro", 0 is
		// returned; if no title matches, 2 is kept.
		AudioItem item = list.getItem(index);
		if (title != null && (item == null || !title.equals(item.title))) {
			for (int i = 0; i < list.size(); i++) {
				if (title.equals(list.getItem(i).title)) {
					return i;
				}
			}
		}
		return index;
	}

	private boolean isPendingPlaylist(Playlist list) {
		return pendingPlaylistId == null || pendingPlaylistId.equals(list.id)
		       || pendingPlaylistId.equals(list.detailsClass);
	}

	/** Takes the manager's new copy of the playlist being played, keeping its track and modes. */
	private void follow(Playlist list) {
		// Ignored when nothing is being played, when the new list is the same object, when the new
		// copy is empty, or when it is a different playlist.
		if (playlist == null || list == playlist || list.size() == 0 || !playlist.isSamePlaylist(list)) {
			return;
		}
		AudioItem current = getCurrentItem();
		// The playing track is found again by its address, since its index may differ in the new
		// copy; repeat and shuffle modes are carried over.
		int index = current != null ? list.indexOfUri(current.uri) : -1;
		list.setCurrentIndex(index);
		list.repeatMode = playlist.repeatMode;
		list.shuffleMode = playlist.shuffleMode;
		setPlaylist(list);
	}

	/** Plays the track at the index; a paused track resumes and a playing one goes on. */
	private void play(int index) {
		// An out-of-range index does nothing; callers reach this only with a non-null playlist.
		if (!playlist.isValidIndex(index)) {
			return;
		}
		AudioItem item = playlist.getItem(index);
		// For the same track at the current index, Paused resumes while Playing or Preparing is
		// left alone, so a repeated play never restarts a track.
		if (player != null && item.isSameTrack(loadedItem) && playlist.isCurrentIndex(index)) {
			if (playState == PlaylistPlayState.Paused) {
				player.start();
				setState(PlaylistPlayState.Playing);
			}
			return;
		}
		playlist.setCurrentIndex(index);
		load(item);
	}

	private void load(AudioItem item) {
		// releasePlayer clears loadedItem, so the new item must be assigned after it.
		releasePlayer();
		loadedItem = item;
		player = new MediaPlayer();
		player.setAudioStreamType(AudioManager.STREAM_MUSIC);
		player.setWakeMode(getApplicationContext(), PowerManager.PARTIAL_WAKE_LOCK);
		player.setOnPreparedListener(this);
		player.setOnCompletionListener(this);
		player.setOnErrorListener(this);
		player.setOnSeekCompleteListener(this);
		// Preparing is set before the data source, so the screens and the notification change at
		// once; the title broadcast reads loadedItem, which is already the new item.
		setState(PlaylistPlayState.Preparing);
		broadcast(new Intent("com.calneNor.broadcast.NOW_PLAYING_TEXT_CHANGED")
		          .putExtra("com.calneNor.extra.NOW_PLAYING_TEXT", getNowPlayingText()));
		broadcast(new Intent("com.calneNor.broadcast.TRACK_CHANGED"));
		// openFd, setDataSource and prepareAsync can throw IOException or runtime exceptions such
		// as IllegalStateException; any of them ends in fail().
		try {
			if (item.isAsset()) {
				AssetFileDescriptor fd = getAssets().openFd(item.getAssetPath(playlist != null ? playlist.folder : null));
				try {
					player.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
				}
				finally {
					// Closed as soon as setDataSource returns, even when it threw.
					fd.close();
				}
			}
			else {
				player.setDataSource(item.uri);
			}
			// Returns at once; playback starts in onPrepared, or onError reports the failure.
			player.prepareAsync();
		}
		catch (IOException | RuntimeException e) {
			fail();
		}
	}

	@Override
	public void onPrepared(MediaPlayer mp) {
		// Ignores callbacks that do not come from the current player.
		if (mp != player) {
			return;
		}
		prepared = true;
		if (keepPosition && startPosition > 0) {
			// The seek comes before start, so playback begins at the kept position.
			mp.seekTo(startPosition);
		}
		mp.start();
		setState(PlaylistPlayState.Playing);
	}

	@Override
	public void onCompletion(MediaPlayer mp) {
		if (mp != player) {
			return;
		}
		// The playlist decides from COMPLETED whether another track follows; if none does, the
		// service stops.
		if (playlist != null && playlist.next(Playlist.NextTrackEventType.COMPLETED)) {
			load(playlist.getCurrentItem());
		}
		else {
			stop();
		}
	}

	@Override
	public boolean onError(MediaPlayer mp, int what, int extra) {
		if (mp == player) {
			fail();
		}
		// Returning true marks the error as handled, so MediaPlayer does not call onCompletion
		// afterwards and a failed track does not advance the list.
		return true;
	}

	@Override
	public void onSeekComplete(MediaPlayer mp) {
		if (mp == player && prepared) {
			// Sends the position the seek landed on, read once the seek has finished.
			broadcast(new Intent("com.calneNor.broadcast.POSITION_CHANGED")
			          .putExtra("com.calneNor.extra.SEEK_POSITION", mp.getCurrentPosition()));
		}
	}

	private void stop() {
		releasePlayer();
		setState(PlaylistPlayState.Stopped);
		broadcast(new Intent("com.calneNor.broadcast.NOW_PLAYING_TEXT_CHANGED")
		          .putExtra("com.calneNor.extra.NOW_PLAYING_TEXT", ""));
		// stopSelf ends the started service; while a screen is still bound, the service stays
		// alive until that screen unbinds.
		stopSelf();
	}

	/** The track cannot be played: the player is dropped and the screens get the error line. */
	private void fail() {
		// Read before releasePlayer, which clears loadedItem and would leave the title empty;
		// unlike stop, this does not stop the service.
		String title = getNowPlayingText();
		releasePlayer();
		// Stopped goes first: the screen blanks its title on it, and the error line then stays.
		setState(PlaylistPlayState.Stopped);
		broadcast(new Intent("com.calneNor.broadcast.ERROR")
		          .putExtra("com.calneNor.extra.ERROR_MESSAGE", getString(R.string.unable_to_play, title)));
	}

	private void releasePlayer() {
		if (player != null) {
			player.release();
			player = null;
		}
		// Cleared even when there is no player, so position, duration and the now-playing text
		// fall back at once.
		prepared = false;
		loadedItem = null;
	}

	private void setState(PlaylistPlayState state) {
		playState = state;
		if (playlist != null) {
			playlist.playState = state;
		}
		// Receivers get the state as its enum name, so renaming a constant changes what they
		// receive.
		broadcast(new Intent("com.calneNor.broadcast.STATE_CHANGED")
		          .putExtra("com.calneNor.extra.STATE", state.name())
		          .putExtra("com.calneNor.extra.PLAYER_TYPE", 0));
		if (state == PlaylistPlayState.Stopped) {
			// true removes the notification together with the foreground state.
			stopForeground(true);
		}
		else {
			// Every state other than Stopped calls startForeground again, which replaces the
			// notification so that its icon and ongoing flag follow the new state.
			startForeground(NOTIFICATION_ID, buildNotification());
		}
	}

	private void broadcast(Intent intent) {
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastManager.sendBroadcast(intent);
	}

	/** The now-playing notification; tapping it opens the playlist's screen. */
	private android.app.Notification buildNotification() {
		if (Build.VERSION.SDK_INT >= 26) {
			NotificationManager manager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
			// Creating a channel that already exists leaves it as it is, so this runs on every
			// build without a check.
			manager.createNotificationChannel(new NotificationChannel(CHANNEL_ID,
				getString(R.string.audio_playback_notification_channel), NotificationManager.IMPORTANCE_LOW));
		}
		Intent open;
		if (playlist != null && playlist.detailsClass != null) {
			// Opens the playlist's own screen by class name when it has one, else the app's launch
			// screen; fromNotification is added in both cases.
			open = new Intent().setClassName(this, playlist.detailsClass);
		}
		else {
			open = getPackageManager().getLaunchIntentForPackage(getPackageName());
		}
		open.putExtra("fromNotification", true);
		// Request code 0 with FLAG_UPDATE_CURRENT keeps one PendingIntent whose extras are
		// replaced by this intent's on each build.
		PendingIntent content = PendingIntent.getActivity(this, 0, open, PendingIntent.FLAG_UPDATE_CURRENT);
		// Shows the pause icon while paused and the play icon otherwise, and is ongoing in every
		// state except Paused.
		return new NotificationCompat.Builder(this, CHANNEL_ID)
			.setSmallIcon(playState == PlaylistPlayState.Paused ? R.drawable.ic_pause : R.drawable.ic_play)
			.setContentTitle(getNowPlayingText())
			.setContentText(playlist != null ? playlist.name : null)
			.setContentIntent(content)
			.setOngoing(playState != PlaylistPlayState.Paused)
			.build();
	}
}
