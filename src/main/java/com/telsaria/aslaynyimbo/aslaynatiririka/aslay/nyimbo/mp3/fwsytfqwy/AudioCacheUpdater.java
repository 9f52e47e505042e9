/*
 * IntentService that marks one track as downloaded in a cache file and writes that file back. The
 * map is taken from AudioCacheService's table, else read from the file, else created empty; only a
 * map taken from the table is one that other code also holds. The entry gets PATH, the cached flag
 * and the DOWNLOADED state, each step reporting a change if the map has a status listener, and the
 * outcome is broadcast with the original request's extras.
 */
package com.telsaria.aslaynyimbo.aslaynatiririka.aslay.nyimbo.mp3.fwsytfqwy;

import android.app.IntentService;
import android.content.Intent;

import org.json.JSONException;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * SET_DOWNLOADED: records that KEY was downloaded to PATH in the cache file AUDIO_CACHE_FILENAME,
 * which is not the current one: the entry is set in that file's map (the one in memory, else the
 * file's, else a new one) and the map is written back. Broadcasts SAVED or ERROR with the
 * request's extras (KEY, PATH, AUTOPLAY, AUTOPLAY_INTENT). Started as a foreground service.
 */
public class AudioCacheUpdater extends IntentService
{
	private static final String PREFIX = "com.telsaria.aslaynyimbo.aslaynatiririka.aslay.nyimbo.mp3.fwsytfqwy.";
	
	public AudioCacheUpdater()
	{
		super("AudioCacheUpdater");
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		// Foreground under notification id 3, apart from the saver's 2.
		AudioCacheSaver.runInForeground(this, 3);
		return super.onStartCommand(intent, flags, startId);
	}
	
	@Override
	protected void onHandleIntent(Intent intent)
	{
		String filename = intent.getStringExtra(PREFIX + "extra.AUDIO_CACHE_FILENAME");
		String key = intent.getStringExtra(PREFIX + "extra.KEY");
		String outcome = "SAVED";
		try
		{
			AudioCacheMap map = AudioCacheService.getCacheMap(filename);
			if (map == null)
			{
				try
				{
					map = AudioCacheMap.read(this, filename);
				}
				catch (FileNotFoundException e)
				{
					// A missing file starts an empty map; the write below then creates the file.
					map = new AudioCacheMap(null);
				}
			}
			// putPath creates the entry when the key is new to this map.
			map.putPath(key, intent.getStringExtra(PREFIX + "extra.PATH"));
			map.setFlag(key, true);
			map.setStatus(key, CacheItem.CacheState.DOWNLOADED);
			// A map read from the file here is not put into AudioCacheService's table, so only the
			// file records the change.
			map.write(this, filename);
		}
		catch (IOException | JSONException e)
		{
			outcome = "ERROR";
		}
		AudioCacheSaver.broadcast(this, PREFIX + "AudioCacheUpdater.broadcast." + outcome, intent);
	}
}
