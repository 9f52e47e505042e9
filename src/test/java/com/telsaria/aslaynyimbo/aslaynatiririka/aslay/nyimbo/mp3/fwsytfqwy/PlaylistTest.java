/*
 * Exercises Playlist and AudioItem on Robolectric. It covers playlists built from each screen's
 * resource arrays, an .m3u list expanded from a local HTTP server, a round trip through
 * PlaylistLoader's JSON file, next and previous under the repeat and shuffle modes, and an
 * AudioItem passed through a Parcel. fromArrays is the shared builder: the path it sets, folder +
 * "/list", is what the built playlist's id, title and folder come from. Each test builds its own
 * playlist, so tests share no state except the test_playlist.json file saved through the context.
 */
package com.telsaria.aslaynyimbo.aslaynatiririka.aslay.nyimbo.mp3.fwsytfqwy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.os.Parcel;

import org.robolectric.RuntimeEnvironment;

import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.FileNotFoundException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.HashSet;
import java.util.Set;

@RunWith(RobolectricTestRunner.class)
public class PlaylistTest
{
	/**
	 * Robolectric's application, used for the resource arrays and for the loader's file access.
	 */
	private final Context context = RuntimeEnvironment.getApplication();

	/**
	 * Uses the Audio466711 arrays only when folder equals "Audio466711". Any other name gets the
	 * Audio466712 arrays, so a third folder name would get the second screen's tracks.
	 */
	private Playlist fromArrays(String folder)
	{
		boolean first = folder.equals("Audio466711");
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(context);
		// The last path segment becomes the title and the part before it the folder, as the first
		// test asserts: "Audio466711/list" gives title "list" and folder "Audio466711".
		expander.path = folder + "/list";
		return expander.addTracks(context, first ? R.array.Audio466711_track_files : R.array.Audio466712_track_files,
								  first ? R.array.Audio466711_track_titles : R.array.Audio466712_track_titles,
								  first ? R.array.Audio466711_track_descriptions : R.array.Audio466712_track_descriptions,
								  first ? R.array.Audio466711_track_types : R.array.Audio466712_track_types).build();
	}

	@Test
	public void buildsTheScreensPlaylistsFromTheirArrays()
	{
		// Of the two screens, only Audio466712's arrays hold an entry that must be expanded.
		assertFalse(Playlist.isExpandable(context, R.array.Audio466711_track_types, R.array.Audio466711_track_files));
		assertTrue(Playlist.isExpandable(context, R.array.Audio466712_track_types, R.array.Audio466712_track_files));

		Playlist plain = fromArrays("Audio466711");
		assertEquals("Audio466711/list", plain.id);
		assertEquals("list", plain.title);
		assertEquals("Audio466711", plain.folder);
		assertEquals(3, plain.getCount());
		assertEquals("tone_a.ogg", plain.getItem(0).uri);
		assertEquals("Tone A", plain.getItem(0).title);
		assertTrue(plain.getItem(0).isAsset());
		// A newly built playlist starts at index 0.
		assertEquals(0, plain.getCurrentIndex());

		// The .m3u entry is replaced by the asset tracks it lists.
		Playlist expanded = fromArrays("Audio466712");
		assertEquals("Audio466712", expanded.folder);
		assertEquals(2, expanded.getCount());
		assertEquals("tone_d.ogg", expanded.getItem(0).uri);
		assertEquals("Tone D", expanded.getItem(0).title);
		assertTrue(expanded.getItem(1).isAsset());
	}

	@Test
	public void expandsARemoteM3uAndFailsOnAMissingOne() throws Exception
	{
		// Port 0 lets the system pick a free port. It is read back on the next line and written
		// into the m3u body, so the list's last entry points at this same server.
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		int port = server.getAddress().getPort();
		// The body mixes \n and \r\n line ends and holds a blank line, an #EXTINF line with
		// duration 12 and a title, a relative path and a # comment. Expansion must skip the
		// header, the blank line and the comment, leaving two tracks.
		String m3u = "#EXTM3U\n\n#EXTINF:12,Remote One\r\nsub/one.mp3\n# a comment\nhttp://127.0.0.1:" + port + "/two.mp3\n";
		server.createContext("/lists/good.m3u", exchange ->
		{
			byte[] body = m3u.getBytes(StandardCharsets.UTF_8);
			exchange.sendResponseHeaders(200, body.length);
			try (OutputStream out = exchange.getResponseBody())
			{
				out.write(body);
			}
		});
		server.start();
		try
		{
			String base = "http://127.0.0.1:" + port + "/lists/";
			// This constructor takes the path and title directly. The four arrays are parallel,
			// one element per entry, and the "playlist" type marks the entry that is fetched and
			// expanded.
			Playlist playlist = new Playlist.PlaylistExpander("Audio466712/x", "X")
				.expand(new String[]{"a.ogg", base + "good.m3u"}, new String[]{"A", "L"},
						new String[]{"d", "list"}, new String[]{"asset", "playlist"}).build();
			// One asset plus the two listed tracks gives 3. The relative entry is resolved against
			// the list's directory, giving base + "sub/one.mp3".
			assertEquals(3, playlist.getCount());
			assertEquals(AudioItem.TrackType.REMOTE, playlist.getItem(1).type);
			assertEquals(base + "sub/one.mp3", playlist.getItem(1).uri);
			assertEquals("Remote One", playlist.getItem(1).title);
			// Without an #EXTINF line the title comes from the file name minus its extension
			// ("two"). The list entry's description "list" is carried onto the expanded track.
			assertEquals("two", playlist.getItem(2).title);
			assertEquals("list", playlist.getItem(2).description);
			assertTrue(playlist.getItem(2).isCacheable());

			// A fresh expander reports pending until expand runs. The server has no context for
			// missing.m3u, so it answers 404; build then returns null, and the expander is left
			// neither pending nor expanding.
			Playlist.PlaylistExpander failing = new Playlist.PlaylistExpander("Audio466712/x", "X");
			assertTrue(failing.isPending());
			assertNull(failing.expand(new String[]{base + "missing.m3u"}, new String[]{"M"}, new String[]{""},
									  new String[]{"playlist"}).build());
			assertFalse(failing.isPending() || failing.isExpanding());
		}
		finally
		{
			// stop(0) closes the server without waiting. It sits in finally so a failed assertion
			// does not leave it running.
			server.stop(0);
		}
	}

	@Test
	public void loaderSavesAndReadsBackWithTimestamp() throws Exception
	{
		Playlist playlist = fromArrays("Audio466711");
		// Every field that gets saved is moved off its default, so the read-back can show each one
		// survived.
		playlist.setCurrentIndex(2);
		playlist.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
		playlist.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
		playlist.shuffle();
		playlist.getItem(1).artist = "Band";
		playlist.metadata = "meta";

		long before = System.currentTimeMillis();
		Playlist.PlaylistLoader saver = new Playlist.PlaylistLoader(playlist);
		saver.save(context, "test_playlist.json");
		// save has finished by the time it returns, so isSaving is already false.
		assertFalse(saver.isSaving());

		Playlist.PlaylistLoader loader = new Playlist.PlaylistLoader();
		loader.open(context, "test_playlist.json");
		assertFalse(loader.isCancelled() || loader.hasError() || loader.isLoading());
		// The loader's timestamp is the save time, so it falls between before and now.
		assertTrue(loader.timestamp >= before && loader.timestamp <= System.currentTimeMillis());
		Playlist read = loader.readPlaylist(context);
		assertNotSame(playlist, read);
		// isSamePlaylist holds for the read copy while matches does not, so the two methods
		// compare different things.
		assertTrue(read.isSamePlaylist(playlist) && !read.matches((Object) playlist));
		assertEquals("Audio466711", read.folder);
		assertEquals("meta", read.metadata);
		assertEquals(3, read.getCount());
		assertEquals(2, read.getCurrentIndex());
		assertEquals("Band", read.getItem(1).artist);
		// A field never set stays null through the file.
		assertNull(read.getItem(1).year);
		assertEquals(Playlist.RepeatMode.ALL_TRACKS, read.repeatMode);
		// The shuffled order is saved too, not only the shuffle mode.
		assertTrue(read.hasSameShuffle(playlist));

		Playlist.PlaylistLoader absent = new Playlist.PlaylistLoader();
		try
		{
			// Opening a missing file throws FileNotFoundException and also sets hasError. Reaching
			// the next line fails the test.
			absent.open(context, "no_such_playlist.json");
			throw new AssertionError("opened a missing file");
		}
		catch (FileNotFoundException expected)
		{
			assertTrue(absent.hasError());
		}
	}

	@Test
	public void nextAndPreviousFollowRepeatAndShuffle()
	{
		Playlist playlist = fromArrays("Audio466711");
		// At the last of 3 tracks with repeat OFF, a TRACK_ENDED advance returns -1 and keeps
		// index 2. A MANUAL advance wraps to 0, and previous wraps back to 2.
		playlist.setCurrentIndex(2);
		assertEquals(-1, playlist.next(Playlist.AdvanceReason.TRACK_ENDED));
		assertEquals(2, playlist.getCurrentIndex());
		assertEquals(0, playlist.next(Playlist.AdvanceReason.MANUAL));
		assertEquals(2, playlist.previous());
		playlist.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
		assertEquals(0, playlist.next(Playlist.AdvanceReason.TRACK_ENDED));
		// ONE_TRACK repeats only when a track ends: from 0 it stays at 0. A MANUAL advance still
		// moves on, to 1.
		playlist.repeatMode = Playlist.RepeatMode.ONE_TRACK;
		assertEquals(0, playlist.next(Playlist.AdvanceReason.TRACK_ENDED));
		assertEquals(1, playlist.next(Playlist.AdvanceReason.MANUAL));

		// Shuffled, every track plays once from the current one, then repeat OFF stops.
		playlist.repeatMode = Playlist.RepeatMode.OFF;
		playlist.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
		playlist.shuffle();
		Set<Integer> played = new HashSet<>();
		played.add(playlist.getCurrentIndex());
		// The current track plus two advances must cover all three tracks. A set size of 3 proves
		// none repeated, and the fourth advance returns -1 because repeat is OFF.
		for (int i = 1; i < 3; i++)
		{
			played.add(playlist.next(Playlist.AdvanceReason.TRACK_ENDED));
		}
		assertEquals(3, played.size());
		assertEquals(-1, playlist.next(Playlist.AdvanceReason.TRACK_ENDED));
	}

	@Test
	public void audioItemSurvivesAParcel()
	{
		AudioItem item = new AudioItem(AudioItem.TrackType.STREAM, "http://127.0.0.1/live", "Live", "desc");
		item.album = "Album";
		item.year = "1999";
		Parcel parcel = Parcel.obtain();
		// writeParcelable, then readParcelable after rewinding to position 0, builds a new
		// AudioItem from the written bytes.
		parcel.writeParcelable(item, 0);
		parcel.setDataPosition(0);
		AudioItem copy = parcel.readParcelable(AudioItem.class.getClassLoader());
		parcel.recycle();
		assertNotSame(item, copy);
		// A STREAM item counts as live and shareable but not cacheable. The copy keeps this
		// because its type survives the parcel.
		assertTrue(copy.type.isLiveStream() && copy.hasShareableUri() && !copy.isCacheable());
		assertEquals("Live", copy.title);
		assertEquals("desc", copy.description);
		assertEquals("Album", copy.album);
		assertNull(copy.artist);
		assertEquals("1999", copy.year);
		// same treats two nulls as equal and a single null as unequal. A titled copy does not
		// match AudioItem.empty().
		assertTrue(AudioItem.same(item, copy) && AudioItem.same(null, null) && !AudioItem.same(item, null));
		assertFalse(copy.matches(AudioItem.empty()));
	}
}
