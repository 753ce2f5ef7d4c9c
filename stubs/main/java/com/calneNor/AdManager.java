/*
 * Empties and hides a non-null ad layout; a null layout is ignored.
 */
package com.calneNor;

import android.app.Activity;
import android.view.View;
import android.widget.LinearLayout;

/**
 * Stand-in for the ad network behind the app's content ads. It shows no ad: the ad slot is
 * hidden, so the player's own views take the room.
 */
final class AdManager {
	private AdManager() {
	}

	static void showContentAd(Activity activity, LinearLayout adLayout) {
		if (adLayout != null) {
			adLayout.removeAllViews();
			adLayout.setVisibility(View.GONE);
		}
	}

	/** The real network would fetch new ads here; the stand-in has none to fetch. */
	static void refresh() {
	}
}
