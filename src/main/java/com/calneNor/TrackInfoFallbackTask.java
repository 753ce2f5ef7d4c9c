package com.calneNor;

/** Fallback task for when track info cannot be retrieved, uses track title and description only. */
final class TrackInfoFallbackTask implements Runnable {
	private final Audio556024 activity;
	private final AudioItem item;
	/**
	 * Constructor.
	 * 
	 * @param activity the Audio556024 activity
	 * @param item the audio item associated with this track
	 */
	TrackInfoFallbackTask(Audio556024 activity, AudioItem item) {
		super();
		this.activity = activity;
		this.item = item;
	}

	@Override
	public final void run() {
		// Sets the same fields as TrackInfoLoadCallback does for null info, but releases the
		// loader before the fields are set rather than after.
		activity.removeDialog(Audio556024.DIALOG_GETTING_TRACK_INFO);
		activity.cancelTrackInfoFallback();
		activity.releaseTrackInfoLoader();

		activity.trackInfoTitle = item.title;
		activity.trackInfoArtist =  "";
		activity.trackInfoAlbum = "";
		activity.trackInfoYear = "";
		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = item.description;

		activity.updateTrackInfoText();

		activity.showingTrackInfo = true;
		activity.showDialog(Audio556024.DIALOG_TRACK_INFO);
	}
}
