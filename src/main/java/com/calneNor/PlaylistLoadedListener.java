package com.calneNor;

/*
 * Listener class for playlist loader events
 */
final class PlaylistLoadedListener implements PlaylistEventListener {
	
	/**
	 * Constructor for playlist loader listener class
	 */
	PlaylistLoadedListener(
			Audio556024 audioplayer,
			AudioItem item) {
		this.audioplayer = audioplayer;
		this.item = item;
	}

	/**
	 * The playlist load is finished
	 */
	@Override
	public final void onPlaylistLoaded(LoadedPlaylist loadedPlaylist) {
		// Pairs the loaded playlist with the item captured at construction.
		audioplayer.showTrackInfo(item, loadedPlaylist);
	}

	/**
	 * Keeps the message for status codes -3 and -1
	 */
	@Override
	public final void onPlaylistError(String s, int status) {
		// Other status codes are ignored and the previous message stays in place.
		if (status == -3 || status == -1) {
			audioplayer.lastBadHtml = s;
		}
	}

	private final Audio556024 audioplayer;
	private final AudioItem item;

}
