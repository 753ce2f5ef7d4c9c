package com.calneNor;

/*
 * Runnable that shows the track info dialog with empty track details
 */
final class TrackInfoFallbackRunnable implements Runnable {
	
	/**
	 * Constructor for class
	 */
	TrackInfoFallbackRunnable(
			Audio556024 audioplayer,
			AudioItem item) {
		this.audioplayer = audioplayer;
		this.item = item;
	}
	
	/**
	 * Display dialog box with only the item's own info
	 */
	@Override
	public final void run() {
		// Same result as the loaded callback with a null result, but the loader is released before
		// the fields are set.
		audioplayer.removeDialog(Audio556024.DIALOG_GETTING_TRACK_INFO);
		audioplayer.cancelTrackInfoFallback();
		audioplayer.releaseTrackInfoLoader();
		audioplayer.trackInfoTitle = item.title;
		audioplayer.trackInfoArtist = "";
		audioplayer.trackInfoAlbum = "";
		audioplayer.trackInfoYear = "";
		audioplayer.trackInfoShoutcast = "";
		audioplayer.trackInfoDescription = item.description;
		audioplayer.updateTrackInfoText();
		audioplayer.showingTrackInfo = true;
		// The info dialog is shown only after the text is rebuilt from the fields above.
		audioplayer.showDialog(Audio556024.DIALOG_TRACK_INFO);
	}

	private final AudioItem item;
	private final Audio556024 audioplayer;

}
