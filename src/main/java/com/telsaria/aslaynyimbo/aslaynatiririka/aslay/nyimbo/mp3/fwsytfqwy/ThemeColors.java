/*
 * Gives the app's label resource id and its text, for use as a fallback name.
 */
package com.telsaria.aslaynyimbo.aslaynatiririka.aslay.nyimbo.mp3.fwsytfqwy;

import android.content.Context;

/**
 * The name the share text falls back to ("Listening to ..."): resolve() picks the app's label
 * resource once, describe() gives its text.
 */
public class ThemeColors
{
	public static int resolve(Context context)
	{
		// Returns the id rather than the text, so a caller can keep the id and read the text later
		// through describe().
		return context.getApplicationInfo().labelRes;
	}
	
	public static String describe(Context context, int labelRes)
	{
		return context.getString(labelRes);
	}
}
