/*
 * A mutable record whose public fields callers read and update in place; only the key is set on
 * construction, and the rest start as an empty path, not cached, NONE and 0.
 */
package com.telsaria.aslaynyimbo.aslaynatiririka.aslay.nyimbo.mp3.fwsytfqwy;

/**
 * One entry of an AudioCacheMap: the track's uri (fileName, the key the entry is stored under),
 * the path of its downloaded file, whether that file is there (cached), its state and progress.
 */
public class CacheItem
{
	public enum CacheState
	{
		NONE, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR, READY, PLAYING, STREAMING, PAUSED, STOPPED
	}
	
	public String fileName;
	public String path = "";
	public boolean cached;
	public CacheState state = CacheState.NONE;
	public int progress;
	
	CacheItem(String fileName)
	{
		this.fileName = fileName;
	}
	
	// What an entry that the cache does not hold looks like.
	public static CacheItem empty()
	{
		return new CacheItem("");
	}
}
