/*
 * Saves a registered cache map on a worker thread and answers with a local broadcast whose action
 * ends in SAVED or ERROR, carrying the file name back. The map is found only by the name it was
 * registered under, so it must be registered before the save is requested.
 */
package com.calneNor;

import android.app.IntentService;
import android.app.Service;
import android.content.Intent;
import android.os.Build;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Writes the cache map registered under FILENAME (AudioCacheService.registerCache) to that file in
 * the app's private files and reports SAVED or ERROR.
 */
public class AudioCacheSaver extends IntentService {
	public AudioCacheSaver() {
		super("AudioCacheSaver");
	}

	/** Started with startForegroundService, so from API 26 it must go to the foreground. */
	static void startForeground(Service service) {
		if (Build.VERSION.SDK_INT >= 26) {
			// Below API 26 nothing is shown. Above that, the notification uses the audio_cache
			// channel and the system download icon with no timestamp; AudioCacheUpdater reuses
			// this helper.
			service.startForeground(R.id.audio_cache_file_notification, new NotificationCompat.Builder(service, "audio_cache")
					.setSmallIcon(android.R.drawable.stat_sys_download).setShowWhen(false).build());
		}
	}

	@Override
	public void onCreate() {
		super.onCreate();
		startForeground(this);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		String fileName = intent.getStringExtra("com.calneNor.extra.FILENAME");
		AudioCacheMap map = AudioCacheService.getRegisteredCache(fileName);
		// ERROR covers both a name with no registered map and a failed save, and the broadcast
		// does not tell the receiver which of the two happened.
		String result = "ERROR";
		if (map != null) {
			try {
				map.save(this, fileName);
				result = "SAVED";
			} catch (IOException ignored) {
			}
		}
		Intent done = new Intent("com.calneNor.AudioCacheSaver.broadcast." + result);
		done.addCategory(Intent.CATEGORY_DEFAULT);
		done.putExtra("com.calneNor.extra.FILENAME", fileName);
		LocalBroadcastManager.getInstance(this).sendBroadcast(done);
	}
}
