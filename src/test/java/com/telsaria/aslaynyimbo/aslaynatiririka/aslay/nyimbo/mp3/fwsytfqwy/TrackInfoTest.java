/*
 * Checks the track info dialog that each screen's context menu opens. It covers tags read by the
 * shadow MediaMetadataRetriever for asset and remote tracks, a live stream's status page fetched
 * from a local HTTP server, the cases with no tags or no page, cancelling, recreation and
 * StreamMetadataTask's parsing rules. The server answers every path with the test's page and code
 * and records the request count, last path and User-Agent. setUp makes AsyncTask work run at once
 * and starts Audio466711. Tests on Audio466712 replace screen, which item and trackInfo read.
 */
package com.telsaria.aslaynyimbo.aslaynatiririka.aslay.nyimbo.mp3.fwsytfqwy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.util.DataSource;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/**
 * Track info through Audio466711's context menu: asset and remote tags, a live stream's 7.html,
 * a stream that has none, cancelling, and the 7.html rules; and through Audio466712's.
 */
@RunWith(RobolectricTestRunner.class)
public class TrackInfoTest
{
	private HttpServer server;
	/**
	 * The test thread and the server's threads both use these fields, hence volatile.
	 */
	private volatile String page = "";
	private volatile String lastPath;
	private volatile int code = 200;
	private volatile int requests;
	private volatile String userAgent;
	/**
	 * Always the Audio466711 started in setUp. trackInfo checks showingTrackInfo only while screen
	 * is this same object.
	 */
	private Audio466711 activity;
	/** The screen the helpers use: activity, or the Audio466712 a test started. */
	private Activity screen;

	@Before
	public void setUp() throws Exception
	{
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", exchange ->
			{
				requests++;
				lastPath = exchange.getRequestURI().getPath();
				userAgent = exchange.getRequestHeaders().getFirst("User-Agent");
				byte[] body = page.getBytes(StandardCharsets.UTF_8);
				exchange.sendResponseHeaders(code, body.length);
				exchange.getResponseBody().write(body);
				exchange.close();
			});
		server.start();
		// The background work runs at once on the test thread; its result is posted to the looper.
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		screen = activity = Host.start(Audio466711.class).get();
	}

	@After
	public void tearDown()
	{
		server.stop(0);
	}

	@Test
	public void assetTrackShowsItsTags() throws Exception
	{
		DataSource source = asset("Audio466711/tone_a.ogg");
		ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_TITLE, "Sine");
		ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Sox");
		ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_BITRATE, "96000");

		Dialog info = trackInfo(0);
		// The title line is the item's title, a blank line, then "artist - title" from the tags. A
		// bitrate of 96000 bps shows as 96 kbps.
		assertEquals("Tone A\n\nSox - Sine", text(info, R.id.title_text));
		assertTrue(text(info, R.id.shoutcast_text).endsWith("Bitrate: 96 kbps"));
		assertEquals("A 440 Hz sine, 1 second", text(info, R.id.description_text));
	}

	@Test
	public void remoteTrackShowsItsTags()
	{
		// Served here for a device; the shadow retriever answers from its table instead.
		String uri = serve(1, AudioItem.TrackType.REMOTE, "/music/b.mp3");
		// The shadow keys this metadata by the exact uri string that serve returned.
		ShadowMediaMetadataRetriever.addMetadata(uri, MediaMetadataRetriever.METADATA_KEY_TITLE, "Fifth");
		ShadowMediaMetadataRetriever.addMetadata(uri, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Tones");

		Dialog info = trackInfo(1);
		// With a title and an album but no artist, the tag line reads "title (album)".
		assertEquals("Tone B\n\nFifth (Tones)", text(info, R.id.title_text));
		assertEquals("A 660 Hz sine, 1 second", text(info, R.id.description_text));
	}

	@Test
	public void liveStreamShowsItsStatusPage()
	{
		serve(2, AudioItem.TrackType.STREAM, "/;stream.mp3");
		// The fields in order are 12 listeners, status 1, peak 40, max 100, 9 unique, bitrate 128,
		// then the song title. A comma inside the title stays part of it.
		page = "<html><head></head><body>12,1,40,100,9,128,Band - Song, live</body></html>";

		Dialog info = trackInfo(2);
		assertEquals("Tone C\n\nBand - Song, live", text(info, R.id.title_text));
		assertEquals("Stream is online\nListeners: 12 (9 unique)\nPeak listeners: 40\nMax listeners: 100\n"
					 + "Bitrate: 128 kbps", text(info, R.id.shoutcast_text));
		// A page that parses leaves lastBadHtml null.
		assertNull(activity.lastBadHtml);
	}

	@Test
	public void streamWithoutStatusPageIsRememberedAndNotAskedAgain()
	{
		String uri = serve(2, AudioItem.TrackType.STREAM, "/");
		// A 404 with an empty body makes the dialog show only the title, hide the status text and
		// store the stream uri in lastBadHtml.
		code = 404;
		page = "";

		Dialog info = trackInfo(2);
		assertEquals("Tone C", text(info, R.id.title_text));
		assertEquals(View.GONE, info.findViewById(R.id.shoutcast_text).getVisibility());
		assertEquals(uri, activity.lastBadHtml);

		info.dismiss();
		assertEquals("Tone C", text(trackInfo(2), R.id.title_text));
		// The second dialog needs no new request because the uri equals lastBadHtml.
		assertEquals(1, requests);
	}

	@Test
	public void cancellingTheProgressDialogCancelsTheTask()
	{
		List<Runnable> held = new ArrayList<>();
		// Holding the runnables keeps the background work from running until after the cancel.
		ShadowPausedAsyncTask.overrideExecutor(held::add);
		activity.onContextItemSelected(menuItem(0));
		Dialog progress = ShadowDialog.getLatestDialog();
		assertTrue(progress instanceof ProgressDialog);
		MetadataTask task = activity.metadataTask;

		progress.cancel();
		held.forEach(Runnable::run);
		// After the cancel, the held work runs and the looper idles. The task reports cancelled,
		// the activity clears its task and its showing flag, and no info dialog replaces the
		// progress one.
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(task.isCancelled());
		assertNull(activity.metadataTask);
		assertFalse(activity.showingTrackInfo);
		assertEquals(progress, ShadowDialog.getLatestDialog());
	}

	@Test
	public void assetThatCannotBeOpenedShowsInfoWithoutTags()
	{
		// An asset that cannot be opened yields no tags: just the title and no status line.
		item(0).uri = "missing.ogg";
		Dialog info = trackInfo(0);
		assertEquals("Tone A", text(info, R.id.title_text));
		assertEquals(View.GONE, info.findViewById(R.id.shoutcast_text).getVisibility());
	}

	// Robolectric prepares a managed dialog only when it creates it, so each case has a fresh screen.
	@Test
	public void audio466712AssetTrackShowsItsTagAndDescription() throws Exception
	{
		screen = Host.start(Audio466712.class).get();
		DataSource source = asset("Audio466712/tone_d.ogg");
		ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_TITLE, "Sine");
		Dialog info = trackInfo(0);
		assertEquals("Tone D\n\nSine", text(info, R.id.title_text));
		assertEquals("From the tone playlist (tones.m3u)", text(info, R.id.description_text));
	}

	@Test
	public void audio466712LiveStreamShowsItsStatusPage()
	{
		screen = Host.start(Audio466712.class).get();
		serve(1, AudioItem.TrackType.STREAM, "/;stream.mp3");
		page = "<html><body>12,1,40,100,9,128,Band - Song</body></html>";
		Dialog info = trackInfo(1);
		assertEquals("Tone E\n\nBand - Song", text(info, R.id.title_text));
		assertEquals("Stream is online\nListeners: 12 (9 unique)\nPeak listeners: 40\nMax listeners: 100\n"
					 + "Bitrate: 128 kbps", text(info, R.id.shoutcast_text));
	}

	@Test
	public void audio466712StreamWithoutStatusPageIsNotAskedAgain()
	{
		screen = Host.start(Audio466712.class).get();
		serve(1, AudioItem.TrackType.STREAM, "/");
		code = 404;
		// The first request's 404 makes the second dialog skip the fetch.
		trackInfo(1).dismiss();
		trackInfo(1);
		assertEquals(1, requests);
	}

	@Test
	public void recreatingTheScreenKeepsTheDialogsContents()
	{
		ActivityController<Audio466711> controller = Host.start(Audio466711.class);
		// A second Audio466711 is started. screen follows it while activity stays the setUp one,
		// so trackInfo skips its showingTrackInfo check.
		screen = controller.get();
		item(1).title = "Kept";
		assertEquals("Kept", text(trackInfo(1), R.id.title_text));

		// recreate builds a new activity. After idling, the dialog shown is rebuilt with the
		// changed title and the description.
		screen = controller.recreate().get();
		shadowOf(Looper.getMainLooper()).idle();
		Dialog info = ShadowDialog.getLatestDialog();
		assertTrue(info.isShowing());
		assertEquals("Kept", text(info, R.id.title_text));
		assertEquals("A 660 Hz sine, 1 second", text(info, R.id.description_text));
	}

	@Test
	public void statusPageRules()
	{
		// Status 0 with an empty song title still parses, to "" with bitrate 64. The fetch for uri
		// path "/stream" goes to /7.html with a User-Agent starting with "Mozilla".
		page = "<HTML><BODY>3,0,5,50,2,64,</BODY></HTML>";
		StreamMetadata offline = status();
		assertEquals("", offline.getSongTitle());
		assertEquals(0, offline.status);
		assertEquals(64, offline.bitrate);
		assertTrue(userAgent.startsWith("Mozilla"));
		assertEquals("/7.html", lastPath);

		// Each page below gives null: six fields and no seventh, a non-number in a number field,
		// no html wrapper, and a 500 code.
		page = "<html><body>3,1,5,50,2,64</body></html>";
		assertNull(status());
		page = "<html><body>3,1,x,50,2,64,Song</body></html>";
		assertNull(status());
		page = "3,1,5,50,2,64,Song";
		assertNull(status());
		code = 500;
		page = "<html><body>3,1,5,50,2,64,Song</body></html>";
		assertNull(status());
	}

	/**
	 * Reset to empty before each run, so a null can only have come from the task's callback.
	 */
	private StreamMetadata result;

	private StreamMetadata status()
	{
		result = StreamMetadata.empty();
		// The work runs on execute because of the executor set in setUp, and idling the main
		// looper delivers the result to the callback.
		new StreamMetadataTask(metadata -> result = metadata).execute(url("/stream"));
		shadowOf(Looper.getMainLooper()).idle();
		return result;
	}

	/** The retriever's source for an asset: the shadow knows a descriptor by its offset in the resources apk. */
	private DataSource asset(String path) throws Exception
	{
		// Set before openFd, so both this source and the one the screen builds later turn into an
		// offset-based key and match.
		DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
		AssetFileDescriptor asset = screen.getAssets().openFd(path);
		DataSource source = DataSource.toDataSource(asset.getFileDescriptor(), asset.getStartOffset(), asset.getLength());
		// Only the offset and length are kept in the source, so the descriptor can be closed here.
		asset.close();
		return source;
	}

	private AudioItem item(int position)
	{
		return ((PlaylistAdapter)((RecyclerView)screen.findViewById(R.id.recycler)).getAdapter()).getItem(position);
	}

	/** Makes the activity's track at position one of this test's server; gives its new uri. */
	private String serve(int position, AudioItem.TrackType type, String path)
	{
		// Changes the adapter's item in place; the new uri is returned for tests that key metadata
		// by it.
		item(position).type = type;
		return item(position).uri = url(path);
	}

	private Dialog trackInfo(int position)
	{
		// Idling after the selection lets the task's posted result show the dialog before it is
		// looked up.
		screen.onContextItemSelected(menuItem(position));
		shadowOf(Looper.getMainLooper()).idle();
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertTrue(dialog.isShowing());
		assertTrue(screen != activity || activity.showingTrackInfo);
		return dialog;
	}

	/**
	 * Builds the menu item that trackInfo and the cancel test hand to onContextItemSelected: group
	 * 6, with the row position as its id.
	 */
	private static RoboMenuItem menuItem(int position)
	{
		RoboMenuItem item = new RoboMenuItem(position);
		item.setGroupId(6);
		return item;
	}

	private static String text(Dialog dialog, int id)
	{
		return ((TextView)dialog.findViewById(id)).getText().toString();
	}

	private String url(String path)
	{
		// Joins the loopback host, the port the server actually bound and the path.
		return "http://127.0.0.1:" + server.getAddress().getPort() + path;
	}
}
