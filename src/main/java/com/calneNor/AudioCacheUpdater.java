package com.calneNor;

import android.app.IntentService;
import android.content.Intent;

/** TODO issue 7 */
public class AudioCacheUpdater extends IntentService {
	public AudioCacheUpdater() {
		super("AudioCacheUpdater");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
	}
}
