package com.calneNor;

/** Displays Track information dialog when info is available. */
final class TrackInfoLoadCallback implements TrackInfoCallback {
	private final Audio556024 activity;
	private final AudioItem item;
	/**
	 * Constructor.
	 * 
	 * @param activity the Audio556024 activity
	 * @param item the audio item associated with this track
	 */
	TrackInfoLoadCallback(Audio556024 activity, AudioItem item) {
		super();
		this.activity = activity;
		this.item = item;
	}

	/*
	 * Invoked when track info is ready.  Set local fields with current track's track info and show Track Info dialog.
	 */
	@Override
	public final void onTrackInfo(TrackInfo ti) {
		// The progress dialog is removed before the info dialog is shown with the new values.
		activity.removeDialog(Audio556024.DIALOG_GETTING_TRACK_INFO);
		activity.cancelTrackInfoFallback();
		activity.trackInfoTitle = item.title;
		// Null track info still shows the dialog with title and description. The other fields are
		// blank, and the Shoutcast field is always cleared.
		if (ti != null){
			activity.trackInfoArtist =  ti.artist;
			activity.trackInfoAlbum = ti.album;
			activity.trackInfoYear = ti.year;
			activity.trackInfoShoutcast =  "";
		} else {
			activity.trackInfoArtist =  "";
			activity.trackInfoAlbum = "";
			activity.trackInfoYear = "";
			activity.trackInfoShoutcast = "";
		}
		activity.trackInfoDescription = item.description;

		activity.updateTrackInfoText();

		activity.showingTrackInfo = true;
		activity.releaseTrackInfoLoader();
		activity.showDialog(Audio556024.DIALOG_TRACK_INFO);
	}
}
