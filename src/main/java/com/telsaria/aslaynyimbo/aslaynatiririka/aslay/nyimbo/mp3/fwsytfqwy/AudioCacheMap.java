/*
 * Holds the cache entries keyed by track uri in a ConcurrentHashMap and tells statusListener about
 * every real change. Setters go through entry(), which creates an entry on first use, and call
 * changed() only when the value differs. Getters go through getItem(), which returns
 * CacheItem.empty() for unknown uris and never adds an entry. read and write turn the whole table
 * into one JSON array file and back, each object holding uri, path, cached, state and progress.
 */
package com.telsaria.aslaynyimbo.aslaynatiririka.aslay.nyimbo.mp3.fwsytfqwy;

import android.content.Context;
import android.net.Uri;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The cache's table, track uri -> CacheItem. Each change of an entry goes to statusListener; a
 * downloaded file that a merge drops is deleted and the result goes to mapListener. A map is kept
 * in a file of the app's files as a JSON array (read/write, used by the loader, saver and updater).
 */
public class AudioCacheMap
{
	public interface MapListener
	{
		void onDeleteResult(String fromUri, String toPath, boolean deleted);
	}
	
	/**
	 * A single shared map with no mapListener.
	 */
	public static final AudioCacheMap EMPTY = new AudioCacheMap(null);
	
	/**
	 * Told whether a merge's file deletion worked; when it is null, no report is made.
	 */
	MapListener mapListener;
	/**
	 * Left null by the constructor and by read(); changes made before it is set are not reported.
	 */
	AudioCacheApi.StatusListener statusListener;
	// Read by the activities' sync tasks and the saver off the main thread.
	final Map<String, CacheItem> items = new ConcurrentHashMap<>();
	
	public AudioCacheMap(MapListener mapListener)
	{
		this.mapListener = mapListener;
	}
	
	/**
	 * The other map's entries replace these, except that an entry without its file never replaces
	 * one with its file. A downloaded file that is replaced by one at another path is deleted.
	 */
	public void mergeFrom(AudioCacheMap other)
	{
		for (CacheItem item : other.items.values())
		{
			// Keyed by fileName: read() and write() store the entry's uri in that field, so this
			// looks up the same track.
			final CacheItem own = items.get(item.fileName);
			// Worked cases: with no own entry the other is taken; when the other has its file it
			// is taken; when the own entry has no file the other is taken, even one without a
			// file. Only an own entry with its file, against an incoming one without, is kept.
			if (own == null || item.cached || !own.cached)
			{
				// Example: own entry with its file at /a, incoming at /b, so /a is deleted in the
				// background; with the same path nothing is deleted.
				if (own != null && own.cached && !own.path.equals(item.path))
				{
					new FileDeleteTask(new FileDeleteTask.DeleteCallback()
					{
						@Override
						public void onDeleted(boolean deleted)
						{
							// The field is read when the deletion finishes, so a listener set
							// after the merge still gets the report.
							if (mapListener != null)
							{
								mapListener.onDeleteResult(own.fileName, own.path, deleted);
							}
						}
					}).execute(own.path);
				}
				// The incoming CacheItem object itself is stored, so both maps now hold the same
				// object.
				items.put(item.fileName, item);
				// Reported even when the incoming entry has the same values as the old one.
				changed(item);
			}
		}
	}
	
	// Any entry: the cache knows this track.
	public boolean contains(String uri)
	{
		// Unlike hasEntry, the path is not looked at.
		return items.containsKey(uri);
	}
	
	// An entry with a file path: a download was made or started for this track.
	public boolean hasEntry(String uri)
	{
		CacheItem item = items.get(uri);
		// path must not be null here; an entry with an empty path counts as having none.
		return item != null && item.path.length() > 0;
	}
	
	public void setStatus(String uri, CacheItem.CacheState state)
	{
		// A missing entry is created without a report of its own; a report follows only if the
		// state then differs.
		CacheItem item = entry(uri);
		if (item.state != state)
		{
			item.state = state;
			changed(item);
		}
	}
	
	public CacheItem.CacheState getStatus(String uri)
	{
		// An unknown uri gives the state of CacheItem.empty() without adding an entry.
		return getItem(uri).state;
	}
	
	public void setFlag(String uri, boolean cached)
	{
		CacheItem item = entry(uri);
		// mergeFrom and AudioService's getCachedPath both test this flag.
		if (item.cached != cached)
		{
			item.cached = cached;
			changed(item);
		}
	}
	
	public void setProgress(String uri, int percent)
	{
		CacheItem item = entry(uri);
		// Only a changed percentage is reported, so repeated updates with the same value send
		// nothing.
		if (item.progress != percent)
		{
			item.progress = percent;
			changed(item);
		}
	}
	
	public String getPath(String uri)
	{
		return getItem(uri).path;
	}
	
	public void putPath(String uri, String path)
	{
		CacheItem item = entry(uri);
		if (!item.path.equals(path))
		{
			item.path = path;
			changed(item);
		}
	}
	
	// The file for a track: its uri's hash (so that equal names from other places differ) and
	// its last path segment, in the cache folder.
	public String buildPath(String uri)
	{
		// Example: a uri ending in /My Song.mp3 gives the name My_Song.mp3, so the file is the
		// uri's hash in hex, an underscore and My_Song.mp3 in audio_cache; a negative hash gives
		// eight hex digits, as toHexString treats it as unsigned.
		String name = Uri.parse(uri).getLastPathSegment();
		// A uri with no path segment gives an empty name, leaving just the hash and an underscore.
		name = (name == null) ? "" : name.replaceAll("[^A-Za-z0-9._-]", "_");
		return new File(getDirectory(), Integer.toHexString(uri.hashCode()) + "_" + name).getPath();
	}
	
	public String getDirectory()
	{
		// getExternalFilesDir(null) may return null when shared storage is unavailable; File(null,
		// name) then gives the bare relative path audio_cache.
		return new File(NetworkChecker.context.getExternalFilesDir(null), "audio_cache").getPath();
	}
	
	public CacheItem getItem(String uri)
	{
		CacheItem item = items.get(uri);
		// The empty item is returned, not stored, so getters never grow the table.
		return (item != null) ? item : CacheItem.empty();
	}
	
	private CacheItem entry(String uri)
	{
		CacheItem item = items.get(uri);
		if (item == null)
		{
			// A new entry is added without a report; the calling setter's own comparison decides
			// whether one is sent.
			item = new CacheItem(uri);
			items.put(uri, item);
		}
		return item;
	}
	
	private void changed(CacheItem item)
	{
		if (statusListener != null)
		{
			statusListener.onStatusChanged(item.fileName, item.state);
		}
	}
	
	static AudioCacheMap read(Context context, String filename) throws IOException, JSONException
	{
		// getFileStreamPath names the file in the app's private files folder, where write's
		// openFileOutput puts it; a missing file makes FileInputStream throw
		// FileNotFoundException, which the loader and updater tell apart.
		File file = context.getFileStreamPath(filename);
		// The array is sized to the file's length, and readFully fills exactly that many bytes or
		// throws EOFException.
		byte[] bytes = new byte[(int)file.length()];
		try (DataInputStream in = new DataInputStream(new FileInputStream(file)))
		{
			in.readFully(bytes);
		}
		JSONArray entries = new JSONArray(new String(bytes, StandardCharsets.UTF_8));
		AudioCacheMap map = new AudioCacheMap(null);
		for (int i = 0; i < entries.length(); i++)
		{
			JSONObject entry = entries.getJSONObject(i);
			// A missing key throws JSONException; state must be one of CacheState's names for
			// valueOf to accept it.
			CacheItem item = new CacheItem(entry.getString("uri"));
			item.path = entry.getString("path");
			item.cached = entry.getBoolean("cached");
			item.state = CacheItem.CacheState.valueOf(entry.getString("state"));
			item.progress = entry.getInt("progress");
			// Keyed by the stored uri, so when a uri appears twice in the file the last one is
			// kept.
			map.items.put(item.fileName, item);
		}
		return map;
	}
	
	void write(Context context, String filename) throws IOException, JSONException
	{
		JSONArray entries = new JSONArray();
		// Entries are written in the table's iteration order, which ConcurrentHashMap does not
		// fix; read() does not depend on the order.
		for (CacheItem item : items.values())
		{
			entries.put(new JSONObject()
				.put("uri", item.fileName)
				.put("path", item.path)
				.put("cached", item.cached)
				.put("state", item.state.name())
				.put("progress", item.progress));
		}
		// MODE_PRIVATE replaces the whole file on each write, so the file holds exactly the
		// current table.
		try (OutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE))
		{
			out.write(entries.toString().getBytes(StandardCharsets.UTF_8));
		}
	}
}
