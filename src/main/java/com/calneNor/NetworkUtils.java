package com.calneNor;

/** Network checks. */
final class NetworkUtils {
	private NetworkUtils() {
	}

	static boolean isNetworkAvailable() {
		// TODO issue 7
		return true;
	}
}
