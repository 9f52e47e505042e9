/*
 * Declares only the StatusListener callback, which AudioCacheMap calls with an entry's uri and
 * state each time that entry changes.
 */
package com.telsaria.aslaynyimbo.aslaynatiririka.aslay.nyimbo.mp3.fwsytfqwy;

/**
 * The cache as its users see it: AudioCacheService implements it, and its maps report each change
 * of an entry to a StatusListener.
 */
public interface AudioCacheApi
{
	interface StatusListener
	{
		void onStatusChanged(String fromUri, CacheItem.CacheState status);
	}
}
