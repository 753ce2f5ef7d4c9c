/*
 * Converts milliseconds to whole seconds, with negatives clamped to 0, then splits them into
 * hours, minutes within the hour and seconds within the minute; 3725000 gives 1:02:05 and -5 gives
 * 0:00.
 */
package com.calneNor;

import java.util.Locale;

/** Formats a play position for the time labels: "m:ss", or "h:mm:ss" from one hour on. */
final class TimeFormatter {
	private TimeFormatter() {
	}

	static String format(int millis) {
		int seconds = Math.max(millis, 0) / 1000;
		int hours = seconds / 3600;
		int minutes = seconds / 60 % 60;
		seconds %= 60;
		// Locale.US keeps the digits ASCII whatever the device's locale.
		return hours > 0 ? String.format(Locale.US, "%d:%02d:%02d", hours, minutes, seconds)
		                 : String.format(Locale.US, "%d:%02d", minutes, seconds);
	}
}
