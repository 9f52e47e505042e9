package com.telsaria.aslaynyimbo.aslaynatiririka.aslay.nyimbo.mp3.fwsytfqwy;

import android.app.IntentService;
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
	
	// Its own notification id: when this service stops, AudioCacheService's download notification stays.
	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		startForeground(2, new NotificationCompat.Builder(this, "audio_cache")
			.setContentTitle(getString(R.string.audio_manager_notification_channel))
			.setSmallIcon(android.R.drawable.stat_notify_sync)
			.build());
		return super.onStartCommand(intent, flags, startId);
	}
	
	@Override
	protected void onHandleIntent(Intent intent)
	{
		String filename = intent.getStringExtra(PREFIX + "extra.FILENAME");
		String outcome = "SAVED";
		try
		{
			AudioCacheService.getCacheMap(filename).write(this, filename);
		}
		catch (IOException | JSONException e)
		{
			outcome = "ERROR";
		}
		Intent result = new Intent(PREFIX + "AudioCacheSaver.broadcast." + outcome);
		result.addCategory(Intent.CATEGORY_DEFAULT);
		result.putExtra(PREFIX + "extra.FILENAME", filename);
		LocalBroadcastManager.getInstance(this).sendBroadcast(result);
	}
}
