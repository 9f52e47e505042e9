/*
 * Reads the chosen player type from the app's default shared preferences.
 */
package com.telsaria.aslaynyimbo.aslaynatiririka.aslay.nyimbo.mp3.fwsytfqwy;

import android.content.Context;
import android.preference.PreferenceManager;

/**
 * The user's playback preferences, from the app's default shared preferences.
 */
public class PodcastPreferences
{
	public static PlayerType getPlayerType(Context context)
	{
		// An absent key gives STREAM; a stored string that names no PlayerType constant makes
		// valueOf throw.
		return PlayerType.valueOf(PreferenceManager.getDefaultSharedPreferences(context)
			.getString("playerType", PlayerType.STREAM.name()));
	}
}
