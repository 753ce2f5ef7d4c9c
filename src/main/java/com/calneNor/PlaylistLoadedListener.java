package com.calneNor;

/*
 * Listener class for playlist loader events
 */
final class PlaylistLoadedListener implements PlaylistLoader.PlaylistEventListener {
	
	/**
	 * Constructor for playlist loader listener class
	 */
	PlaylistLoadedListener(
			Audioplayer_1589051862_c1a5bcbb71 audioplayer,
			AudioItem item) {
		this.audioplayer = audioplayer;
		this.item = item;
	}

	/**
	 * The playlist load is finished
	 */
	@Override
	public final void onLoaded(LoadedPlaylist loadedPlaylist) {
		// Pairs the loaded playlist with the item captured at construction.
		audioplayer.handlePlaylistLoaded(item, loadedPlaylist);
	}

	/**
	 * Keeps the message for status codes -3 and -1
	 */
	@Override
	public final void onStatus(String s, int status) {
		// Other status codes are ignored and the previous message stays in place.
		if (status == -3 || status == -1) {
			audioplayer.playlistStatusMessage = s;
		}
	}

	private final Audioplayer_1589051862_c1a5bcbb71 audioplayer;
	private final AudioItem item;

}
