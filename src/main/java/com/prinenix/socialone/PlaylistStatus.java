/*
 * Status values grouped by operation: loading and its outcomes, expanding and its outcomes, saving
 * and its outcomes, plus UNKNOWN.
 */
package com.prinenix.socialone;

/**
 * The state of the most recent playlist load, expansion or save. Radio73799_PlaylistManager keeps
 * it in SharedPreferences by name.
 */
public enum PlaylistStatus {
	UNKNOWN,
	LOADING,
	FRESH,
	STALE,
	NOT_FOUND,
	ERROR_LOADING,
	CANCELLED_LOADING,
	EXPANDING,
	EXPANDED,
	ERROR_EXPANDING,
	CANCELLED_EXPANDING,
	SAVING,
	SAVED,
	ERROR_SAVING
}
