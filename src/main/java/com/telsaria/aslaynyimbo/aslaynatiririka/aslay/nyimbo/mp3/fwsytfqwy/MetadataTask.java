/*
 * Subclasses supply doInBackground for their own Params, and the two static readTags overloads do
 * the shared work. One opens a MediaMetadataRetriever on a uri or an asset and always releases it;
 * the other turns the retriever's tags into a StreamMetadata. The result returns through
 * onPostExecute to the callback given at construction.
 */
package com.telsaria.aslaynyimbo.aslaynatiririka.aslay.nyimbo.mp3.fwsytfqwy;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;
import java.io.IOException;
import java.util.HashMap;

/**
 * Base of the track-info fetches: reads metadata off the main thread and hands the result
 * (null when there is none) to its MetadataCallback, unless the task was cancelled.
 */
abstract class MetadataTask<Params> extends AsyncTask<Params, Void, StreamMetadata>
{
	interface TrackListener
	{
		void onMetadata(StreamMetadata metadata);
		
		void onStatus(String message, int code);
	}
	
	private final MetadataCallback callback;
	
	MetadataTask(MetadataCallback callback)
	{
		this.callback = callback;
	}
	
	@Override
	protected void onPostExecute(StreamMetadata metadata)
	{
		callback.setStreamMetadata(metadata);
	}
	
	/**
	 * The tags of the track at uri or, when asset is not null, of that opened asset, which it
	 * closes; null when the track cannot be read.
	 */
	static StreamMetadata readTags(String uri, AssetFileDescriptor asset)
	{
		MediaMetadataRetriever retriever = new MediaMetadataRetriever();
		try
		{
			if (asset == null)
			{
				// An empty header map is passed, so the uri is opened with no extra request
				// headers.
				retriever.setDataSource(uri, new HashMap<String, String>());
			}
			else
			{
				retriever.setDataSource(asset.getFileDescriptor(), asset.getStartOffset(), asset.getLength());
			}
			return readTags(retriever);
		}
		catch (RuntimeException e)
		{
			// Both setDataSource failures and a non-numeric bitrate tag (NumberFormatException)
			// arrive here as runtime exceptions and end as null.
			return null;
		}
		finally
		{
			try
			{
				// Release and close run on success and failure alike; a failing close is swallowed
				// and does not change the result.
				retriever.release();
				if (asset != null)
				{
					asset.close();
				}
			}
			catch (IOException e)
			{
			}
		}
	}
	
	/**
	 * The tags of the retriever's file: "artist - title (album)" as song title and the bitrate in
	 * kbit/s, with status 1 (readable); empty() when the file has no title or artist tag.
	 */
	static StreamMetadata readTags(MediaMetadataRetriever retriever)
	{
		String title = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE);
		String artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
		String album = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
		String bitrate = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_BITRATE);
		if (title == null && artist == null)
		{
			return StreamMetadata.empty();
		}
		// With both tags the result is "Artist - Title", and with only one it is that one alone;
		// e.g. artist "A" with album "B" gives "A (B)".
		String songTitle = artist == null ? title : title == null ? artist : artist + " - " + title;
		StreamMetadata metadata = new StreamMetadata(album == null ? songTitle : songTitle + " (" + album + ")");
		metadata.status = 1;
		// The tag counts bits per second, so "128000" becomes 128; a missing tag gives 0.
		metadata.bitrate = bitrate == null ? 0 : Integer.parseInt(bitrate) / 1000;
		return metadata;
	}
}
