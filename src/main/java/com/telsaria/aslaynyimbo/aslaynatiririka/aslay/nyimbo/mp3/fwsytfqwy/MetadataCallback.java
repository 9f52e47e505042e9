/*
 * MetadataTask holds one and calls it once, from onPostExecute.
 */
package com.telsaria.aslaynyimbo.aslaynatiririka.aslay.nyimbo.mp3.fwsytfqwy;

/**
 * Receives the result of a MetadataTask on the main thread; null when nothing could be read.
 */
interface MetadataCallback
{
	void setStreamMetadata(StreamMetadata metadata);
}
