package com.calneNor;

import android.widget.Toast;

/** On UI thread, show "Unable to get track info" message in response to error case. */
final class ErrorToastTask implements Runnable {
	private final Audio556024 activity;
	/**
	 * Constructor.
	 * 
	 * @param activity the Audio556024 activity
	 */
	ErrorToastTask(Audio556024 activity) {
		super();
		this.activity = activity;
	}

	@Override
	public final void run() {
		// Dismisses the progress dialog first, then shows a long toast. A Toast needs a thread with a Looper.
		activity.removeDialog(Audio556024.DIALOG_GETTING_TRACK_INFO);
		Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
