/*
 * Holds a stream server's listener counts, bitrate and song title; one shared empty instance marks
 * that there is no status.
 */
package com.calneNor;

/** A live stream's status as its server reports it. */
final class LoadedPlaylist {
	private static final LoadedPlaylist EMPTY = new LoadedPlaylist();

	/** Non-zero while the station is up. */
	int status;
	int currentListeners;
	int peakListeners;
	int maxListeners;
	int uniqueListeners;
	int bitrate;
	String songTitle = "";

	/** The status that stands for no status at all; compared by reference. */
	static LoadedPlaylist empty() {
		return EMPTY;
	}

	String getSongTitle() {
		// Never null, even when songTitle has been set to null.
		return songTitle != null ? songTitle : "";
	}
}
