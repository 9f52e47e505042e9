/*
 * Drives both screens and the playlist manager services through Robolectric and watches them only
 * from outside. It reads the rows shown in the RecyclerView, the manager actions recorded in
 * Host.ran, and local broadcasts caught by a receiver registered per action prefix. M1 and M2 are
 * the two managers' action prefixes, and EXTRA is the prefix their intent extras share. Host.reset
 * runs before each test. The expand-save-load test depends on Audio466712_playlist.json written by
 * its own first start, so its three starts must stay in order.
 */
package com.telsaria.aslaynyimbo.aslaynatiririka.aslay.nyimbo.mp3.fwsytfqwy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** Both screens open with their lists, and the playlist managers load, expand, save and cancel. */
@RunWith(RobolectricTestRunner.class)
public class ScreensTest
{
	private static final String M1 = "com.telsaria.aslaynyimbo.aslaynatiririka.aslay.nyimbo.mp3.fwsytfqwy.Audio466711.PlaylistManager.";
	private static final String M2 = "com.telsaria.aslaynyimbo.aslaynatiririka.aslay.nyimbo.mp3.fwsytfqwy.Audio466712.PlaylistManager.";
	private static final String EXTRA = "com.telsaria.aslaynyimbo.aslaynatiririka.aslay.nyimbo.mp3.fwsytfqwy.PlaylistManager.extra.";

	/**
	 * Reads row_title from each attached child, so only rows that are laid out are listed.
	 */
	private static List<String> rows(Activity activity)
	{
		RecyclerView list = activity.findViewById(R.id.recycler);
		List<String> rows = new ArrayList<>();
		for (int i = 0; i < list.getChildCount(); i++)
		{
			rows.add(((TextView)list.getChildAt(i).findViewById(R.id.row_title)).getText().toString());
		}
		return rows;
	}

	/**
	 * Depth-first search of the view tree that returns the first Toolbar found, or null when there
	 * is none. For a view that is not a ViewGroup the loop condition fails at once.
	 */
	private static Toolbar toolbar(View view)
	{
		if (view instanceof Toolbar)
		{
			return (Toolbar)view;
		}
		for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup)view).getChildCount(); i++)
		{
			Toolbar found = toolbar(((ViewGroup)view).getChildAt(i));
			if (found != null)
			{
				return found;
			}
		}
		return null;
	}

	private static List<String> managerActions()
	{
		// Works on a copy, so Host.ran itself is left intact. Null entries and any action outside
		// M2's prefix, including M1's, are dropped.
		List<String> actions = new ArrayList<>(Host.ran);
		actions.removeIf(action -> action == null || !action.startsWith(M2));
		return actions;
	}

	private static String text(Activity activity, int id)
	{
		return ((TextView)activity.findViewById(id)).getText().toString();
	}

	/**
	 * Each received action is recorded with the prefix and "broadcast." cut off, so prefix +
	 * "broadcast.PLAYLIST_SAVED" is stored as "PLAYLIST_SAVED".
	 */
	private static List<String> broadcasts(String prefix)
	{
		final List<String> seen = new ArrayList<>();
		IntentFilter filter = new IntentFilter();
		for (String name : new String[] {"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED", "ERROR"})
		{
			filter.addAction(prefix + "broadcast." + name);
		}
		// Without CATEGORY_DEFAULT in the filter, an intent sent with that category would not
		// match it.
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication()).registerReceiver(new BroadcastReceiver()
		{
			@Override
			public void onReceive(Context context, Intent intent)
			{
				seen.add(intent.getAction().substring(prefix.length() + "broadcast.".length()));
			}
		}, filter);
		return seen;
	}

	@Before
	public void forgetEarlierTests()
	{
		Host.reset();
	}

	@Test
	public void audio466711OpensWithItsTracksAndIdleControls()
	{
		Audio466711 activity = Host.start(Audio466711.class).get();

		assertEquals(activity.getString(R.string.Audio466711_activity_title), activity.getSupportActionBar().getTitle());
		assertEquals(Arrays.asList(activity.getResources().getStringArray(R.array.Audio466711_track_titles)), rows(activity));
		assertEquals(activity.getString(R.string.no_track), text(activity, R.id.track_title));
		// Before any playback, the time reads 0:00, play is shown and pause is hidden.
		assertEquals("0:00", text(activity, R.id.time_current));
		assertEquals(View.VISIBLE, activity.findViewById(R.id.play).getVisibility());
		assertEquals(View.GONE, activity.findViewById(R.id.pause).getVisibility());
	}

	@Test
	public void audio466712ExpandsSavesAndLaterLoadsItsPlaylist() throws Exception
	{
		List<String> seen = broadcasts(M2);
		ActivityController<Audio466712> started = Host.start(Audio466712.class);
		Audio466712 first = started.get();

		// With no saved file yet, the first start issues LOAD and then EXPAND. Its broadcasts come
		// in the same order and end with a save.
		assertEquals(Arrays.asList(M2 + "action.LOAD", M2 + "action.EXPAND"), managerActions());
		assertEquals(Arrays.asList("PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED"), seen);
		assertEquals(Arrays.asList("Tone D", "Tone E"), rows(first));
		// The saved file goes in the activity's files dir, named after the screen.
		File saved = new File(first.getFilesDir(), "Audio466712_playlist.json");
		assertTrue(saved.exists());

		started.pause().stop().destroy();
		seen.clear();
		started = Host.start(Audio466712.class);
		Audio466712 again = started.get();
		// After destroy, the next start gives SAVED, LOADED, SAVED and the same two rows, with no
		// EXPANDED, so the saved file was used.
		assertEquals(Arrays.asList("PLAYLIST_SAVED", "PLAYLIST_LOADED", "PLAYLIST_SAVED"), seen);
		assertEquals(Arrays.asList("Tone D", "Tone E"), rows(again));

		started.pause().stop().destroy();
		// The file is read only after Host.settle, so any work queued by destroy has already run.
		Host.settle();
		JSONObject json = new JSONObject(new String(Files.readAllBytes(saved.toPath()), "UTF-8"));
		// Backdating the timestamp by 2 × 86400000 ms, two days, makes the next start reject the
		// file and expand again.
		json.put("timestamp", System.currentTimeMillis() - 2 * 86400000L);
		Files.write(saved.toPath(), json.toString().getBytes("UTF-8"));
		seen.clear();
		Host.start(Audio466712.class);
		assertEquals(Arrays.asList("PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED"), seen);
	}

	@Test
	public void refreshExpandsAgainWhileShowingProgress()
	{
		Audio466712 activity = Host.start(Audio466712.class).get();
		MenuItem refresh = toolbar(activity.getWindow().getDecorView()).getMenu().findItem(R.id.refresh);
		// Clearing Host.ran leaves only what the refresh triggers.
		Host.ran.clear();

		activity.onOptionsItemSelected(refresh);
		// While the expand runs, the refresh item's action view is expanded. After settle it has
		// collapsed again.
		assertTrue(refresh.isActionViewExpanded());
		Host.settle();

		assertEquals(Arrays.asList(M2 + "action.EXPAND"), managerActions());
		assertFalse(refresh.isActionViewExpanded());
		assertEquals(Arrays.asList("Tone D", "Tone E"), rows(activity));
	}

	@Test
	public void audio466711ManagerLoadsExpandsSavesAndCancels()
	{
		Context app = RuntimeEnvironment.getApplication();
		List<String> seen = broadcasts(M1);
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(app);
		expander.path = "Audio466711/list";
		// The current playlist is set to one that has only a path before any intent runs.
		Audio466711_PlaylistManager.setCurrentPlaylist(expander.build());
		Intent expand = new Intent(M1 + "action.EXPAND", null, app, Audio466711_PlaylistManager.class)
			.putExtra(EXTRA + "FILES_RES_ID", R.array.Audio466711_track_files)
			.putExtra(EXTRA + "TITLES_RES_ID", R.array.Audio466711_track_titles)
			.putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.Audio466711_track_descriptions)
			.putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.Audio466711_track_types)
			.putExtra(EXTRA + "FILENAME", "list.json");

		// Four intents run in order: a load of a file that does not exist yet, an expand that
		// saves, an explicit save, and a load of the file the saves wrote. The five broadcasts
		// follow that order.
		Host.run(Audio466711_PlaylistManager.buildLoadIntent(app, "list.json"));
		Host.run(new Intent(expand).putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true));
		Host.run(new Intent(M1 + "action.SAVE", null, app, Audio466711_PlaylistManager.class).putExtra(EXTRA + "FILENAME", "list.json"));
		Host.run(Audio466711_PlaylistManager.buildLoadIntent(app, "list.json"));
		Host.settle();
		assertEquals(Arrays.asList("PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED", "PLAYLIST_SAVED", "PLAYLIST_LOADED"), seen);
		// Audio466711's arrays hold three tracks, and the final load keeps all three.
		assertEquals(3, Audio466711_PlaylistManager.getCurrentPlaylist().getCount());

		Audio466711_PlaylistManager manager = Robolectric.buildService(Audio466711_PlaylistManager.class).create().get();
		// After CANCEL goes through onStartCommand, an EXPAND handled directly on the same
		// instance sends ERROR and no EXPANDED.
		manager.onStartCommand(new Intent(M1 + "action.CANCEL", null, app, Audio466711_PlaylistManager.class), 0, 1);
		seen.clear();
		manager.onHandleIntent(expand);
		Host.settle();
		assertFalse(seen.contains("PLAYLIST_EXPANDED"));
		assertTrue(seen.contains("ERROR"));
	}
}
