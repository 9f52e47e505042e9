/*
 * Static helpers over one shared Context field, which must be set before isAvailable or
 * canDownload runs, since both fetch the ConnectivityManager from it on each call.
 * canUseCachedFiles needs no Context.
 */
package com.telsaria.aslaynyimbo.aslaynatiririka.aslay.nyimbo.mp3.fwsytfqwy;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;

/**
 * Answers the cache's questions about the device: is there a network, may downloads start by
 * themselves (only on an unmetered network), and is the storage that holds the cached files there.
 * Its callers pass no Context: the activities hand it the application context when they start.
 */
public final class NetworkChecker
{
	static Context context;
	
	public static boolean isAvailable()
	{
		NetworkInfo info = getConnectivityManager().getActiveNetworkInfo();
		return info != null && info.isConnected();
	}
	
	public static boolean canDownload()
	{
		// A connected network that the system marks as metered gives false, so automatic downloads
		// wait for an unmetered one.
		return isAvailable() && !getConnectivityManager().isActiveNetworkMetered();
	}
	
	// The downloads live in the app's folder on the external storage (AudioCacheMap.getDirectory()).
	public static boolean canUseCachedFiles()
	{
		String state = Environment.getExternalStorageState();
		// Read-only media still counts, since playing cached files only needs to read them.
		return Environment.MEDIA_MOUNTED.equals(state) || Environment.MEDIA_MOUNTED_READ_ONLY.equals(state);
	}
	
	private static ConnectivityManager getConnectivityManager()
	{
		return (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
	}
}
