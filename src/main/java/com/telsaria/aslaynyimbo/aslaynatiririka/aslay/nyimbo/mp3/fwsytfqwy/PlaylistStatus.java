/*
 * Names the states a playlist manager reports and keeps; a kept name maps back to a constant only
 * while that constant keeps its name.
 */
package com.telsaria.aslaynyimbo.aslaynatiririka.aslay.nyimbo.mp3.fwsytfqwy;

/** Where a playlist manager stands; stored by name() in its preferences. */
public enum PlaylistStatus
{
	UNKNOWN, LOADING, EXPANDING, SAVING, FRESH, STALE, NOT_FOUND,
	ERROR_LOADING, ERROR_SAVING, ERROR_EXPANDING, SAVED, EXPANDED,
	CANCELLED_LOADING, CANCELLED_EXPANDING
}
