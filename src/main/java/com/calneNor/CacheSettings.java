package com.calneNor;

/** Cache settings. */
final class CacheSettings {
	private CacheSettings() {
	}

	static boolean isStorageAvailable() {
		// TODO issue 7
		return true;
	}

	static boolean isAutoDownloadEnabled() {
		// TODO issue 7
		return false;
	}
}
