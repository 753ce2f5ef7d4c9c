/*
 * Names the in-progress, finished, failed and cancelled states of loading, expanding and saving,
 * alongside FRESH, STALE, NOT_FOUND and UNKNOWN.
 */
package com.calneNor;

/** Status of the latest load, expand or save that a playlist manager ran. */
public enum PlaylistStatus {
	UNKNOWN,
	LOADING,
	EXPANDING,
	SAVING,
	FRESH,
	STALE,
	NOT_FOUND,
	EXPANDED,
	SAVED,
	ERROR_LOADING,
	ERROR_EXPANDING,
	ERROR_SAVING,
	CANCELLED_LOADING,
	CANCELLED_EXPANDING
}
