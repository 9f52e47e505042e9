/*
 * Runs MetadataTask's readTags on the first asset descriptor it is executed with, passing null as
 * readTags' first argument, and returns what readTags returns.
 */
package com.telsaria.aslaynyimbo.aslaynatiririka.aslay.nyimbo.mp3.fwsytfqwy;

import android.content.res.AssetFileDescriptor;

/**
 * Reads the tags of an asset track through its opened descriptor, which it closes.
 */
class AssetMetadataTask extends MetadataTask<AssetFileDescriptor>
{
	AssetMetadataTask(MetadataCallback callback)
	{
		super(callback);
	}
	
	@Override
	protected StreamMetadata doInBackground(AssetFileDescriptor... descriptors)
	{
		return readTags(null, descriptors[0]);
	}
}
