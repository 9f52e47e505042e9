package com.telsaria.aslaynyimbo.aslaynatiririka.aslay.nyimbo.mp3.fwsytfqwy;

import android.media.MediaMetadataRetriever;
import java.io.IOException;
import java.util.HashMap;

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
		MediaMetadataRetriever retriever = new MediaMetadataRetriever();
		try
		{
			retriever.setDataSource(uris[0], new HashMap<String, String>());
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
			}
			catch (IOException e)
			{
			}
		}
	}
}
