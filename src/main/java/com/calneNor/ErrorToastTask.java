package com.calneNor;

import android.widget.Toast;

/** On UI thread, show "Unable to get track info" message in response to error case. */
final class ErrorToastTask implements Runnable {
	private final Audio556024 a;
	/**
	 * Constructor.
	 * 
	 * @param a the Audio556024 activity
	 */
	ErrorToastTask(Audio556024 a) {
		super();
		this.a = a;
	}

	@Override
	public final void run() {
		// Dismisses dialog 3 first, then shows a long toast. A Toast needs a thread with a Looper.
		a.removeDialog(3);
		Toast.makeText(a, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
