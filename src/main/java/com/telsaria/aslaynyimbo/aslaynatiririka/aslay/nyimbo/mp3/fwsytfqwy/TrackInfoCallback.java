/*
 * Lets a tag lookup hand its result, which may be null, to a listener.
 */
package com.telsaria.aslaynyimbo.aslaynatiririka.aslay.nyimbo.mp3.fwsytfqwy;

/**
 * Receives a track's tags (used only by the orphan track-info pieces).
 */
interface TrackInfoCallback
{
	void onTrackInfo(TrackMetadata metadata);
}
