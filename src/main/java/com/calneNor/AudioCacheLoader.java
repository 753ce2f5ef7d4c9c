package com.calneNor;

import android.app.IntentService;
import android.content.Intent;

/** TODO issue 7 */
public class AudioCacheLoader extends IntentService {
	public AudioCacheLoader() {
		super("AudioCacheLoader");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
	}
}
