/*
 * Gives the screens two static ad hooks, loadContentAd and reset; both bodies are empty, so a call
 * leaves adLayout and everything else unchanged.
 */
package com.telsaria.aslaynyimbo.aslaynatiririka.aslay.nyimbo.mp3.fwsytfqwy;

import android.app.Activity;
import android.widget.LinearLayout;

/**
 * The app's door to an ad network. No ad network is part of this app: this is a stand-in that
 * shows no ad, so the screens' ad layout stays empty.
 */
public class AdManager
{
	public static void loadContentAd(Activity activity, LinearLayout adLayout)
	{
	}
	
	public static void reset()
	{
	}
}
