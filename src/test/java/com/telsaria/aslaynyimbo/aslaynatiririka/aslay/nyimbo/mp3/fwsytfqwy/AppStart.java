/*
 * Prints a text snapshot of each launcher screen, with no assertions. It asks the package manager
 * which activities answer the launcher intent and starts each one through Host. It then prints the
 * action bar title, the list rows and the player controls. Running with -Dstart=SimpleName shows a
 * single screen.
 */
package com.telsaria.aslaynyimbo.aslaynatiririka.aslay.nyimbo.mp3.fwsytfqwy;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The start: launches each launcher activity of the manifest (or the one named by -Dstart) in
 * Robolectric, lets it settle and prints what the screen shows.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart
{
	@Test
	public void start() throws Exception
	{
		// An empty value means every launcher activity; otherwise the value must equal the class's
		// simple name, because the match is on "." plus the value.
		String only = System.getProperty("start", "");
		Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
			.setPackage(RuntimeEnvironment.getApplication().getPackageName());
		for (ResolveInfo info : RuntimeEnvironment.getApplication().getPackageManager().queryIntentActivities(launcher, 0))
		{
			String name = info.activityInfo.name;
			if (only.isEmpty() || name.endsWith("." + only))
			{
				// Class.forName takes the name from the manifest, and asSubclass fails at once if
				// that class is not an Activity.
				show(Host.start(Class.forName(name).asSubclass(Activity.class)).get());
			}
		}
	}

	private static void show(Activity activity)
	{
		// Every screen is assumed to be an AppCompatActivity with a support action bar and the
		// recycler, title, time and play views; a screen without them fails the run.
		System.out.println("== " + activity.getClass().getSimpleName() + ": "
						   + ((AppCompatActivity)activity).getSupportActionBar().getTitle());
		RecyclerView list = activity.findViewById(R.id.recycler);
		// Only rows that are laid out at this moment are counted, not every item in the adapter.
		for (int i = 0; i < list.getChildCount(); i++)
		{
			System.out.println("  row " + i + ": " + texts(list.getChildAt(i)));
		}
		System.out.println("  controls: " + text(activity, R.id.track_title) + " | "
						   + text(activity, R.id.time_current) + " / " + text(activity, R.id.time_total)
						   + " | " + (activity.findViewById(R.id.play).getVisibility() == View.VISIBLE ? "play" : "pause")
						   + " shown");
	}

	private static String text(Activity activity, int id)
	{
		return ((TextView)activity.findViewById(id)).getText().toString();
	}

	private static String texts(View view)
	{
		// Recurses through view groups and joins the non-empty texts with " - ". A row with "Tone
		// A" and an empty description prints just "Tone A".
		if (view instanceof TextView)
		{
			return ((TextView)view).getText().toString();
		}
		StringBuilder all = new StringBuilder();
		if (view instanceof ViewGroup)
		{
			for (int i = 0; i < ((ViewGroup)view).getChildCount(); i++)
			{
				String part = texts(((ViewGroup)view).getChildAt(i));
				if (!part.isEmpty())
				{
					all.append(all.length() > 0 ? " - " : "").append(part);
				}
			}
		}
		return all.toString();
	}
}
