/*
 * Static helpers that each read one attribute from a context's theme. getThemedContext wraps a
 * context in another theme, so that the other helpers read that theme's values instead.
 */
package com.telsaria.aslaynyimbo.aslaynatiririka.aslay.nyimbo.mp3.fwsytfqwy;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.util.TypedValue;
import android.view.ContextThemeWrapper;

/**
 * Reads colors and resources from a context's theme, and from a theme (such as the app's
 * toolbar_theme) laid over it.
 */
public class ThemeUtils
{
	public static int getColorAttribute(Context context, int attr)
	{
		TypedArray a = context.obtainStyledAttributes(new int[] { attr });
		// An attribute the theme lacks gives 0, which is fully transparent black.
		int color = a.getColor(0, 0);
		// Recycling hands the array back for reuse, so it must not be read after this line.
		a.recycle();
		return color;
	}
	
	/** The resource the attribute points at, 0 when the theme has none. */
	public static int getResourceAttribute(Context context, int attr)
	{
		TypedArray a = context.obtainStyledAttributes(new int[] { attr });
		int resId = a.getResourceId(0, 0);
		a.recycle();
		return resId;
	}
	
	public static Context getThemedContext(Context context, int theme)
	{
		return new ContextThemeWrapper(context, theme);
	}
	
	public static int getPrimaryTextColor(Context themed)
	{
		return getColorAttribute(themed, android.R.attr.textColorPrimary);
	}
	
	/** The color faded by the theme's disabledAlpha; the color itself when the theme has none. */
	public static int getDimmedColor(Context themed, int color)
	{
		TypedValue value = new TypedValue();
		if (!themed.getTheme().resolveAttribute(android.R.attr.disabledAlpha, value, true))
		{
			return color;
		}
		// Only the alpha channel is scaled, and the mask keeps the RGB bits. For example,
		// 0xFF336699 with a disabledAlpha of 0.5 gives round(127.5) = 128, so the result is
		// 0x80336699.
		int alpha = Math.round(Color.alpha(color) * value.getFloat());
		return (alpha << 24) | (color & 0xffffff);
	}
}
