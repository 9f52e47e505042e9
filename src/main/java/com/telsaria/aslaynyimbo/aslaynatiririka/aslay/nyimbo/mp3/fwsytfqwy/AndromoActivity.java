/*
 * Gives the app's screens a common onCreate: the base activity is created, the subclass lays out
 * its screen, and, when the subclass enables its toolbar, the action bar's Up arrow is shown only
 * if isParentReachable() says so. ParentChecker helps a subclass answer that by asking the package
 * manager whether any of its parent class names resolves to an activity. Subclasses supply the
 * layout, toolbar and parent hooks, and onCreateOptionsMenu hands the menu straight to the
 * framework.
 */
package com.telsaria.aslaynyimbo.aslaynatiririka.aslay.nyimbo.mp3.fwsytfqwy;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuInflater;

/**
 * Base of the app's screens: lays a screen out through its setContentView() hook, shows the title
 * given to setToolbarTitle() in the action bar and offers Up only when a parent screen is
 * reachable. The app has no ads and no analytics: those hooks are only declared for the screens.
 */
public abstract class AndromoActivity extends AppCompatActivity
{
	/**
	 * Tells whether any of a screen's parent screens (getParentClassNamesArray()) is an activity
	 * of this app that can be started.
	 */
	public static class ParentChecker
	{
		/** style names the navigation style; the app has one, "material", with Up to a parent. */
		public boolean isReachable(AndromoActivity activity, String style)
		{
			// An empty array skips the loop and gives false, so the screen gets no Up arrow.
			for (String className : activity.getParentClassNamesArray())
			{
				// The intent is explicit, naming this app's package and the class; resolveActivity
				// returns null when no installed activity matches, so only class names this app
				// declares as activities count.
				if (new Intent().setClassName(activity, className).resolveActivity(activity.getPackageManager()) != null)
				{
					return true;
				}
			}
			return false;
		}
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		
		// The layout is set before the action bar is read below, and isParentReachable() is asked
		// only when the toolbar is enabled.
		setContentView();
		
		if (isToolbarEnabled())
		{
			// getSupportActionBar() returns null when the theme gives no action bar, so
			// isToolbarEnabled() must be true only for screens that have one.
			getSupportActionBar().setDisplayHomeAsUpEnabled(isParentReachable());
		}
	}
	
	/** Shows the title in the action bar (and as the activity's title). */
	protected void setToolbarTitle(int titleRes)
	{
		setTitle(titleRes);
	}
	
	/** The host adds no menu items of its own, whatever the flag asks; true shows the menu. */
	public boolean onCreateOptionsMenu(MenuInflater menuInflater, Menu menu, boolean addHostItems)
	{
		return super.onCreateOptionsMenu(menu);
	}
	
	/** Called when a delayed ad may load; the app loads no ads, so nothing calls it. */
	public void onDelayedAdLoad()
	{
	}
	
	/** Sets the screen's layout; onCreate calls it. */
	protected abstract void setContentView();
	
	/**
	 * Read once in onCreate to decide the Up arrow; ParentChecker.isReachable is one way for a
	 * screen to compute it.
	 */
	protected abstract boolean isParentReachable();
	
	/**
	 * Fully qualified class names of possible parent screens, tried in order by ParentChecker; it
	 * must not return null, since the loop iterates it directly.
	 */
	public abstract String[] getParentClassNamesArray();
	
	/** True when the screen shows the action bar. */
	protected abstract boolean isToolbarEnabled();
	
	protected abstract boolean isDetailActivity();
	
	protected abstract boolean getHandleCustomWindowColor();
	
	protected abstract String getActivityTitleForAnalytics();
	
	protected abstract String getActivityTypeForAnalytics();
	
	/**
	 * Colors picked from a toolbar image. The screens have none, so nothing calls it: each screen
	 * takes its colors from the theme in its own onCreate.
	 */
	protected abstract void onToolbarSwatchReady(int barColor, int accentColor);
}
