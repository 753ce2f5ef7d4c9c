/*
 * Gives the narrower side of the display in pixels, so a grid's reference width does not change
 * when the device turns.
 */
package com.calneNor;

import android.content.Context;
import android.util.DisplayMetrics;

/** Display measures that grid layouts size their columns by. */
final class DisplayUtils {
	private DisplayUtils() {
	}

	/** Columns adapt to the view's width whenever the display's size is known. */
	static boolean useAdaptiveSpanCount(Context context) {
		return getReferenceWidth(context) > 0;
	}

	/** The display's width in portrait, in pixels: the narrower of its two sides. */
	static int getReferenceWidth(Context context) {
		DisplayMetrics metrics = context.getResources().getDisplayMetrics();
		// A 1920 by 1080 display gives 1080 in either orientation.
		return Math.min(metrics.widthPixels, metrics.heightPixels);
	}
}
