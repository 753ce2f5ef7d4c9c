/*
 * Keeps per-address cache entries in a locked HashMap and saves or loads them as a binary index in
 * the app's private files. Mutators create an entry on first use through entry(), while reads
 * through getItem fall back to an empty item and never add one. Status changes notify
 * statusCallback outside the lock. save and load share one record layout, so their field order
 * must stay in step.
 */
package com.calneNor;

import android.content.Context;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

/**
 * The audio cache's entries, keyed by track address. A new entry's file is named after its address
 * in the cache directory. Loader, saver and updater threads reach a map too, so access is locked.
 */
final class AudioCacheMap {
	interface CacheDeleteCallback {
		void onFileDeleted(String key, String path, boolean success);
	}

	static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);
	/** Added to a path while its file is written; FileDownloader renames the file when it is done. */
	static final String TEMP_SUFFIX = ".part";

	CacheDeleteCallback deleteCallback;
	StatusCallback statusCallback;
	/**
	 * Guarded by this map's monitor; load fills it before the map is returned to anyone.
	 */
	final Map<String, CacheItem> entries;

	AudioCacheMap(int size, CacheDeleteCallback deleteCallback) {
		this.entries = new HashMap<>(size);
		this.deleteCallback = deleteCallback;
	}

	/** "audio" in the app's external cache directory, or in its internal one when there is none. */
	String getCacheDirectory() {
		File base = CacheSettings.context.getExternalCacheDir();
		return new File(base != null ? base : CacheSettings.context.getCacheDir(), "audio").getAbsolutePath();
	}

	/**
	 * Creates the entry when it is absent, so the temp path is always the entry's file path plus
	 * .part, e.g. ".../audio/<hash>_song.wav.part".
	 */
	synchronized String createTempPath(String key) {
		return entry(key).filePath + TEMP_SUFFIX;
	}

	String getFilePath(String key) {
		return getItem(key).filePath;
	}

	String getTempPath(String key) {
		return getItem(key).tempPath;
	}

	/**
	 * An absent key returns CacheItem.empty() rather than null, so the one-line getters need no
	 * null check; that item is not stored in the map.
	 */
	synchronized CacheItem getItem(String key) {
		CacheItem i = entries.get(key);
		return i != null ? i : CacheItem.empty();
	}

	CacheItem.Status getStatus(String key) {
		return getItem(key).status;
	}

	synchronized boolean hasEntry(String key) {
		return entries.containsKey(key);
	}

	boolean isCached(String key) {
		return getItem(key).cached;
	}

	/** Copies in the other map's entries; they replace this map's entries for the same address. */
	synchronized void mergeFrom(AudioCacheMap other) {
		// Holds this map's lock and then the other's while copying, so neither map changes
		// mid-copy; each value goes in through copy().
		synchronized (other) {
			for (Map.Entry<String, CacheItem> e : other.entries.entrySet()) {
				entries.put(e.getKey(), e.getValue().copy());
			}
		}
	}

	synchronized void setPinned(String key, boolean pinned) {
		entry(key).cached = pinned;
	}

	synchronized void setSize(String key, int size) {
		entry(key).size = size;
	}

	synchronized void setTempPath(String key, String path) {
		entry(key).tempPath = path;
	}

	/**
	 * Two separately locked steps, so another thread may see the new size before the status
	 * changes.
	 */
	void setSizeAndStatus(String key, int size, CacheItem.Status status) {
		setSize(key, size);
		setStatus(key, status);
	}

	/** Tells statusCallback only when the status really changes. */
	void setStatus(String key, CacheItem.Status status) {
		synchronized (this) {
			CacheItem item = entry(key);
			if (item.status == status) {
				return;
			}
			item.status = status;
		}
		// Read once into a local, so a callback cleared by another thread between the check and
		// the call cannot be dereferenced as null; the call runs after the lock is released.
		StatusCallback callback = statusCallback;
		if (callback != null) {
			callback.onStatusChanged(key, status);
		}
	}

	/**
	 * Must be called with the map's lock held; for a new key it adds an entry whose file path is
	 * fixed from the key and never recomputed.
	 */
	private CacheItem entry(String key) {
		CacheItem item = entries.get(key);
		if (item == null) {
			// e.g. "http://host/a/song.wav?x=1" gives "<hash>_song.wav"
			String name = key.replaceFirst("[?#].*$", "");
			// Keeps only the last path segment and turns every character other than letters,
			// digits, dot, underscore and hyphen into an underscore, e.g. "my song.wav" becomes
			// "my_song.wav".
			name = name.substring(name.lastIndexOf('/') + 1).replaceAll("[^A-Za-z0-9._-]", "_");
			item = new CacheItem();
			// Prefixing the key's hashCode as eight hex digits means that addresses ending in the
			// same file name, such as song.wav in two folders, usually get different files.
			item.filePath = new File(getCacheDirectory(), String.format("%08x_%s", key.hashCode(), name)).getPath();
			entries.put(key, item);
		}
		return item;
	}

	/**
	 * Writes the entries to the app's private file through a temporary one, so a failed write keeps
	 * the old index. Writers of index files take the class lock, so they do not overlap.
	 */
	void save(Context context, String fileName) throws IOException {
		synchronized (AudioCacheMap.class) {
			File temp = context.getFileStreamPath(fileName + TEMP_SUFFIX);
			DataOutputStream out = new DataOutputStream(new BufferedOutputStream(new FileOutputStream(temp)));
			try {
				synchronized (this) {
					// Record layout: a count, then for each entry its key, status name, pinned
					// flag, size, file path and temp path.
					out.writeInt(entries.size());
					for (Map.Entry<String, CacheItem> e : entries.entrySet()) {
						CacheItem item = e.getValue();
						out.writeUTF(e.getKey());
						out.writeUTF(item.status.name());
						out.writeBoolean(item.cached);
						out.writeInt(item.size);
						out.writeUTF(item.filePath);
						out.writeUTF(item.tempPath);
					}
				}
			} finally {
				out.close();
			}
			// The temporary file is renamed over the index only after the whole write has
			// completed; a failed rename leaves the .part file behind and throws IOException.
			if (!temp.renameTo(context.getFileStreamPath(fileName))) {
				throw new IOException("Unable to write " + fileName);
			}
		}
	}

	/** Reads a file written by save; a missing file throws FileNotFoundException. */
	static AudioCacheMap load(Context context, String fileName) throws IOException {
		DataInputStream in = new DataInputStream(new BufferedInputStream(new FileInputStream(context.getFileStreamPath(fileName))));
		try {
			// The loaded map has no delete callback until one is set.
			AudioCacheMap map = new AudioCacheMap(AudioCacheService.getDefaultCacheSize(), null);
			// A truncated file ends in an EOFException, and an unknown status name ends in an
			// IllegalArgumentException from valueOf; either way no map is returned. A count of
			// zero or less gives an empty map.
			for (int n = in.readInt(); n > 0; n--) {
				String key = in.readUTF();
				CacheItem item = new CacheItem();
				item.status = CacheItem.Status.valueOf(in.readUTF());
				item.cached = in.readBoolean();
				item.size = in.readInt();
				item.filePath = in.readUTF();
				item.tempPath = in.readUTF();
				map.entries.put(key, item);
			}
			return map;
		} finally {
			in.close();
		}
	}
}
