/*
 * Base for background track-info lookups, holding two retriever helpers that subclasses share:
 * readTags builds the result and release frees the retriever afterwards.
 */
package com.calneNor;

import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;

import java.io.IOException;

/** A cancellable background lookup of a track's info. */
abstract class InfoTask<Params, Result> extends AsyncTask<Params, Void, Result> {

	/** The artist, album and year tags of the retriever's source; null when it has none of them. */
	static TrackInfo readTags(MediaMetadataRetriever retriever) {
		TrackInfo info = new TrackInfo();
		info.artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
		info.album = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
		info.year = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR);
		// A result with at least one of the three tags is kept even when the other two are null.
		return info.artist == null && info.album == null && info.year == null ? null : info;
	}

	static void release(MediaMetadataRetriever retriever) {
		try {
			retriever.release();
		}
		catch (IOException e) {
			// Nothing is left to free.
		}
	}
}
