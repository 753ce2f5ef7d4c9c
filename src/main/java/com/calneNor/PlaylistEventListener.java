/*
 * Callback that a stream status lookup reports to; when the lookup fails, the error is reported
 * before the loaded status.
 */
package com.calneNor;

/** Receives the result of looking up a live stream's status. */
interface PlaylistEventListener {
	void onPlaylistLoaded(LoadedPlaylist playlist);

	/** The html is the stream's address or the page that could not be read. */
	void onPlaylistError(String html, int reason);
}
