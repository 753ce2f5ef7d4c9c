/*
 * Repeats a task on the main looper: start posts the first run half a second out, each run posts
 * the next, and stop removes the pending post.
 */
package com.calneNor;

import android.os.Handler;
import android.os.Looper;

/** Runs its task every half second on the main thread between start and stop. */
final class Blinker {
	private static final long INTERVAL_MILLISECS = 500L;

	private final Handler handler = new Handler(Looper.getMainLooper());
	private final Runnable task;
	private final Runnable tick = new Runnable() {
		@Override
		public void run() {
			task.run();
			handler.postDelayed(this, INTERVAL_MILLISECS);
		}
	};

	Blinker(Runnable task) {
		this.task = task;
	}

	void start() {
		// Clearing first means a second start restarts the delay instead of running two chains.
		handler.removeCallbacks(tick);
		handler.postDelayed(tick, INTERVAL_MILLISECS);
	}

	void stop() {
		handler.removeCallbacks(tick);
	}
}
