/*
 * Plain holder for a track's artist, album and year tags, all kept as strings.
 */
package com.calneNor;

/** The tags read from a track. */
final class TrackInfo {
	String artist;
	String album;
	String year;
}
