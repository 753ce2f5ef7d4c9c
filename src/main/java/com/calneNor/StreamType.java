/*
 * Single-constant enum that PodcastPreferences reads back by name.
 */
package com.calneNor;

/** How podcast tracks are played; streaming from their address is the only way so far. */
enum StreamType {
	STREAM
}
