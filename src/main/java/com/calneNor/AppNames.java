package com.calneNor;

import android.content.Context;

/** The names the app goes by; the first is its own label. */
final class AppNames {
	private AppNames() {
	}

	static int getDefaultIndex(Context context) {
		return 0;
	}

	static String getName(Context context, int index) {
		String[] names = { context.getString(R.string.app_name) };
		return names[index >= 0 && index < names.length ? index : 0];
	}
}
