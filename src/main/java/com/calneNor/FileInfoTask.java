package com.calneNor;

/** Reads a file track's tags. */
final class FileInfoTask extends InfoTask<String, TrackInfo> {
	private final TrackInfoCallback callback;

	FileInfoTask(TrackInfoCallback callback) {
		this.callback = callback;
	}

	@Override
	protected TrackInfo doInBackground(String... uris) {
		// TODO issue 5
		return null;
	}
}
