/*
 * Single-method callback through which a track's TrackInfo, or null, is delivered.
 */
package com.calneNor;

/** Receives the tags read from a track; the info is null when none could be read. */
interface TrackInfoCallback {
	void onTrackInfo(TrackInfo info);
}
