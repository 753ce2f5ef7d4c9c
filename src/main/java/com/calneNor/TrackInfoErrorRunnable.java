package com.calneNor;

import android.widget.Toast;

/*
 * Runnable class called when track info could not be loaded
 */
final class TrackInfoErrorRunnable implements Runnable {
	
	/**
	 * Constructor for class
	 */
	TrackInfoErrorRunnable(
			Audio556024 audioplayer) {
		this.audioplayer = audioplayer;
	}

	/**
	 * Just show an error toast
	 */
	@Override
	public final void run() {
		// Only dialog 3 is removed; the track fields and dialog 2 are left untouched.
		audioplayer.removeDialog(3);
		Toast.makeText(audioplayer,
				R.string.unable_to_get_track_info, Toast.LENGTH_LONG)
				.show();
	}
	
	private final Audio556024 audioplayer;

}
