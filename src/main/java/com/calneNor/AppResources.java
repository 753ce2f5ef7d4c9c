package com.calneNor;

/** The app's resource arrays that library views read under their own names. */
final class AppResources {
	private AppResources() {
	}

	static final class Styleable {
		static final int[] AspectRatioImageView = R.styleable.AspectRatioImageView;

		private Styleable() {
		}
	}
}
