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
		// Only the progress dialog is removed; the track fields and the info dialog are left untouched.
		audioplayer.removeDialog(Audio556024.DIALOG_GETTING_TRACK_INFO);
		Toast.makeText(audioplayer,
				R.string.unable_to_get_track_info, Toast.LENGTH_LONG)
				.show();
	}
	
	private final Audio556024 audioplayer;

}
