/*
 * Drives the two playback screens and the shared AudioService end to end in Robolectric. setUp
 * starts a local HTTP server for remote tracks, makes the shadow media players record every source
 * they prepare, and starts Audio466711 through Host. Each test then clicks views or menu items,
 * settles the looper, and checks the service state, the sources played and the texts shown. Rows 0
 * to 2 of Audio466711 are tone_a, tone_b and tone_c, titled Tone A to Tone C; Audio466712 starts
 * with tone_d and then tone_e.
 */
package com.telsaria.aslaynyimbo.aslaynatiririka.aslay.nyimbo.mp3.fwsytfqwy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.PendingIntent;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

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
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;

/**
 * Playback through Audio466711 and AudioService as the app joins them (Host binds the real
 * services and runs the started intents); ShadowMediaPlayer plays each source for 3 seconds.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest
{
	/**
	 * The package prefix that the app's intent extras and preference file names are built on.
	 */
	private static final String P = "com.telsaria.aslaynyimbo.aslaynatiririka.aslay.nyimbo.mp3.fwsytfqwy.";
	/**
	 * Every source without its own MediaInfo lasts this long, so end() reaches a track's end and
	 * time_total shows 0:03.
	 */
	private static final int LENGTH = 3000;
	private final Application app = RuntimeEnvironment.getApplication();
	/**
	 * Sources in the order the players prepared them; resuming adds nothing, so the size counts
	 * fresh starts.
	 */
	private final List<DataSource> played = new ArrayList<>();
	/**
	 * Per-source media that a test sets up, such as a live stream with a scheduled error.
	 */
	private final Map<DataSource, ShadowMediaPlayer.MediaInfo> media = new HashMap<>();
	private HttpServer server;
	private AudioService service;
	private AudioCacheService cache;
	private ActivityController<Audio466711> controller;
	private Audio466711 activity;
	/** The screen whose views the helpers read: activity, or the Audio466712 a test started. */
	private Activity screen;

	@Before
	public void setUp() throws Exception
	{
		// Port 0 lets the system pick a free port, which url() reads back.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		// Every path gets the same answer: 4000 zero bytes labelled audio/ogg.
		server.createContext("/", exchange ->
			{
				exchange.getResponseHeaders().set("Content-Type", "audio/ogg");
				exchange.sendResponseHeaders(200, 4000);
				try (OutputStream out = exchange.getResponseBody())
				{
					out.write(new byte[4000]);
				}
			});
		server.start();
		AudioCacheService.putCacheMap("audio_cache.dat", null);
		// Asset sources are file descriptors, which differ on each open. Keying them by offset
		// makes the source a player got equal to the one asset() builds for the same asset.
		DataSource.setFileDescriptorTransform((fd, offset) -> "fd@" + offset);
		// Every prepare passes through here, so played logs the sources in order. A source with no
		// entry in media gets LENGTH ms and no preparation delay.
		ShadowMediaPlayer.setMediaInfoProvider(source ->
			{
				played.add(source);
				return media.getOrDefault(source, new ShadowMediaPlayer.MediaInfo(LENGTH, 0));
			});
		// service and cache are the instances Host created alongside the screen, so tests act on
		// the same objects the screen is bound to.
		controller = Host.start(Audio466711.class);
		screen = activity = controller.get();
		service = Host.service(AudioService.class);
		cache = Host.service(AudioCacheService.class);
	}

	@After
	public void tearDown()
	{
		server.stop(0);
	}

	@Test
	public void tappingARowPlaysItsAssetAndTheControlsFollow() throws Exception
	{
		// Row 1 is tone_b, and time_total reads 0:03 because the shadow media lasts 3000 ms.
		activity.onItemClick(1);
		settle();
		assertEquals(asset("tone_b.ogg"), last());
		assertTrue(service.isPlaying());
		assertEquals("Tone B", text(R.id.track_title));
		assertEquals("0:03", text(R.id.time_total));
		assertFalse(shown(R.id.play));
		assertTrue(shown(R.id.pause));
	}

	@Test
	public void pausePlayNextPreviousSeekAndStop() throws Exception
	{
		activity.onItemClick(1);
		settle();
		// Pausing and then playing resumes the same player, so played still holds one source
		// afterwards.
		click(R.id.pause);
		assertTrue(service.isPaused() && shown(R.id.play));
		click(R.id.play);
		assertTrue(service.isPlaying() && shown(R.id.pause));
		assertEquals(1, played.size());

		SeekBar seekBar = activity.findViewById(R.id.seekbar);
		// Passing fromUser as true makes the screen treat this as a user seek to 2000 ms, which
		// then shows as 0:02.
		shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 2000, true);
		settle();
		assertEquals(2, service.getCurrentPosition() / 1000);
		assertEquals("0:02", text(R.id.time_current));

		// From B, next gives C; next from C wraps to A; previous from A wraps back to C.
		click(R.id.next);
		assertEquals(asset("tone_c.ogg"), last());
		click(R.id.next);
		assertEquals(asset("tone_a.ogg"), last());
		click(R.id.prev);
		assertEquals(asset("tone_c.ogg"), last());
		assertEquals("Tone C", text(R.id.track_title));

		// After stop, the title is empty and the position reads -1 rather than 0.
		activity.onOptionsItemSelected(new RoboMenuItem(R.id.stop));
		settle();
		assertTrue(service.isStopped() && shown(R.id.play));
		assertEquals("", text(R.id.track_title));
		assertEquals(-1, service.getCurrentPosition());
	}

	@Test
	public void aTracksEndFollowsRepeatAndShuffle() throws Exception
	{
		activity.onItemClick(1);
		settle();
		// Repeat cycles through one track, all tracks and off, and each end() lets a track finish.
		// One track replays B; all tracks goes from B to C and then wraps to A; off goes from A to
		// B to C and then stops.
		click(R.id.indicator_repeat);
		end();
		assertEquals("one track again", 2, played.size());
		assertEquals(asset("tone_b.ogg"), last());
		click(R.id.indicator_repeat);
		end();
		assertEquals(asset("tone_c.ogg"), last());
		end();
		assertEquals("all tracks wrap around", asset("tone_a.ogg"), last());
		click(R.id.indicator_repeat);
		end();
		end();
		assertEquals(asset("tone_c.ogg"), last());
		end();
		assertTrue("repeat off stops after the last track", service.isStopped());

		// Shuffled from B, the order goes on to A and C in some order (in list order: C only).
		activity.onItemClick(1);
		settle();
		// played is cleared after shuffle is turned on, so it holds only the shuffled picks: two
		// ends play the other two tracks, and the third end stops.
		click(R.id.indicator_shuffle);
		played.clear();
		end();
		end();
		assertTrue(service.isPlaying());
		end();
		assertTrue(service.isStopped());
		assertEquals(2, new HashSet<>(played).size());
		assertFalse(played.contains(asset("tone_b.ogg")));
	}

	@Test
	public void shareTellsWhatIsPlaying() throws Exception
	{
		AudioItem stream = item(2);
		// Row 2 is turned into a live stream, so its share text carries the URL after the title.
		stream.type = AudioItem.TrackType.STREAM;
		stream.uri = url("/live");
		for (int row : new int[] {1, 2})
		{
			activity.onItemClick(row);
			settle();
			activity.onOptionsItemSelected(new RoboMenuItem(R.id.share));
			Intent share = shadowOf(activity).getNextStartedActivity();
			assertEquals(Intent.ACTION_SEND, share.getAction());
			assertEquals(row == 1 ? "Listening to Tone B" : "Listening to Tone C " + stream.uri,
						 share.getStringExtra(Intent.EXTRA_TEXT));
		}
		// Group 4 at position 0 is the context-menu share for row 0, and it names Tone A even
		// though row 2 is the one playing.
		activity.onContextItemSelected(menuItem(4, 0));
		assertEquals("Listening to Tone A", shadowOf(activity).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));
	}

	@Test
	public void gotoCurrentTrackBringsThePlayingRowIntoView()
	{
		// With nothing played yet, the action only shows the no_current_track toast.
		activity.onOptionsItemSelected(new RoboMenuItem(R.id.goto_current_track));
		assertEquals(activity.getString(R.string.no_current_track), ShadowToast.getTextOfLatestToast());

		// The list shows one row, the last one plays, and the list is back at the top.
		int rowHeight = activity.recyclerView.getChildAt(0).getHeight();
		// The list is made one row tall, so at most one row can be completely visible.
		activity.recyclerView.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, rowHeight));
		activity.onItemClick(2);
		settle();
		// Scrolling back to the top puts row 0 in view while row 2 plays.
		activity.layoutManager.scrollToPosition(0);
		settle();
		assertEquals(0, activity.layoutManager.findLastCompletelyVisibleItemPosition());
		activity.onOptionsItemSelected(new RoboMenuItem(R.id.goto_current_track));
		settle();
		assertEquals(2, activity.layoutManager.findLastCompletelyVisibleItemPosition());
		// Only the first attempt, made with no track, showed a toast; the second scrolled without
		// one.
		assertEquals(1, ShadowToast.shownToastCount());
	}

	@Test
	public void aScreenStartedAgainShowsThePlayingTrack()
	{
		activity.onItemClick(2);
		settle();
		// The screen is destroyed while the service keeps playing; a new screen, built outside
		// Host, must take the title, length, play state and seek bar from the service.
		controller.pause().stop().destroy();
		screen = activity = Robolectric.buildActivity(Audio466711.class).setup().get();
		settle();
		assertEquals("Tone C", text(R.id.track_title));
		assertEquals("0:03", text(R.id.time_total));
		assertTrue(shown(R.id.pause));
		assertTrue(activity.findViewById(R.id.seekbar).isEnabled());
	}

	@Test
	public void remoteTracksPlayFromTheirUrlOrTheirDownload() throws Exception
	{
		for (int row : new int[] {0, 1})
		{
			// Rows 0 and 1 become remote tracks, served by the local server at /0.ogg and /1.ogg.
			item(row).type = AudioItem.TrackType.REMOTE;
			item(row).uri = url("/" + row + ".ogg");
		}
		activity.onItemClick(0);
		settle();
		// A remote row plays straight from its URL, and the service reports that it is streaming.
		assertEquals(DataSource.toDataSource(item(0).uri), last());
		assertTrue(service.isStreaming());

		// Download and play: the download's play intent reaches the service.
		activity.onContextItemSelected(menuItem(11, 1));
		settle();
		// The cache keeps the download under the track's URL, and the player then gets its local
		// path and is no longer streaming.
		CacheItem download = cache.getCacheItem(item(1).uri);
		assertTrue(download.cached);
		assertEquals(DataSource.toDataSource(download.path), last());
		assertTrue(service.isPlaying() && !service.isStreaming());
		assertEquals("Tone B", text(R.id.track_title));
	}

	@Test
	public void aLiveStreamPlaysFromItsUrlAndItsErrorReachesTheTitle()
	{
		AudioItem stream = item(0);
		stream.type = AudioItem.TrackType.STREAM;
		stream.uri = url("/live");
		// The live stream claims to last an hour and fails with an I/O error 2000 ms in.
		ShadowMediaPlayer.MediaInfo live = new ShadowMediaPlayer.MediaInfo(3_600_000, 0);
		live.scheduleErrorAtOffset(2000, MediaPlayer.MEDIA_ERROR_UNKNOWN, MediaPlayer.MEDIA_ERROR_IO);
		media.put(DataSource.toDataSource(stream.uri), live);
		activity.onItemClick(0);
		settle();
		assertEquals(DataSource.toDataSource(stream.uri), last());
		assertTrue(service.isPlaying() && service.isStreaming());
		// A seek on the live stream does not reach 60000 ms.
		service.seekTo(60_000);
		assertTrue(service.getCurrentPosition() < 60_000);

		// Letting the clock run past the error stops the service and puts the error text into the
		// title.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2000));
		settle();
		assertTrue(service.isStopped());
		assertTrue(text(R.id.track_title), text(R.id.track_title).startsWith("Unable to play Tone A"));
	}

	@Test
	public void aPlayForAPlaylistTheServiceLacksLoadsItFirst() throws Exception
	{
		// Builds a playlist from the Audio466711 resource arrays and saves it under a file name.
		// The screen and the service are then discarded, so the new service starts without a
		// playlist.
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(app);
		expander.path = "Audio466711/playlist_894608_702461_466711";
		Playlist saved = expander.addTracks(app, R.array.Audio466711_track_files, R.array.Audio466711_track_titles,
											R.array.Audio466711_track_descriptions, R.array.Audio466711_track_types).build();
		new Playlist.PlaylistLoader(saved).save(app, "Audio466711_playlist.json");
		controller.pause().stop().destroy();
		service.onDestroy();
		// Built directly, this service is not the one Host made, and no screen is bound to it.
		service = Robolectric.buildService(AudioService.class).create().get();

		Intent load = Audio466711_PlaylistManager.buildLoadIntent(app, "Audio466711_playlist.json");
		// The play intent names a playlist the service lacks and carries a PendingIntent that
		// loads it. The service stays stopped until settle runs that intent, and then it plays
		// index 2, tone_c.
		service.onStartCommand(new Intent(service.getPlayAction(), null, app, AudioService.class)
							   .putExtra(P + "extra.TRACK_INDEX", 2)
							   .putExtra(P + "extra.PLAYLIST_ID", saved.id)
							   .putExtra(P + "extra.PLAYLIST_LOAD_INTENT",
										 PendingIntent.getService(app, 1, load, PendingIntent.FLAG_IMMUTABLE)), 0, 1);
		assertTrue(service.isStopped());
		settle();
		assertTrue(saved.isSamePlaylist(service.getPlaylist()));
		assertEquals(asset("tone_c.ogg"), last());
		assertTrue(service.isPlaying());

		// A list that a manager has to expand reaches the service expanded, from either manager.
		Audio466711_PlaylistManager.setCurrentPlaylist(new Playlist.PlaylistExpander("Audio466711/one", null).build());
		Audio466712_PlaylistManager.setLoadedPlaylist(new Playlist.PlaylistExpander("Audio466711/two", null).build());
		for (Class<?> manager : new Class<?>[] {Audio466711_PlaylistManager.class, Audio466712_PlaylistManager.class})
		{
			String id = manager == Audio466711_PlaylistManager.class ? "Audio466711/one" : "Audio466711/two";
			// The action is derived from the class name: Audio466711_PlaylistManager becomes P +
			// "Audio466711.PlaylistManager.action.EXPAND".
			Intent expand = new Intent(P + manager.getSimpleName().replace('_', '.') + ".action.EXPAND", null, app, manager)
				.putExtra(P + "PlaylistManager.extra.FILES_RES_ID", R.array.Audio466711_track_files)
				.putExtra(P + "PlaylistManager.extra.TITLES_RES_ID", R.array.Audio466711_track_titles)
				.putExtra(P + "PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio466711_track_descriptions)
				.putExtra(P + "PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio466711_track_types);
			// Request code 2 keeps this PendingIntent apart from the load intent, which used 1.
			service.onStartCommand(new Intent(service.getPlayAction(), null, app, AudioService.class)
								   .putExtra(P + "extra.TRACK_INDEX", 1)
								   .putExtra(P + "extra.PLAYLIST_ID", id)
								   .putExtra(P + "extra.PLAYLIST_LOAD_INTENT",
											 PendingIntent.getService(app, 2, expand, PendingIntent.FLAG_IMMUTABLE)), 0, 1);
			settle();
			assertEquals(id, service.getPlaylist().id);
			assertEquals(3, service.getPlaylist().getCount());
			// asset() still reads from Audio466711's folder here, because screen is still the
			// destroyed Audio466711.
			assertEquals(asset("tone_b.ogg"), last());
		}
	}

	@Test
	public void aRequestedTrackPlaysOnceAndNotAgainWhenTheScreenIsRecreated()
	{
		controller.pause().stop().destroy();
		for (Class<? extends Activity> screenClass : List.of(Audio466711.class, Audio466712.class))
		{
			ActivityController<? extends Activity> started =
				Robolectric.buildActivity(screenClass, new Intent(app, screenClass).putExtra("AutoPlayTrack", 0)).setup();
			screen = started.get();
			settle();
			assertTrue(service.isPlaying());
			screen.onOptionsItemSelected(new RoboMenuItem(R.id.stop));
			settle();
			// recreate() keeps the intent that carries AutoPlayTrack, so staying stopped shows the
			// request is not acted on a second time.
			screen = started.recreate().get();
			settle();
			assertTrue(screenClass.getSimpleName(), service.isStopped());
			started.pause().stop().destroy();
		}
	}

	@Test
	public void nowPlayingTextNamesTheTrackItsDetailsOrItsUri()
	{
		// Nothing has been played yet.
		assertEquals("No track", service.getNowPlayingText());
		item(1).album = "Live";
		item(1).year = "1999";
		item(2).title = "";
		activity.onItemClick(1);
		settle();
		assertEquals("Tone B (Live, 1999)", service.getNowPlayingText());
		item(1).artist = "Band";
		// The artist set after play starts shows up at once, so the text is built from the item
		// when it is asked for.
		assertEquals("Tone B (Live, Band, 1999)", service.getNowPlayingText());
		activity.onItemClick(2);
		settle();
		// An empty title falls back to the file name from the URI, both in the service's text and
		// in the title view.
		assertEquals("tone_c.ogg", service.getNowPlayingText());
		assertEquals("tone_c.ogg", text(R.id.track_title));
	}

	@Test
	public void audio466712PlaysATappedRowAndItsButtonsPauseSkipAndGoBack() throws Exception
	{
		startAudio466712();
		((RecyclerView)screen.findViewById(R.id.recycler)).getChildAt(0).performClick();
		settle();
		assertEquals(asset("tone_d.ogg"), last());
		assertTrue(service.isPlaying());
		assertEquals("Tone D", text(R.id.track_title));
		assertEquals("0:03", text(R.id.time_total));
		assertTrue(shown(R.id.pause) && !shown(R.id.play));

		// Clearing Host.ran here means it lists only the actions sent by the button clicks that
		// follow.
		Host.ran.clear();
		click(R.id.pause);
		assertTrue(service.isPaused() && shown(R.id.play) && !shown(R.id.pause));
		click(R.id.play);
		assertTrue(service.isPlaying() && shown(R.id.pause));
		assertEquals("resumed, not started again", 1, played.size());
		click(R.id.next);
		assertEquals(asset("tone_e.ogg"), last());
		assertEquals("Tone E", text(R.id.track_title));
		click(R.id.prev);
		assertEquals(asset("tone_d.ogg"), last());
		assertEquals("Tone D", text(R.id.track_title));
		assertTrue(service.isPlaying() && shown(R.id.pause));
		// With two tracks next and previous reach the same one; the actions sent tell them apart.
		assertEquals(List.of(service.getPauseAction(), service.getPlayAction(), service.getNextAction(),
							 service.getPreviousAction()), Host.ran);
	}

	@Test
	public void audio466712IndicatorsCycleTheModesKeepThemAndShowThem()
	{
		startAudio466712();
		// Each click moves repeat to the next mode, and the toast, the kept preference, the
		// service's mode and the button's tint must all agree.
		String[][] steps = {{"ONE_TRACK", "Repeating the current track"}, {"ALL_TRACKS", "Repeating all tracks"},
							{"OFF", "Repeat is off"}, {"ONE_TRACK", "Repeating the current track"}};
		for (String[] step : steps)
		{
			click(R.id.indicator_repeat);
			assertEquals(step[1], ShadowToast.getTextOfLatestToast());
			assertEquals(step[0], pref("REPEAT_MODE"));
			assertEquals(step[0], service.getRepeatMode().name());
			assertEquals(!step[0].equals("OFF"), lit(R.id.indicator_repeat));
		}
		// Because the cycle ends on ONE_TRACK, the button shows the repeat-one icon.
		assertEquals(R.drawable.ic_repeat_one_black_24dp, icon(R.id.indicator_repeat));
		assertFalse(lit(R.id.indicator_shuffle));
		click(R.id.indicator_shuffle);
		assertEquals("Shuffle is on", ShadowToast.getTextOfLatestToast());
		assertEquals("SHUFFLE", pref("PLAYLIST_MODE"));
		assertTrue(lit(R.id.indicator_shuffle));

		// A screen started again shows the kept modes.
		screen = Host.start(Audio466712.class).get();
		assertTrue(lit(R.id.indicator_shuffle) && lit(R.id.indicator_repeat));
		assertEquals(R.drawable.ic_repeat_one_black_24dp, icon(R.id.indicator_repeat));
		click(R.id.indicator_shuffle);
		assertEquals("SEQUENTIAL", pref("PLAYLIST_MODE"));
		assertFalse(lit(R.id.indicator_shuffle));
	}

	private void startAudio466712()
	{
		controller.pause().stop().destroy();
		screen = Host.start(Audio466712.class).get();
		// service is read from Host again once the new screen has started.
		service = Host.service(AudioService.class);
	}

	private String pref(String key)
	{
		// Both screens keep their modes in one preferences file, named with the P prefix followed
		// by AudioActivity.
		return app.getSharedPreferences(P + "AudioActivity", 0).getString(key, null);
	}

	/** Whether the button has the active tint of the play button rather than the dimmed one. */
	private boolean lit(int id)
	{
		return Objects.equals(((ImageView)screen.findViewById(id)).getColorFilter(),
							  ((ImageView)screen.findViewById(R.id.play)).getColorFilter());
	}

	private int icon(int id)
	{
		// The resource id the drawable was created from, read through Robolectric's shadow.
		return shadowOf(((ImageView)screen.findViewById(id)).getDrawable()).getCreatedFromResId();
	}

	private void settle()
	{
		Host.settle();
	}

	private void end()
	{
		// Lets LENGTH ms pass, so a 3000 ms track reaches its end.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(LENGTH));
		settle();
	}

	private void click(int id)
	{
		// The click goes through the view's listener, and settle then runs whatever the click
		// queued.
		screen.findViewById(id).performClick();
		settle();
	}

	private String text(int id)
	{
		return ((TextView)screen.findViewById(id)).getText().toString();
	}

	private boolean shown(int id)
	{
		return screen.findViewById(id).getVisibility() == View.VISIBLE;
	}

	private AudioItem item(int position)
	{
		// Items come from Audio466711's adapter; tests change them in place before tapping a row.
		return ((PlaylistAdapter)activity.recyclerView.getAdapter()).getItem(position);
	}

	private DataSource last()
	{
		// Throws when nothing has been played yet.
		return played.get(played.size() - 1);
	}

	private DataSource asset(String name) throws Exception
	{
		// The asset folder is named after the current screen's class, and the descriptor is closed
		// once the source has been built from it.
		try (AssetFileDescriptor fd = app.getAssets().openFd(screen.getClass().getSimpleName() + "/" + name))
		{
			return DataSource.toDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
		}
	}

	private String url(String path)
	{
		// Every path reaches the single handler set up in setUp.
		return "http://127.0.0.1:" + server.getAddress().getPort() + path;
	}

	private static RoboMenuItem menuItem(int group, int position)
	{
		// RoboMenuItem(position) sets the item's id to the row position, and the group picks the
		// context action, as groups 4 and 11 do above.
		RoboMenuItem item = new RoboMenuItem(position);
		item.setGroupId(group);
		return item;
	}
}
