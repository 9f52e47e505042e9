package com.telsaria.aslaynyimbo.aslaynatiririka.aslay.nyimbo.mp3.fwsytfqwy;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import java.io.IOException;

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
		MediaMetadataRetriever retriever = new MediaMetadataRetriever();
		try
		{
			retriever.setDataSource(descriptors[0].getFileDescriptor(), descriptors[0].getStartOffset(),
									descriptors[0].getLength());
			return readTags(retriever);
		}
		catch (RuntimeException e)
		{
			return null;
		}
		finally
		{
			try
			{
				retriever.release();
				descriptors[0].close();
			}
			catch (IOException e)
			{
			}
		}
	}
}
