package com.JalsaVo.Fullalbum;

/** What a playlist manager is doing or last did; kept in its preferences and sent with its broadcasts. */
public enum PlaylistStatus {
	/**
	 * Each ERROR_ and CANCELLED_ value pairs with one of LOADING, EXPANDING and SAVING.
	 */
	UNKNOWN, LOADING, EXPANDING, SAVING,
	STALE, FRESH, NOT_FOUND,
	ERROR_LOADING, ERROR_EXPANDING, ERROR_SAVING,
	CANCELLED_LOADING, CANCELLED_EXPANDING,
	EXPANDED, SAVED
}
