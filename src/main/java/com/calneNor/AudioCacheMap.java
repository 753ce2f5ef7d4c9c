package com.calneNor;

import java.util.HashMap;
import java.util.Map;

/** The audio cache's entries, keyed by track address. */
final class AudioCacheMap {
	interface CacheDeleteCallback {
		void onFileDeleted(String key, String path, boolean success);
	}

	static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);

	CacheDeleteCallback deleteCallback;
	StatusCallback statusCallback;
	final Map<String, CacheItem> entries = new HashMap<>();

	AudioCacheMap(int size, CacheDeleteCallback deleteCallback) {
		this.deleteCallback = deleteCallback;
	}

	// TODO issue 7: the members below
	String createTempPath(String key) { return ""; }
	String getCacheDirectory() { return ""; }
	String getFilePath(String key) { return getItem(key).filePath; }
	String getTempPath(String key) { return getItem(key).tempPath; }
	CacheItem getItem(String key) { CacheItem i = entries.get(key); return i != null ? i : CacheItem.empty(); }
	CacheItem.Status getStatus(String key) { return getItem(key).status; }
	boolean hasEntry(String key) { return entries.containsKey(key); }
	boolean isCached(String key) { return getItem(key).cached; }
	void mergeFrom(AudioCacheMap other) { }
	void setPinned(String key, boolean pinned) { }
	void setSize(String key, int size) { }
	void setSizeAndStatus(String key, int size, CacheItem.Status status) { }
	void setStatus(String key, CacheItem.Status status) { }
	void setTempPath(String key, String path) { }
}
