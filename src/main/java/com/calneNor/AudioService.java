package com.calneNor;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/** Plays a playlist's tracks. */
public class AudioService extends Service {
	enum PlaylistPlayState { Preparing, Stopped, Playing, Paused }

	int startPosition;
	private Playlist playlist;
	private PlaylistPlayState playState = PlaylistPlayState.Stopped;

	static void onPlaylistLoaded(Playlist playlist) {
		// TODO issue 3
	}

	static void onPlaylistExpanded(Playlist playlist) {
		// TODO issue 3
	}

	String getPlayAction() { return "com.calneNor.audio.action.PLAY"; }
	String getPauseAction() { return "com.calneNor.audio.action.PAUSE"; }
	String getStopAction() { return "com.calneNor.audio.action.STOP"; }
	String getPreviousAction() { return "com.calneNor.audio.action.PREVIOUS"; }
	String getNextAction() { return "com.calneNor.audio.action.NEXT"; }

	AudioItem getCurrentItem() { return playlist != null ? playlist.getCurrentItem() : null; }
	int getCurrentPosition() { return -1; }
	int getDuration() { return -1; }
	String getNowPlayingText() { return ""; }
	PlaylistPlayState getPlayState() { return playState; }
	Playlist getPlaylist() { return playlist; }
	Playlist.RepeatMode getRepeatMode() { return playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF; }
	Playlist.PlaylistShuffleMode getShuffleMode() { return playlist != null ? playlist.shuffleMode : Playlist.PlaylistShuffleMode.SEQUENTIAL; }
	boolean isPaused() { return playState == PlaylistPlayState.Paused; }
	boolean isPlaying() { return playState == PlaylistPlayState.Playing; }
	boolean isStopped() { return playState == PlaylistPlayState.Stopped; }
	boolean isStreaming() { return false; }
	boolean isTrackLoaded() { return false; }
	void seekTo(int ms) { }
	void setKeepPosition(boolean keep) { }
	void setPlaylist(Playlist playlist) { this.playlist = playlist; }
	void setRepeatMode(Playlist.RepeatMode mode) { if (playlist != null) playlist.repeatMode = mode; }

	@Override
	public IBinder onBind(Intent intent) {
		return new LocalBinder<>(this);
	}
}
