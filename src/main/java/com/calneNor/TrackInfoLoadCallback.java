package com.calneNor;

/** Displays Track information dialog when info is available. */
final class TrackInfoLoadCallback implements TrackInfoCallback {
	private final Audio556024 a;
	private final AudioItem i;
	/**
	 * Constructor.
	 * 
	 * @param a the Audio556024 activity
	 * @param i the audio item associated with this track
	 */
	TrackInfoLoadCallback(Audio556024 a, AudioItem i) {
		super();
		this.a = a;
		this.i = i;
	}

	/*
	 * Invoked when track info is ready.  Set local fields with current track's track info and show Track Info dialog.
	 */
	@Override
	public final void onTrackInfo(TrackInfo ti) {
		// Dialog 3 is removed before dialog 2 is shown with the new values.
		a.removeDialog(3);
		a.cancelTrackInfoFallback();
		a.trackInfoTitle = i.title;
		// Null track info still shows the dialog with title and description. The other fields are
		// blank, and the Shoutcast field is always cleared.
		if (ti != null){
			a.trackInfoArtist =  ti.artist;
			a.trackInfoAlbum = ti.album;
			a.trackInfoYear = ti.year;
			a.trackInfoShoutcast =  "";
		} else {
			a.trackInfoArtist =  "";
			a.trackInfoAlbum = "";
			a.trackInfoYear = "";
			a.trackInfoShoutcast = "";
		}
		a.trackInfoDescription = i.description;

		a.updateTrackInfoText();

		a.showingTrackInfo = true;
		a.releaseTrackInfoLoader();
		a.showDialog(2);
	}
}
