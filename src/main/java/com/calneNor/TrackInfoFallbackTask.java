package com.calneNor;

/** Fallback task for when track info cannot be retrieved, uses track title and description only. */
final class TrackInfoFallbackTask implements Runnable {
	private final Audio556024 a;
	private final AudioItem i;
	/**
	 * Constructor.
	 * 
	 * @param a the Audio556024 activity
	 * @param i the audio item associated with this track
	 */
	TrackInfoFallbackTask(Audio556024 a, AudioItem i) {
		super();
		this.a = a;
		this.i = i;
	}

	@Override
	public final void run() {
		// Sets the same fields as TrackInfoLoadCallback does for null info, but releases the
		// loader before the fields are set rather than after.
		a.removeDialog(3);
		a.cancelTrackInfoFallback();
		a.releaseTrackInfoLoader();

		a.trackInfoTitle = i.title;
		a.trackInfoArtist =  "";
		a.trackInfoAlbum = "";
		a.trackInfoYear = "";
		a.trackInfoShoutcast = "";
		a.trackInfoDescription = i.description;

		a.updateTrackInfoText();

		a.showingTrackInfo = true;
		a.showDialog(2);
	}
}
