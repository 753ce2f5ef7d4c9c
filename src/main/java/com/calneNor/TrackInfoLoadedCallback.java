package com.calneNor;

/*
 * Callback for loaded track info; fills in and shows the track info dialog
 */
final class TrackInfoLoadedCallback implements TrackInfoCallback {
	
	/**
	 * Constructor for callback class
	 */
	TrackInfoLoadedCallback(
			Audio556024 audioplayer,
			AudioItem item) {
		this.audioplayer = audioplayer;
		this.item = item;
	}

	/**
	 * Finished loading track info
	 */
	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		audioplayer.removeDialog(Audio556024.DIALOG_GETTING_TRACK_INFO);
		audioplayer.cancelTrackInfoFallback();

		audioplayer.trackInfoTitle = item.title;
		// A null result still shows the info dialog, with artist, album and year set to empty strings.
		if (trackInfo != null) {
			audioplayer.trackInfoArtist = trackInfo.artist;
			audioplayer.trackInfoAlbum = trackInfo.album;
			audioplayer.trackInfoYear = trackInfo.year;
		} else {
			audioplayer.trackInfoArtist = "";
			audioplayer.trackInfoAlbum = "";
			audioplayer.trackInfoYear = "";
		}
		audioplayer.trackInfoShoutcast = "";
		audioplayer.trackInfoDescription = item.description;
		// The text is rebuilt only after every field is set, and the info dialog is shown last.
		audioplayer.updateTrackInfoText();
		audioplayer.showingTrackInfo = true;
		audioplayer.releaseTrackInfoLoader();
		audioplayer.showDialog(Audio556024.DIALOG_TRACK_INFO);
	}
	
	private final AudioItem item;
	private final Audio556024 audioplayer;

}
