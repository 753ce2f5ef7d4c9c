package com.calneNor;

/** Receives the result of loading the playlist of a track. */
final class PlaylistCallback implements PlaylistEventListener {
	/**
	 * The activity and item are kept until a result arrives. Error reasons other than -3 and -1
	 * are dropped without any feedback.
	 */
	private final Audio556024 activity;
	private final AudioItem item;
	/**
	 * Constructor.
	 * 
	 * @param activity Audio556024 activity
	 * @param item the audio item associated with this track
	 */
	PlaylistCallback(Audio556024 activity, AudioItem item) {
		super();
		this.activity = activity;
		this.item = item;
	}

	/* Invoked when the loaded playlist is ready. */
	@Override
	public final void onPlaylistLoaded(LoadedPlaylist playlist) {
		activity.showTrackInfo(item, playlist);
	}

	/* Invoked when the playlist could not be loaded. */
	@Override
	public final void onPlaylistError(String html, int reason) {

		//  For reason codes -3 and -1, keep the returned html.
		if (reason == -3 || reason == -1)
			activity.lastBadHtml = html;

	}
}
