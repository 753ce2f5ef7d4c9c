/*
 * Loads a saved cache index on a worker thread and announces the outcome through a local broadcast
 * whose action ends in the result word. The broadcast carries back the file name and the caller's
 * MERGE_AND_DELETE flag so that the receiver can act on the loaded map.
 */
package com.calneNor;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Reads the cache index FILENAME from the app's private files, registers it under that name
 * (AudioCacheService.registerCache) and reports LOADED, FILE_NOT_FOUND or ERROR, with
 * MERGE_AND_DELETE passed through.
 */
public class AudioCacheLoader extends IntentService {
	public AudioCacheLoader() {
		super("AudioCacheLoader");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		String fileName = intent.getStringExtra("com.calneNor.extra.FILENAME");
		String result;
		try {
			// The map is registered only on success. A truncated file fails with an IOException
			// and an unknown status name with an IllegalArgumentException, and both report ERROR.
			// A missing file is told apart as FILE_NOT_FOUND because its exception is caught
			// first.
			AudioCacheService.registerCache(fileName, AudioCacheMap.load(this, fileName));
			result = "LOADED";
		} catch (FileNotFoundException e) {
			result = "FILE_NOT_FOUND";
		} catch (IOException | IllegalArgumentException e) {
			result = "ERROR";
		}
		Intent done = new Intent("com.calneNor.AudioCacheLoader.broadcast." + result);
		done.addCategory(Intent.CATEGORY_DEFAULT);
		done.putExtra("com.calneNor.extra.FILENAME", fileName);
		done.putExtra("com.calneNor.extra.MERGE_AND_DELETE", intent.getBooleanExtra("com.calneNor.extra.MERGE_AND_DELETE", false));
		LocalBroadcastManager.getInstance(this).sendBroadcast(done);
	}
}
