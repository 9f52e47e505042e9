/*
 * IntentService that writes one in-memory cache map to its file, plus two helpers shared by the
 * cache file services. onStartCommand makes the service foreground before IntentService queues the
 * request; onHandleIntent then writes the map and reports the outcome as a local broadcast
 * carrying FILENAME. runInForeground builds a small notification on the audio_cache channel, and
 * broadcast sends a result with the DEFAULT category and the request's extras.
 */
package com.telsaria.aslaynyimbo.aslaynatiririka.aslay.nyimbo.mp3.fwsytfqwy;

import android.app.IntentService;
import android.app.Service;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import org.json.JSONException;

import java.io.IOException;

/**
 * Writes the map that AudioCacheService.getCacheMap holds under FILENAME to that file of the
 * app's files and broadcasts SAVED, or ERROR. Started as a foreground service.
 */
public class AudioCacheSaver extends IntentService
{
	private static final String PREFIX = "com.telsaria.aslaynyimbo.aslaynatiririka.aslay.nyimbo.mp3.fwsytfqwy.";
	
	public AudioCacheSaver()
	{
		super("AudioCacheSaver");
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		// Id 2 is this service's and 3 AudioCacheUpdater's, so their notifications do not replace
		// each other.
		runInForeground(this, 2);
		return super.onStartCommand(intent, flags, startId);
	}
	
	@Override
	protected void onHandleIntent(Intent intent)
	{
		String filename = intent.getStringExtra(PREFIX + "extra.FILENAME");
		String outcome = "SAVED";
		try
		{
			// The map is written as it stands at this moment; changes made later need another save
			// request.
			AudioCacheService.getCacheMap(filename).write(this, filename);
		}
		catch (IOException | JSONException e)
		{
			outcome = "ERROR";
		}
		// Unlike the loader and the updater, this broadcast carries only FILENAME, not the
		// request's other extras.
		broadcast(this, PREFIX + "AudioCacheSaver.broadcast." + outcome, new Intent().putExtra(PREFIX + "extra.FILENAME", filename));
	}
	
	/**
	 * Runs a cache file service in the foreground under its own notification id: when it stops,
	 * AudioCacheService's download notification stays.
	 */
	static void runInForeground(Service service, int id)
	{
		service.startForeground(id, new NotificationCompat.Builder(service, "audio_cache")
			.setContentTitle(service.getString(R.string.audio_manager_notification_channel))
			.setSmallIcon(android.R.drawable.stat_notify_sync)
			.build());
	}
	
	/** Sends a cache file service's outcome, action, as a local broadcast with the request's extras. */
	static void broadcast(Service service, String action, Intent request)
	{
		Intent result = new Intent(action);
		// A receiver's IntentFilter must list CATEGORY_DEFAULT too, since every category of the
		// intent has to be in the filter for a match.
		result.addCategory(Intent.CATEGORY_DEFAULT);
		// The request's extras travel with the result, so a receiver can tell from them which
		// request it answers.
		result.putExtras(request);
		LocalBroadcastManager.getInstance(service).sendBroadcast(result);
	}
}
