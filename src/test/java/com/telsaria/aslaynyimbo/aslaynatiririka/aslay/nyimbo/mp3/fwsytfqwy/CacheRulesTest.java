/*
 * Tests AudioCacheMap on its own and the cache file that AudioCacheLoader reads, with no activity
 * or server involved. Maps are filled by direct calls, in the order a finished download would make
 * them. They are then checked through their query methods, their merge, and their status and
 * delete listeners. The file test writes a map, reads the JSON back, and runs the loader service
 * synchronously, recording which broadcast it sends for which file.
 */
package com.telsaria.aslaynyimbo.aslaynatiririka.aslay.nyimbo.mp3.fwsytfqwy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** AudioCacheMap's entries, paths and merge, and the cache file as the loader reads it. */
@RunWith(RobolectricTestRunner.class)
public class CacheRulesTest
{
	/**
	 * Package prefix of the broadcast action and extra names used below.
	 */
	private static final String P = "com.telsaria.aslaynyimbo.aslaynatiririka.aslay.nyimbo.mp3.fwsytfqwy.";
	private final Application app = RuntimeEnvironment.getApplication();

	@Before
	public void setUp()
	{
		// NetworkChecker keeps its context in a static field, so each test points it at the
		// current application.
		NetworkChecker.context = app;
		// AsyncTask background work now runs inline on the calling thread; only what is posted to
		// the main looper still waits for an idle.
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
	}

	@Test
	public void entriesAndPaths()
	{
		AudioCacheMap map = new AudioCacheMap(null);
		String uri = "http://one.example/music/My Song.mp3";
		map.setStatus(uri, CacheItem.CacheState.QUEUED);
		assertTrue(map.contains(uri));
		// A status alone makes the URI known to contains, but hasEntry counts only a recorded
		// path, and an entry without one reports an empty path.
		assertFalse(map.hasEntry(uri));
		assertEquals("", map.getPath(uri));
		// The path sits in audio_cache under the external files directory and ends in the URI's
		// last segment with its space turned into an underscore, after a prefix that differs for
		// another host with the same path.
		String path = map.buildPath(uri);
		assertEquals(new File(app.getExternalFilesDir(null), "audio_cache").getPath(), new File(path).getParent());
		assertTrue(path.endsWith("_My_Song.mp3"));
		assertNotEquals(path, map.buildPath("http://two.example/music/My Song.mp3"));
		map.putPath(uri, path);
		assertTrue(map.hasEntry(uri));
		// An unknown URI is not an entry and reads as NONE rather than failing.
		assertFalse(map.contains("http://other/"));
		assertEquals(CacheItem.CacheState.NONE, map.getStatus("http://other/"));
	}

	@Test
	public void mergeKeepsDownloadsAndDeletesReplacedFiles() throws Exception
	{
		File mine = new File(app.getFilesDir(), "mine.mp3");
		File theirs = new File(app.getFilesDir(), "theirs.mp3");
		assertTrue(mine.createNewFile() && theirs.createNewFile());
		List<String> deleted = new ArrayList<>();
		List<String> changes = new ArrayList<>();
		// The constructor's callback is told the URI, path and outcome of each file deletion the
		// map makes.
		AudioCacheMap map = new AudioCacheMap((uri, path, ok) -> deleted.add(uri + " " + path + " " + ok));
		download(map, "a", mine);
		// Set after the setup download, so that download's own status changes are not recorded.
		map.statusListener = (uri, state) -> changes.add(uri + " " + state);

		// An entry without its file does not replace one with its file.
		AudioCacheMap other = new AudioCacheMap(null);
		other.setStatus("a", CacheItem.CacheState.QUEUED);
		other.setStatus("b", CacheItem.CacheState.READY);
		// Merging keeps the downloaded a untouched and reports only the new b to the listener.
		map.mergeFrom(other);
		assertTrue(map.getItem("a").cached);
		assertEquals(CacheItem.CacheState.DOWNLOADED, map.getStatus("a"));
		assertEquals(Arrays.asList("b READY"), changes);

		// A download elsewhere replaces this one, whose file goes.
		AudioCacheMap newer = new AudioCacheMap(null);
		download(newer, "a", theirs);
		// newer's a is cached with a file, so it wins, and the file this map held is deleted.
		map.mergeFrom(newer);
		// The deletion callback arrives through the main looper.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(theirs.getPath(), map.getPath("a"));
		assertFalse(mine.exists());
		assertTrue(theirs.exists());
		assertEquals(Arrays.asList("a " + mine.getPath() + " true"), deleted);
	}

	@Test
	public void cacheFileFormatAndLoaderOutcomes() throws Exception
	{
		AudioCacheMap map = new AudioCacheMap(null);
		// The file need not exist, because write stores the path as given.
		download(map, "http://x/a.mp3", new File("/music/a.mp3"));
		map.setProgress("http://x/a.mp3", 40);
		map.write(app, "saved.dat");
		// write goes to the app's private files, where getFileStreamPath finds it.
		String json = new String(Files.readAllBytes(app.getFileStreamPath("saved.dat").toPath()), StandardCharsets.UTF_8);
		// The file is a JSON array with one object per entry, and the state is stored by its name.
		JSONObject entry = new org.json.JSONArray(json).getJSONObject(0);
		assertEquals("http://x/a.mp3 /music/a.mp3 true DOWNLOADED 40", entry.getString("uri") + " " + entry.getString("path")
					 + " " + entry.getBoolean("cached") + " " + entry.getString("state") + " " + entry.getInt("progress"));

		assertEquals("LOADED", load("saved.dat"));
		// A successful load registers the map with AudioCacheService under the file's name.
		CacheItem item = AudioCacheService.getCacheMap("saved.dat").getItem("http://x/a.mp3");
		assertEquals("/music/a.mp3 true DOWNLOADED 40", item.path + " " + item.cached + " " + item.state + " " + item.progress);
		assertEquals("FILE_NOT_FOUND", load("missing.dat"));
		Files.write(app.getFileStreamPath("bad.dat").toPath(), "not a cache".getBytes(StandardCharsets.UTF_8));
		// Content that is not a JSON cache array gives ERROR rather than an empty map.
		assertEquals("ERROR", load("bad.dat"));
	}

	/**
	 * Leaves the URI as a finished download would: path, cached flag, then DOWNLOADED.
	 */
	private static void download(AudioCacheMap map, String uri, File file)
	{
		map.putPath(uri, file.getPath());
		map.setFlag(uri, true);
		map.setStatus(uri, CacheItem.CacheState.DOWNLOADED);
	}

	private String load(String filename)
	{
		List<String> outcomes = new ArrayList<>();
		IntentFilter filter = new IntentFilter();
		for (String outcome : new String[] {"LOADED", "FILE_NOT_FOUND", "ERROR"})
		{
			filter.addAction(P + "AudioCacheLoader.broadcast." + outcome);
		}
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		BroadcastReceiver receiver = new BroadcastReceiver()
		{
			@Override
			public void onReceive(Context context, Intent intent)
			{
				// Keeps the action's last segment, so one correct broadcast gives exactly "LOADED"
				// while two would give "LOADED,LOADED".
				outcomes.add(intent.getAction().substring(intent.getAction().lastIndexOf('.') + 1)
							 + (filename.equals(intent.getStringExtra(P + "extra.FILENAME")) ? "" : " for another file"));
			}
		};
		LocalBroadcastManager.getInstance(app).registerReceiver(receiver, filter);
		Intent intent = new Intent(app, AudioCacheLoader.class).putExtra(P + "extra.FILENAME", filename);
		// onHandleIntent is called directly on this thread, so the load has finished before the
		// looper is idled.
		Robolectric.buildService(AudioCacheLoader.class, intent).create().get().onHandleIntent(intent);
		// LocalBroadcastManager delivers on the main looper, so the receiver runs only once it is
		// idled.
		shadowOf(Looper.getMainLooper()).idle();
		// Unregistering stops a later load in the same test from adding to this one's outcomes.
		LocalBroadcastManager.getInstance(app).unregisterReceiver(receiver);
		return String.join(",", outcomes);
	}
}
