package com.calneNor;

/** Reads a live stream's status page from its server. */
final class StreamInfoTask extends InfoTask<String, LoadedPlaylist> {
	private final PlaylistEventListener listener;

	StreamInfoTask(PlaylistEventListener listener) {
		this.listener = listener;
	}

	@Override
	protected LoadedPlaylist doInBackground(String... urls) {
		// TODO issue 5
		return null;
	}
}
