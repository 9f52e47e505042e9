/*
 * Holds one read of a stream's status: the song title, fixed at construction, and the listener and
 * bitrate counts that the reader fills in afterwards.
 */
package com.telsaria.aslaynyimbo.aslaynatiririka.aslay.nyimbo.mp3.fwsytfqwy;

/**
 * What the track-info dialog shows about a track: a song title and the Shoutcast figures of a
 * live stream. empty() is the one instance that stands for "no metadata".
 */
class StreamMetadata
{
	/**
	 * This is one shared object, so its public fields must stay unchanged; otherwise every later
	 * caller of empty() sees the changes.
	 */
	private static final StreamMetadata EMPTY = new StreamMetadata("");
	
	public int status;
	public int currentListeners;
	public int uniqueListeners;
	public int peakListeners;
	public int maxListeners;
	public int bitrate;
	
	private final String songTitle;
	
	StreamMetadata(String songTitle)
	{
		this.songTitle = songTitle;
	}
	
	static StreamMetadata empty()
	{
		return EMPTY;
	}
	
	String getSongTitle()
	{
		return songTitle;
	}
}
