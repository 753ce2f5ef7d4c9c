/*
 * Reads colours from theme attributes and styles, and applies two rules that pick text and
 * indicator colours from a background.
 */
package com.calneNor;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.util.TypedValue;

/** Reads colours from the app's themes and picks readable colours against them. */
final class ThemeUtils {
	private ThemeUtils() {
	}

	/** Returns the resource id that a theme attribute points at, or 0 when it is not set. */
	static int resolveThemeResId(Context context, int attr) {
		TypedValue value = new TypedValue();
		// Passing true to resolveAttribute follows references, so the id returned is the one
		// finally reached.
		return context.getTheme().resolveAttribute(attr, value, true) ? value.resourceId : 0;
	}

	/** Returns the background colour of the given theme or style. */
	static int getBackgroundColor(Context context, int themeResId) {
		TypedArray a = context.obtainStyledAttributes(themeResId, new int[] { android.R.attr.colorBackground });
		// White is returned when the style sets no background colour, and the TypedArray is
		// recycled straight after the read.
		int color = a.getColor(0, Color.WHITE);
		a.recycle();
		return color;
	}

	/** Returns black or white, whichever reads better on the background. */
	static int getTextColorFor(int background) {
		// A weighted brightness above one half picks black, so mid grey 128,128,128 scores about
		// 0.502 and gets black text.
		return luminance(background) > 0.5 ? Color.BLACK : Color.WHITE;
	}

	/**
	 * Returns a colour that stands apart from both: the foreground blended halfway into the
	 * background, so an indicator drawn in it reads as off beside one drawn in the foreground.
	 */
	static int pickContrastingColor(int background, int foreground) {
		// Each channel is averaged with integer division, so white over black gives 127,127,127.
		return Color.rgb((Color.red(background) + Color.red(foreground)) / 2,
		                 (Color.green(background) + Color.green(foreground)) / 2,
		                 (Color.blue(background) + Color.blue(foreground)) / 2);
	}

	static int getAttrColor(Context context, int attr) {
		TypedValue value = new TypedValue();
		context.getTheme().resolveAttribute(attr, value, true);
		// When the attribute points at a colour resource, that resource is looked up by id;
		// otherwise the attribute's raw data is taken as the colour.
		return value.resourceId != 0 ? context.getResources().getColor(value.resourceId) : value.data;
	}

	private static double luminance(int color) {
		// The weights 0.299, 0.587 and 0.114 add up to 1, so dividing by 255 gives 0 for black and
		// 1 for white.
		return (0.299 * Color.red(color) + 0.587 * Color.green(color) + 0.114 * Color.blue(color)) / 255;
	}
}
