/*
 * Holds one cached audio file's paths, size and state. copy gives a separate item with the same
 * field values, and empty gives a fresh item with status NONE and empty paths.
 */
package com.calneNor;

/** One entry of the audio cache. */
final class CacheItem {
	enum Status { NONE, QUEUED, DOWNLOADING, DOWNLOADED, READY, CANCELLED, ERROR, PLAYING, STREAMING, PAUSED, STOPPED }

	boolean cached;
	String filePath = "";
	String tempPath = "";
	int size;
	Status status = Status.NONE;

	static CacheItem empty() {
		return new CacheItem();
	}

	CacheItem copy() {
		CacheItem item = new CacheItem();
		item.cached = cached;
		item.filePath = filePath;
		item.tempPath = tempPath;
		item.size = size;
		item.status = status;
		return item;
	}
}
