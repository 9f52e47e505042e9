/*
 * Reads the tags of a remote track through readTags, from the first URL it is given.
 */
package com.telsaria.aslaynyimbo.aslaynatiririka.aslay.nyimbo.mp3.fwsytfqwy;

/**
 * Reads the tags of a remote track from its URL.
 */
class RemoteMetadataTask extends MetadataTask<String>
{
	RemoteMetadataTask(MetadataCallback callback)
	{
		super(callback);
	}
	
	@Override
	protected StreamMetadata doInBackground(String... uris)
	{
		// Only uris[0] is used, and any further URLs are ignored.
		return readTags(uris[0], null);
	}
}
