/*
 * Reads the stream type from private shared preferences named by this class's full name, and falls
 * back to STREAM when the key is absent; a stored value that names no StreamType constant makes
 * valueOf throw IllegalArgumentException.
 */
package com.calneNor;

import android.content.Context;
import android.content.SharedPreferences;

/** The podcast settings that the player reads. */
final class PodcastPreferences {
	private static final String PREFERENCES_NAME = "com.calneNor.PodcastPreferences";

	private PodcastPreferences() {
	}

	static StreamType getStreamType(Context context) {
		SharedPreferences prefs = context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
		return StreamType.valueOf(prefs.getString("STREAM_TYPE", StreamType.STREAM.name()));
	}
}
