/*
 * Opens a retriever on the given address off the main thread and reads its tags. The retriever is
 * always released, and any failure becomes a null result for the callback.
 */
package com.calneNor;

import android.media.MediaMetadataRetriever;

import java.util.HashMap;

/** Reads a file track's tags. */
final class FileInfoTask extends InfoTask<String, TrackInfo> {
	private final TrackInfoCallback callback;

	FileInfoTask(TrackInfoCallback callback) {
		this.callback = callback;
	}

	@Override
	protected TrackInfo doInBackground(String... uris) {
		// Only the first address is used.
		String uri = uris[0];
		MediaMetadataRetriever retriever = new MediaMetadataRetriever();
		try {
			// Web addresses go through the retriever's network source, anything else is a path.
			if (uri.startsWith("http://") || uri.startsWith("https://")) {
				retriever.setDataSource(uri, new HashMap<String, String>());
			}
			else {
				retriever.setDataSource(uri);
			}
			return readTags(retriever);
		}
		catch (RuntimeException e) {
			// The file cannot be reached or is not media that the retriever can read.
			return null;
		}
		finally {
			release(retriever);
		}
	}

	/* Not called once the task is cancelled. */
	@Override
	protected void onPostExecute(TrackInfo info) {
		// Null reaches the callback both for unreadable media and for media with no artist, album
		// or year.
		callback.onTrackInfo(info);
	}
}
