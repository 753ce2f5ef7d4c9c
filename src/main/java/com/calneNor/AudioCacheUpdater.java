/*
 * Handles one update per intent on a worker thread. It checks that the downloaded file exists,
 * loads or creates the index map under the class lock, marks the track pinned and downloaded at
 * its new path, and saves. The reply echoes the key, the path and the autoplay extras so that the
 * receiver can start playing the file.
 */
package com.calneNor;

import android.app.IntentService;
import android.content.Intent;
import android.os.Parcelable;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.IOException;

/**
 * Records a finished download (KEY, PATH) as cached in the index file AUDIO_CACHE_FILENAME: in its
 * registered map when there is one, else in the file's own entries. Reports SAVED, CANCELLED when the
 * file is gone before it is recorded, or ERROR.
 */
public class AudioCacheUpdater extends IntentService {
	private static final String EXTRA = "com.calneNor.extra.";

	public AudioCacheUpdater() {
		super("AudioCacheUpdater");
	}

	@Override
	public void onCreate() {
		super.onCreate();
		AudioCacheSaver.startForeground(this);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		String fileName = intent.getStringExtra(EXTRA + "AUDIO_CACHE_FILENAME");
		String key = intent.getStringExtra(EXTRA + "KEY");
		String path = intent.getStringExtra(EXTRA + "PATH");
		String result = "CANCELLED";
		// A file removed before this runs is not recorded, and the reply says CANCELLED.
		if (new File(path).exists()) {
			try {
				// This is the same lock that save takes, so no other index write can come between
				// reading, changing and saving the map; save re-enters it on the same thread.
				synchronized (AudioCacheMap.class) {
					AudioCacheMap map = AudioCacheService.getRegisteredCache(fileName);
					if (map == null) {
						map = getFileStreamPath(fileName).exists() ? AudioCacheMap.load(this, fileName)
								: new AudioCacheMap(AudioCacheService.getDefaultCacheSize(), null);
					}
					// setPinned comes first because it creates the entry; getItem below then
					// returns that stored item, so the path assignment lands in the map and not on
					// an unstored empty item.
					map.setPinned(key, true);
					// A map loaded here has no statusCallback, so this raises no callback for it.
					map.setStatus(key, CacheItem.Status.DOWNLOADED);
					map.getItem(key).filePath = path;
					map.save(this, fileName);
				}
				result = "SAVED";
			} catch (IOException | IllegalArgumentException e) {
				result = "ERROR";
			}
		}
		Intent done = new Intent("com.calneNor.AudioCacheUpdater.broadcast." + result);
		done.addCategory(Intent.CATEGORY_DEFAULT);
		done.putExtra(EXTRA + "KEY", key);
		done.putExtra(EXTRA + "PATH", path);
		done.putExtra(EXTRA + "AUTOPLAY", intent.getBooleanExtra(EXTRA + "AUTOPLAY", false));
		done.putExtra(EXTRA + "AUTOPLAY_INTENT", (Parcelable) intent.getParcelableExtra(EXTRA + "AUTOPLAY_INTENT"));
		LocalBroadcastManager.getInstance(this).sendBroadcast(done);
	}
}
