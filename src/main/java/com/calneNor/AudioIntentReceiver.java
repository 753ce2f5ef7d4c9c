package com.calneNor;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/*
 * Broadcast receiver that currently ignores every intent it receives.
 */
public class AudioIntentReceiver extends BroadcastReceiver {
	
	public AudioIntentReceiver() {}

	/**
	 * Returns without reading either argument, so every broadcast is dropped.
	 */
	@Override
	public void onReceive(Context context, Intent intent) {
	}
}
