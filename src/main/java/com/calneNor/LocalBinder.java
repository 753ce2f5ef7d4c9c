/*
 * Gives bound clients a weak reference to the service, so callers must check get for null.
 */
package com.calneNor;

import android.os.Binder;

import java.lang.ref.WeakReference;

/** Hands a bound client the service itself; the reference does not keep the service alive. */
public class LocalBinder<T> extends Binder {
	final WeakReference<T> serviceRef;

	public LocalBinder(T service) {
		serviceRef = new WeakReference<>(service);
	}
}
