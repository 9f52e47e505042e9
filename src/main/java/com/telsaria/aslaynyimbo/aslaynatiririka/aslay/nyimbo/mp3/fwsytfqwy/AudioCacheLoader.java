/*
 * IntentService that loads one cache map file on its worker thread and publishes the result in two
 * ways: the map goes into AudioCacheService's table, and the outcome goes out as a local broadcast
 * through AudioCacheSaver.broadcast, carrying the original request's extras. A map is stored only
 * when both reading and JSON parsing succeed.
 */
package com.telsaria.aslaynyimbo.aslaynatiririka.aslay.nyimbo.mp3.fwsytfqwy;

import android.app.IntentService;
import android.content.Intent;

import org.json.JSONException;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Reads the cache map file FILENAME from the app's files, puts the map in
 * AudioCacheService.putCacheMap under that name and broadcasts LOADED; a missing file gives
 * FILE_NOT_FOUND, an unreadable one ERROR. FILENAME and MERGE_AND_DELETE go back with each.
 */
public class AudioCacheLoader extends IntentService
{
	private static final String PREFIX = "com.telsaria.aslaynyimbo.aslaynatiririka.aslay.nyimbo.mp3.fwsytfqwy.";
	
	public AudioCacheLoader()
	{
		super("AudioCacheLoader");
	}
	
	@Override
	protected void onHandleIntent(Intent intent)
	{
		String filename = intent.getStringExtra(PREFIX + "extra.FILENAME");
		String outcome = "LOADED";
		try
		{
			// On any failure putCacheMap is not called, so a map already held under this name
			// stays as it was.
			AudioCacheService.putCacheMap(filename, AudioCacheMap.read(this, filename));
		}
		catch (FileNotFoundException e)
		{
			// Caught before IOException, its superclass, so a missing file is told apart from a
			// broken one.
			outcome = "FILE_NOT_FOUND";
		}
		catch (IOException | JSONException e)
		{
			outcome = "ERROR";
		}
		AudioCacheSaver.broadcast(this, PREFIX + "AudioCacheLoader.broadcast." + outcome, intent);
	}
}
