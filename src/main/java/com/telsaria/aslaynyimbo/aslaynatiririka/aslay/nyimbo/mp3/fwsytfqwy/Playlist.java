/*
 * A playlist holds its tracks, a parallel order array and currentIndex. next and previous step
 * through play positions, translating with positionOf and indexAt: positions are the indices
 * themselves in SEQUENTIAL mode and entries of order when shuffling. PlaylistExpander fills a
 * private list on one thread while another can cancel it through volatile flags, and build then
 * copies the items into a new Playlist. PlaylistLoader round-trips every field, including order
 * and currentIndex, through JSON, so a read playlist resumes where it stopped.
 */
package com.telsaria.aslaynyimbo.aslaynatiririka.aslay.nyimbo.mp3.fwsytfqwy;

import android.content.Context;
import android.content.res.AssetManager;
import android.content.res.Resources;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Objects;

/**
 * The tracks of one screen, with the current track, the shuffle order and the play modes.
 * PlaylistExpander builds one from the resource arrays, replacing each .m3u entry by the tracks it
 * lists; PlaylistLoader saves one to a JSON file in the app's files and reads it back.
 */
public class Playlist
{
	public enum ShuffleMode { SEQUENTIAL, SHUFFLE }
	public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }
	public enum ExpandMode { AUTOMATIC }
	/** MANUAL (the user's next) always wraps around; TRACK_ENDED follows the repeat mode. */
	public enum AdvanceReason { MANUAL, TRACK_ENDED }

	/** The app's assets, where asset .m3u files are read; the manager's expander has no Context. */
	private static volatile AssetManager assets;

	public String id;
	public String title;
	/** The assets folder of the asset tracks ("" when they are at the top). */
	public String folder;
	public String metadata;
	public String properties;
	public String settings;
	public String extras;
	public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
	public RepeatMode repeatMode = RepeatMode.OFF;
	public AudioService.PlayerState playerState = AudioService.PlayerState.Stopped;

	/**
	 * Nothing here adds or removes items after construction, so order.length always equals the
	 * count.
	 */
	private final List<AudioItem> items;
	/** order[position] = index of the track played at that position while shuffling. */
	private final int[] order;
	/**
	 * An item index, not a play position; -1 means no track, and setCurrentIndex stores any value
	 * without checking it.
	 */
	private int currentIndex;

	private Playlist(String id, String title, String folder, List<AudioItem> items)
	{
		this.id = id;
		this.title = title;
		this.folder = folder;
		this.items = items;
		// order starts as the identity 0..n-1, so SHUFFLE mode before any shuffle() still plays in
		// list order.
		order = new int[items.size()];
		for (int i = 0; i < order.length; i++)
		{
			order[i] = i;
		}
		currentIndex = items.isEmpty() ? -1 : 0;
	}

	public int getCount()
	{
		return items.size();
	}

	public boolean isValidIndex(int index)
	{
		return index >= 0 && index < items.size();
	}

	public AudioItem getItem(int index)
	{
		return isValidIndex(index) ? items.get(index) : null;
	}

	public int getCurrentIndex()
	{
		return currentIndex;
	}

	public void setCurrentIndex(int index)
	{
		currentIndex = index;
	}

	public boolean isCurrentIndex(int index)
	{
		return currentIndex == index;
	}

	public AudioItem getCurrentItem()
	{
		return getItem(currentIndex);
	}

	/** The uri the cache keeps the track under. */
	public String getCacheKey(int index)
	{
		// Unlike getItem, an invalid index throws here instead of returning null.
		return items.get(index).uri;
	}

	/** The index of this very item, or -1. */
	public int indexOf(AudioItem item)
	{
		return items.indexOf(item);
	}

	/** The index of the first track with this uri, or -1. */
	public int indexOf(String uri)
	{
		for (int i = 0; i < items.size(); i++)
		{
			// Objects.equals lets a null uri match a null argument.
			if (Objects.equals(items.get(i).uri, uri))
			{
				return i;
			}
		}
		return -1;
	}

	/**
	 * Moves to the next track in play order and returns its index. After the last track it wraps
	 * around, except at a track's end with repeat OFF: then it returns -1 and stays. At a track's
	 * end with ONE_TRACK it stays on the current track.
	 */
	public int next(AdvanceReason reason)
	{
		if (items.isEmpty())
		{
			return -1;
		}
		// Only an automatic advance repeats the track; a MANUAL next still moves on.
		if (reason == AdvanceReason.TRACK_ENDED && repeatMode == RepeatMode.ONE_TRACK && isValidIndex(currentIndex))
		{
			return currentIndex;
		}
		// positionOf gives -1 when there is no current track, so position 0 is chosen. E.g. in
		// SEQUENTIAL mode with 3 tracks at index 2, position 3 wraps to 0, or returns -1 at
		// TRACK_ENDED with OFF.
		int position = positionOf(currentIndex) + 1;
		if (position >= items.size())
		{
			if (reason == AdvanceReason.TRACK_ENDED && repeatMode == RepeatMode.OFF)
			{
				// currentIndex is left unchanged, so a later manual next wraps to the start.
				return -1;
			}
			position = 0;
		}
		currentIndex = indexAt(position);
		return currentIndex;
	}

	/** Moves to the previous track in play order, from the first to the last, and returns its index. */
	public int previous()
	{
		if (items.isEmpty())
		{
			return -1;
		}
		int position = positionOf(currentIndex) - 1;
		// From position 0, or from no current track (-1 - 1 = -2), it moves to the last position.
		currentIndex = indexAt(position < 0 ? items.size() - 1 : position);
		return currentIndex;
	}

	/** A new random play order that starts with the current track. */
	public void shuffle()
	{
		// A fresh list of 0..n-1 is built and shuffled, so the previous order has no influence on
		// the new one.
		List<Integer> shuffled = new ArrayList<>();
		for (int i = 0; i < order.length; i++)
		{
			shuffled.add(i);
		}
		Collections.shuffle(shuffled);
		if (isValidIndex(currentIndex))
		{
			// valueOf matters here, because remove(int) would remove by position rather than by
			// value. Putting the current track first makes next() from it follow the new order.
			shuffled.remove(Integer.valueOf(currentIndex));
			shuffled.add(0, currentIndex);
		}
		for (int i = 0; i < order.length; i++)
		{
			order[i] = shuffled.get(i);
		}
	}

	public boolean hasSameShuffle(Playlist other)
	{
		// Compares only the order arrays, whatever the modes or items, so two never-shuffled lists
		// of equal size match.
		return Arrays.equals(order, other.order);
	}

	/** The same logical list (the same id), maybe another object. */
	public boolean isSamePlaylist(Playlist other)
	{
		return other != null && Objects.equals(id, other.id);
	}

	/** This very object. */
	public boolean matches(Object other)
	{
		return this == other;
	}

	/**
	 * Called before the activity reconciles its list with the service's. Both are touched only on
	 * the main thread, so there is nothing to lock or wait for: it does nothing.
	 */
	public static void beginSync()
	{
	}

	/** Whether an entry of these arrays is a playlist file, expanded into the tracks it lists. */
	public static boolean isExpandable(Context context, int typesRes, int filesRes)
	{
		Resources resources = context.getResources();
		String[] types = resources.getStringArray(typesRes);
		String[] files = resources.getStringArray(filesRes);
		// types and files are parallel arrays; types must be at least as long as files.
		for (int i = 0; i < files.length; i++)
		{
			if (isPlaylistEntry(files[i], types[i]))
			{
				return true;
			}
		}
		return false;
	}

	private static boolean isPlaylistEntry(String file, String type)
	{
		// Either the type "playlist" or an .m3u extension in any letter case marks a list; e.g.
		// "Mix.M3U" of type "remote" counts.
		return "playlist".equals(type) || file.toLowerCase(Locale.ROOT).endsWith(".m3u");
	}

	private int positionOf(int index)
	{
		// In SEQUENTIAL mode position and index coincide, so order is not consulted, even after a
		// shuffle.
		if (shuffleMode == ShuffleMode.SEQUENTIAL)
		{
			return index;
		}
		for (int position = 0; position < order.length; position++)
		{
			if (order[position] == index)
			{
				return position;
			}
		}
		// Reached when index is -1 or absent from order; callers then add or subtract one from it.
		return -1;
	}

	private int indexAt(int position)
	{
		// When shuffling, position must be in 0..count-1, or order throws
		// ArrayIndexOutOfBoundsException.
		return shuffleMode == ShuffleMode.SEQUENTIAL ? position : order[position];
	}

	/** Builds a playlist whose id is `path`; its folder is the part of the path before the last '/'. */
	public static class PlaylistExpander
	{
		public String path;
		/** The owning activity's class name. */
		public String className;
		public ExpandMode expandMode;
		public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
		public RepeatMode repeatMode = RepeatMode.OFF;
		public String metadata;
		public String properties;
		public String settings;
		public String extras;

		private String title;
		private final List<AudioItem> items = new ArrayList<>();
		/**
		 * The flags are volatile, so a cancel made on one thread is seen by the loops of expand
		 * and readM3u running on another.
		 */
		private volatile boolean started;
		private volatile boolean finished;
		private volatile boolean cancelled;
		private boolean failed;

		public PlaylistExpander(Context context)
		{
			// This constructor only stores the application's AssetManager in the shared static
			// field. path must be set before expand or build, since the asset folder and the
			// default title are taken from it.
			assets = context.getApplicationContext().getAssets();
		}

		public PlaylistExpander(String id, String title)
		{
			this.path = id;
			// build keeps a title given here; otherwise the title is the last path segment.
			this.title = title;
		}

		public PlaylistExpander addTracks(Context context, int filesRes, int titlesRes, int descriptionsRes, int typesRes)
		{
			Resources resources = context.getResources();
			return expand(resources.getStringArray(filesRes), resources.getStringArray(titlesRes),
						  resources.getStringArray(descriptionsRes), resources.getStringArray(typesRes));
		}

		/** Adds the entries of these parallel arrays; a playlist entry adds the tracks it lists. */
		public PlaylistExpander expand(String[] files, String[] titles, String[] descriptions, String[] types)
		{
			// Set before the loop, so unless cancelled, isPending is false and isExpanding true
			// while it runs; finished is set even after a failure or a cancel.
			started = true;
			try
			{
				for (int i = 0; i < files.length && !cancelled; i++)
				{
					if (isPlaylistEntry(files[i], types[i]))
					{
						readM3u(files[i], descriptions[i]);
					}
					else
					{
						// Other types must name an AudioItem.TrackType constant in any letter
						// case, e.g. "remote" becomes REMOTE; an unknown one throws
						// IllegalArgumentException out of expand.
						AudioItem.TrackType type = AudioItem.TrackType.valueOf(types[i].toUpperCase(Locale.ROOT));
						items.add(new AudioItem(type, files[i], titles[i], descriptions[i]));
					}
				}
			}
			catch (IOException e)
			{
				// One unreadable list stops the whole expansion; tracks added before it stay in
				// items, but build returns null.
				e.printStackTrace();
				failed = true;
			}
			finished = true;
			return this;
		}

		/**
		 * Reads an .m3u from the assets folder or from its URL. Blank lines and '#' lines are
		 * skipped, but #EXTINF gives the next track's title; other lines are asset file names or URLs
		 * (names in a remote list are resolved against its URL).
		 */
		private void readM3u(String file, String description) throws IOException
		{
			boolean remoteList = file.contains("://");
			URL base = remoteList ? new URL(file) : null;
			String folder = folderOf(path);
			try (BufferedReader reader = new BufferedReader(new InputStreamReader(
				remoteList ? base.openStream() : assets.open(folder.isEmpty() ? file : folder + "/" + file),
				StandardCharsets.UTF_8)))
			{
				String line;
				String extTitle = null;
				while ((line = reader.readLine()) != null && !cancelled)
				{
					line = line.trim();
					if (line.startsWith("#EXTINF:"))
					{
						// The title is everything after the first comma, e.g. "#EXTINF:215,Song
						// One" gives "Song One"; a line without a comma clears it.
						extTitle = line.indexOf(',') < 0 ? null : line.substring(line.indexOf(',') + 1).trim();
					}
					else if (!line.isEmpty() && !line.startsWith("#"))
					{
						boolean url = line.contains("://");
						// Relative names in a remote list resolve against the list's URL, e.g.
						// "b.mp3" in ".../list/a.m3u" becomes ".../list/b.mp3"; asset entries stay
						// as written.
						String uri = url || !remoteList ? line : new URL(base, line).toString();
						String name = uri.substring(uri.lastIndexOf('/') + 1);
						String trackTitle = extTitle != null ? extTitle
							: name.lastIndexOf('.') > 0 ? name.substring(0, name.lastIndexOf('.')) : name;
						AudioItem.TrackType type = url || remoteList ? AudioItem.TrackType.REMOTE : AudioItem.TrackType.ASSET;
						items.add(new AudioItem(type, uri, trackTitle, description));
						// Reset so that an #EXTINF applies only to the next track line.
						extTitle = null;
					}
				}
			}
		}

		/** The playlist, or null when a playlist entry could not be read. */
		public Playlist build()
		{
			if (failed)
			{
				return null;
			}
			// The items are copied so the playlist does not share the expander's list.
			Playlist playlist = new Playlist(path, title != null ? title : path.substring(path.lastIndexOf('/') + 1),
											 folderOf(path), new ArrayList<>(items));
			playlist.shuffleMode = shuffleMode;
			playlist.repeatMode = repeatMode;
			playlist.metadata = metadata;
			playlist.properties = properties;
			playlist.settings = settings;
			playlist.extras = extras;
			if (shuffleMode == ShuffleMode.SHUFFLE)
			{
				// currentIndex is still 0 or -1 at this point, so the first track stays current
				// and leads the shuffled order.
				playlist.shuffle();
			}
			return playlist;
		}

		public void cancel()
		{
			cancelled = true;
		}

		public boolean isCancelled()
		{
			return cancelled;
		}

		public boolean isExpanding()
		{
			// A cancelled expansion counts as neither expanding nor pending, even in the middle of
			// its loop.
			return started && !finished && !cancelled;
		}

		public boolean isPending()
		{
			return !started && !cancelled;
		}

		private static String folderOf(String path)
		{
			// E.g. "a/b/list.m3u" gives "a/b"; a path without '/' gives "", the top of the assets.
			return path.lastIndexOf('/') < 0 ? "" : path.substring(0, path.lastIndexOf('/'));
		}
	}

	/** Saves a playlist to a JSON file in the app's files and reads one back, with its save time. */
	public static class PlaylistLoader
	{
		public enum LoaderState { IDLE, LOADING, LOADED, SAVING, SAVED, ERROR, CANCELLED }

		/** Set to CANCELLED from the main thread to drop a load under way. */
		public volatile LoaderState state = LoaderState.IDLE;
		/** When the file was saved (ms since the epoch). */
		public long timestamp;
		private Playlist playlist;

		public PlaylistLoader()
		{
		}

		public PlaylistLoader(Playlist playlist)
		{
			this.playlist = playlist;
		}

		/** Reads the file; FileNotFoundException when there is none, IOException when it is unreadable. */
		public void open(Context context, String filename) throws IOException
		{
			state = LoaderState.LOADING;
			StringBuilder text = new StringBuilder();
			try (BufferedReader reader = new BufferedReader(new InputStreamReader(context.openFileInput(filename), StandardCharsets.UTF_8)))
			{
				String line;
				while ((line = reader.readLine()) != null)
				{
					text.append(line).append('\n');
				}
				JSONObject json = new JSONObject(text.toString());
				Playlist read = fromJson(json);
				// Checked after parsing, so a cancel during the read leaves playlist and timestamp
				// as they were, with state CANCELLED.
				if (state == LoaderState.CANCELLED)
				{
					return;
				}
				playlist = read;
				timestamp = json.getLong("timestamp");
				state = LoaderState.LOADED;
			}
			catch (JSONException | IOException e)
			{
				throw failed(filename, e);
			}
		}

		/** The playlist that open read (the Context is not needed: open did the reading). */
		public Playlist readPlaylist(Context context)
		{
			return playlist;
		}

		public void save(Context context, String filename) throws IOException
		{
			state = LoaderState.SAVING;
			// The time is taken once, so the file and the timestamp field hold the same value.
			long now = System.currentTimeMillis();
			try (OutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE))
			{
				JSONObject json = toJson(playlist);
				json.put("timestamp", now);
				out.write(json.toString().getBytes(StandardCharsets.UTF_8));
			}
			catch (JSONException | IOException e)
			{
				throw failed(filename, e);
			}
			// Only a complete write updates timestamp and reaches SAVED; a failure leaves
			// timestamp unchanged.
			timestamp = now;
			state = LoaderState.SAVED;
		}

		/** Marks the error; an IOException as it is, a JSONException as an IOException naming the file. */
		private IOException failed(String filename, Exception e)
		{
			state = LoaderState.ERROR;
			return e instanceof IOException ? (IOException)e : new IOException(filename + ": " + e.getMessage(), e);
		}

		public boolean isCancelled()
		{
			return state == LoaderState.CANCELLED;
		}

		public boolean hasError()
		{
			return state == LoaderState.ERROR;
		}

		public boolean isLoading()
		{
			return state == LoaderState.LOADING;
		}

		public boolean isSaving()
		{
			return state == LoaderState.SAVING;
		}

		private static JSONObject toJson(Playlist playlist) throws JSONException
		{
			JSONObject json = new JSONObject();
			// Enums are stored by name so that fromJson can restore them with valueOf.
			json.put("id", playlist.id).put("title", playlist.title).put("folder", playlist.folder)
				.put("metadata", playlist.metadata).put("properties", playlist.properties)
				.put("settings", playlist.settings).put("extras", playlist.extras)
				.put("shuffleMode", playlist.shuffleMode.name()).put("repeatMode", playlist.repeatMode.name())
				.put("currentIndex", playlist.currentIndex);
			JSONArray order = new JSONArray();
			// order is saved even in SEQUENTIAL mode, so a shuffle survives a switch to SEQUENTIAL
			// and back.
			for (int index : playlist.order)
			{
				order.put(index);
			}
			JSONArray items = new JSONArray();
			for (AudioItem item : playlist.items)
			{
				items.put(new JSONObject().put("type", item.type.name()).put("uri", item.uri).put("title", item.title)
					.put("description", item.description).put("album", item.album).put("artist", item.artist)
					.put("year", item.year));
			}
			return json.put("order", order).put("items", items);
		}

		private static Playlist fromJson(JSONObject json) throws JSONException
		{
			JSONArray array = json.getJSONArray("items");
			List<AudioItem> items = new ArrayList<>();
			for (int i = 0; i < array.length(); i++)
			{
				JSONObject o = array.getJSONObject(i);
				AudioItem item = new AudioItem(AudioItem.TrackType.valueOf(o.getString("type")), text(o, "uri"),
											   text(o, "title"), text(o, "description"));
				item.album = text(o, "album");
				item.artist = text(o, "artist");
				item.year = text(o, "year");
				items.add(item);
			}
			// The constructor sets order to the identity first; the saved order then overwrites it
			// entry by entry.
			Playlist playlist = new Playlist(text(json, "id"), text(json, "title"), text(json, "folder"), items);
			playlist.metadata = text(json, "metadata");
			playlist.properties = text(json, "properties");
			playlist.settings = text(json, "settings");
			playlist.extras = text(json, "extras");
			playlist.shuffleMode = ShuffleMode.valueOf(json.getString("shuffleMode"));
			playlist.repeatMode = RepeatMode.valueOf(json.getString("repeatMode"));
			// Restored as saved, without checking it against the item count.
			playlist.currentIndex = json.getInt("currentIndex");
			JSONArray order = json.getJSONArray("order");
			// The loop runs over the item count, so the saved order must have at least that many
			// entries, or getInt throws.
			for (int i = 0; i < playlist.order.length; i++)
			{
				playlist.order[i] = order.getInt(i);
			}
			return playlist;
		}

		/** A string member, null when absent (JSONObject.put drops null values). */
		private static String text(JSONObject json, String name) throws JSONException
		{
			return json.isNull(name) ? null : json.getString(name);
		}
	}
}
