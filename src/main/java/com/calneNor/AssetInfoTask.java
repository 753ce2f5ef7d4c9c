/*
 * Reads an asset track's tags on a background thread and hands the TrackInfo to the callback on
 * the main thread; media the retriever cannot read give the callback null.
 */
package com.calneNor;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

/** Reads an asset track's tags. */
final class AssetInfoTask extends InfoTask<AssetFileDescriptor, TrackInfo> {
	private final TrackInfoCallback callback;

	AssetInfoTask(TrackInfoCallback callback) {
		this.callback = callback;
	}

	@Override
	protected TrackInfo doInBackground(AssetFileDescriptor... fds) {
		AssetFileDescriptor fd = fds[0];
		MediaMetadataRetriever retriever = new MediaMetadataRetriever();
		try {
			// The offset and length limit the retriever to the asset's own region of the file that
			// the descriptor opens.
			retriever.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
			return readTags(retriever);
		}
		catch (RuntimeException e) {
			// The asset is not media that the retriever can read.
			return null;
		}
		finally {
			// Runs on success and failure alike, so the retriever and the descriptor are released
			// once per task.
			release(retriever);
			try {
				fd.close();
			}
			catch (IOException e) {
				// The descriptor is gone either way.
			}
		}
	}

	/* Not called once the task is cancelled. */
	@Override
	protected void onPostExecute(TrackInfo info) {
		callback.onTrackInfo(info);
	}
}
