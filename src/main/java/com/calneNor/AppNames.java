/*
 * Every index, including one out of range, resolves to the same app_name string resource, and the
 * default index is always 0.
 */
package com.calneNor;

import android.content.Context;

/** The names the app goes by; so far only its own label, at index 0. */
final class AppNames {
	private AppNames() {
	}

	static int getDefaultIndex(Context context) {
		return 0;
	}

	static String getName(Context context, int index) {
		return context.getString(R.string.app_name);
	}
}
