/*
 * Keeps the application context in a static field so cache and network helpers can reach
 * preferences and system services. init must run before isAutoDownloadEnabled or NetworkUtils is
 * used.
 */
package com.calneNor;

import android.content.Context;
import android.os.Environment;

/** Cache settings, read through the application context that AudioCacheService hands over when it starts. */
final class CacheSettings {
	static Context context;

	private CacheSettings() {
	}

	static void init(Context c) {
		context = c.getApplicationContext();
	}

	/** The cache lives on external storage while it is mounted. */
	static boolean isStorageAvailable() {
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}

	/** Off unless the preference says otherwise. */
	static boolean isAutoDownloadEnabled() {
		return context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE).getBoolean("auto_download", false);
	}
}
