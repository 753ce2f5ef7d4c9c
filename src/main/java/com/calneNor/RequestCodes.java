/*
 * Hands out increasing request codes from one atomic counter, so calls from different threads get
 * different codes; the first call gets 1001, the next 1002.
 */
package com.calneNor;

import java.util.concurrent.atomic.AtomicInteger;

/** Hands out a new request code for each PendingIntent, so no two share their extras. */
final class RequestCodes {
	private static final AtomicInteger last = new AtomicInteger(1000);

	private RequestCodes() {
	}

	static int next() {
		return last.incrementAndGet();
	}
}
