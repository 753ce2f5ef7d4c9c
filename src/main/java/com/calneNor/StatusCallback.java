/*
 * Callback that is passed a cache entry's file name together with its new status.
 */
package com.calneNor;

/** Told when a cache entry's status changes. */
interface StatusCallback {
	void onStatusChanged(String fileName, CacheItem.Status status);
}
