package com.calneNor;

import android.content.res.AssetFileDescriptor;

/** Reads an asset track's tags. */
final class AssetInfoTask extends InfoTask<AssetFileDescriptor, TrackInfo> {
	private final TrackInfoCallback callback;

	AssetInfoTask(TrackInfoCallback callback) {
		this.callback = callback;
	}

	@Override
	protected TrackInfo doInBackground(AssetFileDescriptor... fds) {
		// TODO issue 5
		return null;
	}
}
