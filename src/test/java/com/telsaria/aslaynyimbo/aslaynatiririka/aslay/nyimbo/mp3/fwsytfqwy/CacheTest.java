/*
 * Drives the download cache end to end. A local HttpServer serves fixed bytes, rows of
 * Audio466711's playlist are pointed at it, and context menu choices or service intents start
 * downloads, deletes and cache file work. Host supplies the bound AudioService and
 * AudioCacheService and runs each started service, while broadcasts from the cache are collected
 * in events in arrival order. Tests that need control over timing capture a started intent with
 * getNextStartedService and run it themselves instead of settling.
 */
package com.telsaria.aslaynyimbo.aslaynatiririka.aslay.nyimbo.mp3.fwsytfqwy;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.os.Environment;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.view.ContextMenu;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.OutputStream;
import java.lang.reflect.Proxy;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * The download cache through Audio466711's context menu and AudioCacheService, against a server
 * on 127.0.0.1: download, cancel, errors, delete, cache files, the sync task, pending downloads.
 */
@RunWith(RobolectricTestRunner.class)
public class CacheTest
{
	/**
	 * Package prefix for action and extra names.
	 */
	private static final String P = "com.telsaria.aslaynyimbo.aslaynatiririka.aslay.nyimbo.mp3.fwsytfqwy.";
	/**
	 * Body of every response, filled with 7s before each test.
	 */
	private static final byte[] BODY = new byte[20000];
	private final Application app = RuntimeEnvironment.getApplication();
	/**
	 * Counted down by the server once the first 8192 bytes of a /slow response are flushed.
	 */
	private final CountDownLatch sent = new CountDownLatch(1);
	/**
	 * Holds back the rest of a /slow body until the test, or tearDown, lets it go.
	 */
	private final CountDownLatch release = new CountDownLatch(1);
	private final List<String> events = new ArrayList<>();
	/**
	 * Written on the server's thread and read on the test thread, hence volatile.
	 */
	private volatile String accept;
	private HttpServer server;
	private ActivityController<Audio466711> controller;
	private Audio466711 activity;
	private AudioCacheService cache;

	@Before
	public void setUp() throws Exception
	{
		Arrays.fill(BODY, (byte)7);
		// Port 0 takes any free port, and serve builds URIs from the port actually bound.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", exchange ->
			{
				String path = exchange.getRequestURI().getPath();
				accept = exchange.getRequestHeaders().getFirst("Accept");
				exchange.getResponseHeaders().set("Content-Type", path.endsWith(".html") ? "text/html; charset=utf-8" : "audio/mpeg");
				// The length always matches BODY, so a 404 and an HTML page still send a full
				// body; only the status and the type mark them as bad.
				exchange.sendResponseHeaders(path.startsWith("/gone") ? 404 : 200, BODY.length);
				try (OutputStream out = exchange.getResponseBody())
				{
					// /slow stops after 8192 of 20000 bytes so a test can act while a download is
					// mid-stream, and it waits at most 5 s.
					if (path.startsWith("/slow"))
					{
						out.write(BODY, 0, 8192);
						out.flush();
						sent.countDown();
						release.await(5, TimeUnit.SECONDS);
						out.write(BODY, 8192, BODY.length - 8192);
					}
					else
					{
						out.write(BODY);
					}
				}
				catch (InterruptedException e)
				{
					Thread.currentThread().interrupt();
				}
			});
		server.start();
		for (String name : new String[] {"audio_cache.dat", "other.dat", "copy.dat", "old.dat"})
		{
			// Cache maps live in a static registry, and clearing these names keeps one test's maps
			// out of the next.
			AudioCacheService.putCacheMap(name, null);
		}
		Host.reset();
		// Mounted storage lets getExternalFilesDir return the directory that downloads go to.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		controller = Host.start(Audio466711.class);
		activity = controller.get();
		cache = Host.service(AudioCacheService.class);
		IntentFilter filter = new IntentFilter();
		for (String event : new String[] {"DOWNLOADING", "DOWNLOADED", "ERROR", "DELETED", "ALREADY_IN_CACHE", "SAVED"})
		{
			filter.addAction(P + "AudioCache.broadcast." + event);
		}
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver()
		{
			@Override
			public void onReceive(Context context, Intent intent)
			{
				events.add(intent.getAction().substring(intent.getAction().lastIndexOf('.') + 1));
			}
		}, filter);
	}

	@After
	public void tearDown()
	{
		// Frees a /slow handler that is still waiting, so stopping the server does not hang on it.
		release.countDown();
		server.stop(0);
	}

	@Test
	public void downloadStoresTheFileAndSavesTheCache() throws Exception
	{
		String uri = serve(1, "/music/a.mp3");
		// A remote row that is not cached offers groups 11 and 12, and 12 downloads it.
		assertTrue(offered(1).containsAll(Arrays.asList(11, 12)));
		choose(12, 1);
		CacheItem item = cache.getCacheItem(uri);
		assertTrue(item.cached);
		assertEquals(CacheItem.CacheState.DOWNLOADED, item.state);
		assertEquals(new File(activity.getExternalFilesDir(null), "audio_cache").getPath(), new File(item.path).getParent());
		assertArrayEquals(BODY, Files.readAllBytes(new File(item.path).toPath()));
		assertEquals("audio/*", accept);
		assertEquals(Arrays.asList("DOWNLOADING", "DOWNLOADED", "SAVED"), events);
		// The SAVED broadcast means audio_cache.dat already holds the download.
		assertTrue(AudioCacheMap.read(app, "audio_cache.dat").getItem(uri).cached);
		// Once cached, the row offers 14 and 19 instead of the download entries.
		assertEquals(Arrays.asList(14, 19), offered(1));

		events.clear();
		choose(12, 1);
		// A second download of a cached URI sends ALREADY_IN_CACHE and nothing else.
		assertEquals(Arrays.asList("ALREADY_IN_CACHE"), events);

		accept = null;
		events.clear();
		// OVERWRITE makes the service fetch a cached URI again.
		Host.run(new Intent(P + "AudioCache.action.DOWNLOAD", null, app, AudioCacheService.class)
				 .putExtra(P + "extra.FROM_URI", uri).putExtra(P + "extra.OVERWRITE", true));
		Host.settle();
		assertEquals("audio/*", accept);
		assertEquals(Arrays.asList("DOWNLOADING", "DOWNLOADED", "SAVED"), events);
	}

	@Test
	public void downloadAndPlayPlaysTheCachedFile()
	{
		List<DataSource> sources = playerSources();
		String uri = serve(1, "/music/b.mp3");
		choose(11, 1);
		AudioService player = Host.service(AudioService.class);
		// Group 11 downloads and then plays, and the player gets the local file rather than the
		// URL.
		assertEquals(uri, player.getCurrentItem().uri);
		assertTrue(player.isPlaying());
		assertEquals(Arrays.asList(DataSource.toDataSource(cache.getCacheItem(uri).path)), sources);
	}

	@Test
	public void contextMenuPlaysPausesStopsAndRewinds()
	{
		playerSources();
		AudioService player = Host.service(AudioService.class);
		choose(14, 0);
		assertTrue(player.isPlaying());
		// While row 0 plays it offers 16, 17 and 18, and other rows offer 15.
		assertEquals(Arrays.asList(16, 17, 18), offered(0));
		assertEquals(Arrays.asList(15), offered(1));
		// Advances the shadow player's clock so the paused position is at least 400 ms.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
		choose(16, 0);
		assertTrue(player.isPaused());
		assertTrue(player.getCurrentPosition() >= 400);
		// Once paused, the row offers 14 again in place of 16.
		assertEquals(Arrays.asList(14, 17, 18), offered(0));
		choose(18, 0);
		// 18 seeks back to 0, and the next choice, 17, stops playback.
		assertEquals(0, player.getCurrentPosition());
		choose(17, 0);
		assertTrue(player.isStopped());
		choose(14, 2);
		// 15 on another row switches playback to that row.
		choose(15, 1);
		assertEquals(item(1).uri, player.getCurrentItem().uri);
		assertTrue(player.isPlaying());
	}

	@Test
	public void cancelStopsARunningDownload() throws Exception
	{
		String uri = serve(2, "/slow.mp3");
		// Selecting without settling leaves the FileDownloader intent queued, so it can run on its
		// own thread below.
		activity.onContextItemSelected(menuItem(12, 2));
		final Intent download = shadowOf(app).getNextStartedService();
		final FileDownloader downloader = Robolectric.buildService(FileDownloader.class, download).create().get();
		// The worker blocks on the stalled /slow body, off the test thread.
		Thread worker = new Thread(() -> downloader.onHandleIntent(download));
		worker.start();
		assertTrue(sent.await(5, TimeUnit.SECONDS));
		// Delivers the progress posted to the main looper, so the row now counts as downloading.
		shadowOf(Looper.getMainLooper()).idle();
		// While downloading, the row offers 13 in place of 11 and 12.
		assertEquals(Arrays.asList(14, 13), offered(2));

		activity.onContextItemSelected(menuItem(13, 2));
		// The cancel intent goes to the very downloader instance that is running, with startId 2
		// following the first start.
		downloader.onStartCommand(shadowOf(app).getNextStartedService(), 0, 2);
		// The server may send the rest only after the cancel is delivered, so the downloader sees
		// the cancel before it could finish.
		release.countDown();
		worker.join(5000);
		Host.settle();
		CacheItem item = cache.getCacheItem(uri);
		assertEquals(CacheItem.CacheState.CANCELLED, item.state);
		// A cancelled download leaves neither the file nor its .part file.
		assertFalse(new File(item.path).exists() || new File(item.path + ".part").exists());
	}

	@Test
	public void serverErrorsAndPagesEndInErrorWithNoFile()
	{
		// A 404 and an HTML page are both refused, even though each sends a full body.
		for (String path : new String[] {"/gone.mp3", "/page.html"})
		{
			String uri = serve(1, path);
			choose(12, 1);
			CacheItem item = cache.getCacheItem(uri);
			assertEquals(path, CacheItem.CacheState.ERROR, item.state);
			assertFalse(item.cached);
			assertFalse(new File(item.path).exists() || new File(item.path + ".part").exists());
		}
		// A failure still saves the cache, once per download.
		assertEquals(Arrays.asList("DOWNLOADING", "ERROR", "SAVED", "DOWNLOADING", "ERROR", "SAVED"), events);
	}

	@Test
	public void deleteRemovesTheDownload()
	{
		String uri = serve(1, "/music/a.mp3");
		choose(12, 1);
		String path = cache.getCacheItem(uri).path;
		choose(19, 1);
		CacheItem item = cache.getCacheItem(uri);
		assertFalse(new File(path).exists());
		assertFalse(item.cached);
		assertEquals(CacheItem.CacheState.READY, item.state);
		assertTrue(events.contains("DELETED"));

		// A delete that ends after the service is gone still clears the entry in its map.
		choose(12, 1);
		// Holds the map the delete started in, so it can be checked after the service is
		// destroyed.
		AudioCacheMap map = cache.currentCache;
		// Selected without settling, so the delete is still pending when the service is destroyed.
		activity.onContextItemSelected(menuItem(19, 1));
		cache.onDestroy();
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(map.getItem(uri).cached);
	}

	@Test
	public void cacheFilesRoundTripSwitchAndMerge() throws Exception
	{
		String a = serve(0, "/a.mp3");
		String b = serve(1, "/b.mp3");
		choose(12, 0);
		// Saves the current map, then forgets copy.dat's registered map so the load must read the
		// file.
		Host.run(cacheIntent("SAVE_CACHE", "copy.dat"));
		Host.settle();
		AudioCacheService.putCacheMap("copy.dat", null);
		Host.run(cacheIntent("LOAD_CACHE", "copy.dat"));
		Host.settle();
		CacheItem copy = AudioCacheService.getCacheMap("copy.dat").getItem(a);
		// The load builds new items that carry the same data.
		assertNotSame(cache.getCacheItem(a), copy);
		assertEquals(cache.getCacheItem(a).path, copy.path);
		assertTrue(copy.cached);
		assertEquals(CacheItem.CacheState.DOWNLOADED, copy.state);

		// A download started under audio_cache.dat ends while other.dat is selected.
		cache.download(b);
		Intent download = shadowOf(app).getNextStartedService();
		cache.selectCache("other.dat");
		Host.settle();
		assertFalse(cache.containsEntry(a));
		Host.run(download);
		Host.settle();
		// The finished download goes to the map it started in, audio_cache.dat, and not to the one
		// now selected.
		assertFalse(cache.containsEntry(b));
		assertTrue(AudioCacheMap.read(app, "audio_cache.dat").getItem(b).cached);
		assertTrue(events.contains("DOWNLOADED"));
		cache.selectCache("audio_cache.dat");
		Host.settle();
		assertTrue(cache.getCacheItem(b).cached);

		AudioCacheMap old = new AudioCacheMap(null);
		old.setStatus("http://old/c.mp3", CacheItem.CacheState.READY);
		old.write(app, "old.dat");
		// Merging adds old.dat's entries to the current map, keeps the existing ones, and deletes
		// old.dat.
		cache.mergeAndDeleteCache("old.dat");
		Host.settle();
		assertTrue(cache.containsEntry("http://old/c.mp3") && cache.containsEntry(a));
		assertFalse(app.getFileStreamPath("old.dat").exists());
		cache.mergeAndDeleteCache("old.dat");
		// With old.dat gone, a second merge starts no service.
		assertNull(shadowOf(app).getNextStartedService());
	}

	@Test
	public void syncClearsMissingFilesAndFlagsFinishedDownloads() throws Exception
	{
		String gone = item(0).uri;
		String there = item(1).uri;
		File file = new File(activity.getFilesDir(), "there.mp3");
		Files.write(file.toPath(), BODY);
		// gone is flagged cached, but its file does not exist.
		cache.currentCache.putPath(gone, new File(activity.getFilesDir(), "gone.mp3").getPath());
		cache.setCacheFlag(gone, true);
		// there has its file and the DOWNLOADED state, but its cached flag is never set.
		cache.currentCache.putPath(there, file.getPath());
		cache.setCacheStatus(there, CacheItem.CacheState.DOWNLOADED);
		// Stopping and starting the activity runs the sync that compares entries with their files.
		controller.stop().start();
		Host.settle();
		assertFalse(cache.getCacheItem(gone).cached);
		assertTrue(cache.getCacheItem(there).cached);
	}

	@Test
	public void cacheIsSavedWhenTheLastDownloadEnds()
	{
		cache.download(serve(0, "/a.mp3"));
		cache.download(serve(1, "/b.mp3"));
		// Both downloads are queued and run one at a time with only the main looper idled, so any
		// saver intent stays visible.
		Intent first = shadowOf(app).getNextStartedService();
		Intent second = shadowOf(app).getNextStartedService();
		Host.run(first);
		shadowOf(Looper.getMainLooper()).idle();
		// With one download still running, nothing is saved yet and the service stays in the
		// foreground.
		assertNull(shadowOf(app).getNextStartedService());
		assertFalse(shadowOf(cache).isForegroundStopped());
		Host.run(second);
		shadowOf(Looper.getMainLooper()).idle();
		// Only the last download to end starts AudioCacheSaver and leaves the foreground.
		assertEquals(AudioCacheSaver.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
		assertTrue(shadowOf(cache).isForegroundStopped());
	}

	@Test
	public void aDownloadThatFailsAfterACacheSwitchIsCountedOff()
	{
		String uri = serve(1, "/gone.mp3");
		cache.download(uri);
		Intent download = shadowOf(app).getNextStartedService();
		// The switch comes before the failing download runs, yet its count is still taken off and
		// the service leaves the foreground.
		cache.selectCache("other.dat");
		Host.settle();
		Host.run(download);
		Host.settle();
		assertFalse(cache.isDownloading(uri));
		assertTrue(shadowOf(cache).isForegroundStopped());
	}

	@Test
	public void aChangeMadeWhileTheCacheIsSavedIsSavedNextTime() throws Exception
	{
		String uri = item(1).uri;
		Host.run(cacheIntent("SAVE_CACHE", "audio_cache.dat"));
		// Runs the saver intent that SAVE_CACHE started.
		Host.run(shadowOf(app).getNextStartedService());
		// The short pause puts the status change after the save in time.
		Thread.sleep(5);
		cache.setCacheStatus(uri, CacheItem.CacheState.QUEUED);
		shadowOf(Looper.getMainLooper()).idle();
		// ONLY_IF_CHANGED still writes, because the change came after the last save.
		Host.run(cacheIntent("SAVE_CACHE", "audio_cache.dat").putExtra(P + "extra.ONLY_IF_CHANGED", true));
		Host.settle();
		assertEquals(CacheItem.CacheState.QUEUED, AudioCacheMap.read(app, "audio_cache.dat").getStatus(uri));
	}

	@Test
	public void withoutANetworkNothingIsDownloaded()
	{
		// With no active network, neither check passes and download refuses before starting any
		// service.
		shadowOf((ConnectivityManager)app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		assertFalse(NetworkChecker.isAvailable() || NetworkChecker.canDownload());
		assertFalse(cache.download(serve(1, "/a.mp3")));
		assertNull(shadowOf(app).getNextStartedService());
	}

	/** Every track plays for 10 s in the shadow player; gives the sources it is handed. */
	private static List<DataSource> playerSources()
	{
		List<DataSource> sources = new ArrayList<>();
		ShadowMediaPlayer.setMediaInfoProvider(source ->
			{
				sources.add(source);
				return new ShadowMediaPlayer.MediaInfo(10000, 0);
			});
		return sources;
	}

	private AudioItem item(int position)
	{
		return ((PlaylistAdapter)activity.recyclerView.getAdapter()).getItem(position);
	}

	private String serve(int position, String path)
	{
		item(position).type = AudioItem.TrackType.REMOTE;
		// The assignment's value is the new URI, so the row is both marked remote and pointed at
		// the local server.
		return item(position).uri = "http://127.0.0.1:" + server.getAddress().getPort() + path;
	}

	/** The groups of the context menu's player and cache entries for the row. */
	private List<Integer> offered(int position)
	{
		List<Integer> groups = new ArrayList<>();
		// A proxy stands in for the menu and records the group of every four-argument add (group,
		// id, order, title); it returns null for every call.
		ContextMenu menu = (ContextMenu)Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] {ContextMenu.class},
			(proxy, method, args) ->
			{
				if (method.getName().equals("add") && args.length == 4)
				{
					groups.add((Integer)args[0]);
				}
				return null;
			});
		activity.onCreateContextMenu(menu, position);
		// Groups below 11 are dropped, leaving only the player and cache entries.
		groups.removeIf(group -> group < 11);
		return groups;
	}

	private void choose(int group, int position)
	{
		// Settling runs the service intents the choice starts, so its effects are done on return.
		activity.onContextItemSelected(menuItem(group, position));
		Host.settle();
	}

	private static RoboMenuItem menuItem(int group, int position)
	{
		// The row travels as the item id and the action as the group id.
		RoboMenuItem item = new RoboMenuItem(position);
		item.setGroupId(group);
		return item;
	}

	private Intent cacheIntent(String action, String filename)
	{
		return new Intent(P + "AudioCache.action." + action, null, app, AudioCacheService.class)
			.putExtra(P + "extra.FILENAME", filename);
	}
}
