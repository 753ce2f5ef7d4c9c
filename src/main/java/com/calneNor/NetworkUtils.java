/*
 * Reports whether the active network is connected, and false when there is none;
 * CacheSettings.init must have run first.
 */
package com.calneNor;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/** Network checks, through the context that CacheSettings holds. */
final class NetworkUtils {
	private NetworkUtils() {
	}

	static boolean isNetworkAvailable() {
		ConnectivityManager manager = (ConnectivityManager) CacheSettings.context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = manager.getActiveNetworkInfo();
		return info != null && info.isConnected();
	}
}
