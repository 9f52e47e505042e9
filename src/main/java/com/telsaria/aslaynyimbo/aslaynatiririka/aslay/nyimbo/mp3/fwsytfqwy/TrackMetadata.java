/*
 * Holds the title, artist and album tags read for one track.
 */
package com.telsaria.aslaynyimbo.aslaynatiririka.aslay.nyimbo.mp3.fwsytfqwy;

/**
 * A track's tags (used only by the orphan track-info pieces).
 */
class TrackMetadata
{
	public String title;
	public String artist;
	public String album;
}
