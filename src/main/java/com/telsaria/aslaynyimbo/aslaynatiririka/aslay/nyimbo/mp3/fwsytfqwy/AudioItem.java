/*
 * Value type for a playlist track that passes between components as a Parcelable. Its type decides
 * how it is played and offered: only REMOTE items are cacheable, and only STREAM items are live
 * and shareable. Identity is by uri alone, through matches and same. The parcel holds the type's
 * name and six strings in a fixed order, which CREATOR reads back in the same order.
 */
package com.telsaria.aslaynyimbo.aslaynatiririka.aslay.nyimbo.mp3.fwsytfqwy;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Objects;

/**
 * One track of a playlist. For an asset track `uri` is the file name inside the playlist's
 * assets folder; for the other types it is the URL.
 */
public class AudioItem implements Parcelable
{
	/** The kinds of entry in the track-types arrays ("asset", "remote", "stream", "playlist"). */
	public enum TrackType
	{
		ASSET, REMOTE, STREAM, PLAYLIST;

		public boolean isLiveStream()
		{
			return this == STREAM;
		}
	}

	public TrackType type;
	public String uri;
	public String title;
	public String description;
	public String album;
	public String artist;
	public String year;

	public AudioItem(TrackType type, String uri, String title, String description)
	{
		this.type = type;
		this.uri = uri;
		this.title = title;
		this.description = description;
	}

	/** A remote file can be downloaded into the cache; assets and live streams cannot. */
	public boolean isCacheable()
	{
		return type == TrackType.REMOTE;
	}

	public boolean isAsset()
	{
		return type == TrackType.ASSET;
	}

	/** A live stream's URL is worth sharing along with the title. */
	public boolean hasShareableUri()
	{
		return type.isLiveStream();
	}

	/** The same track: the same uri. */
	public boolean matches(AudioItem other)
	{
		// Title and the other fields are ignored, so two items with the same uri but different
		// titles match.
		return other != null && Objects.equals(uri, other.uri);
	}

	public static AudioItem empty()
	{
		// album, artist and year stay null in the empty item.
		return new AudioItem(TrackType.ASSET, "", "", "");
	}

	/** Like matches, with two nulls the same and one null different. */
	public static boolean same(AudioItem a, AudioItem b)
	{
		// Example: same(null, null) is true; same(null, x) and same(x, null) are false.
		return a == null ? b == null : a.matches(b);
	}

	@Override
	public int describeContents()
	{
		return 0;
	}

	@Override
	public void writeToParcel(Parcel out, int flags)
	{
		// type must not be null, as name() is called on it; the strings may be null, which
		// writeString allows.
		out.writeString(type.name());
		out.writeString(uri);
		out.writeString(title);
		out.writeString(description);
		out.writeString(album);
		out.writeString(artist);
		out.writeString(year);
	}

	public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>()
	{
		@Override
		public AudioItem createFromParcel(Parcel in)
		{
			// Java evaluates arguments left to right, so these four reads match the first four
			// writes: type, uri, title, description.
			AudioItem item = new AudioItem(TrackType.valueOf(in.readString()), in.readString(), in.readString(), in.readString());
			item.album = in.readString();
			item.artist = in.readString();
			item.year = in.readString();
			return item;
		}

		@Override
		public AudioItem[] newArray(int size)
		{
			return new AudioItem[size];
		}
	};
}
