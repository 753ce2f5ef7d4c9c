package com.calneNor;

/*
 * Callback for loaded track info; fills in and shows the track info dialog
 */
final class TrackInfoLoadedCallback implements TrackInfoCallback {
	
	/**
	 * Constructor for callback class
	 */
	TrackInfoLoadedCallback(
			Audioplayer_1589051862_c1a5bcbb71 audioplayer,
			AudioItem item) {
		this.audioplayer = audioplayer;
		this.item = item;
	}

	/**
	 * Finished loading track info
	 */
	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		audioplayer.removeDialog(3);
		audioplayer.cancelTrackInfoFallback();

		audioplayer.trackTitle = item.title;
		// A null result still shows dialog 2, with artist, album and genre set to empty strings.
		if (trackInfo != null) {
			audioplayer.trackArtist = trackInfo.artist;
			audioplayer.trackAlbum = trackInfo.album;
			audioplayer.trackGenre = trackInfo.genre;
		} else {
			audioplayer.trackArtist = "";
			audioplayer.trackAlbum = "";
			audioplayer.trackGenre = "";
		}
		audioplayer.trackExtraInfo = "";
		audioplayer.trackDescription = item.description;
		// The text is rebuilt only after every field is set, and dialog 2 is shown last.
		audioplayer.updateTrackInfoText();
		audioplayer.trackInfoUpdated = true;
		audioplayer.releaseTrackInfoLoader();
		audioplayer.showDialog(2);
	}
	
	private final AudioItem item;
	private final Audioplayer_1589051862_c1a5bcbb71 audioplayer;

}
