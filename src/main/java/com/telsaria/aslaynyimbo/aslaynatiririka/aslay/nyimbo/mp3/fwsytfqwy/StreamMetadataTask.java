/*
 * Fetches the status page from the stream's own server and turns its comma-separated line into a
 * StreamMetadata. doInBackground builds the URL, reads a bounded amount of text and hands it to
 * parse. Every failure, from the network to a malformed number, comes back as null rather than as
 * an exception.
 */
package com.telsaria.aslaynyimbo.aslaynatiririka.aslay.nyimbo.mp3.fwsytfqwy;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Reads a live stream's Shoutcast status page, 7.html on the stream's server, whose body is
 * "currentListeners,status,peakListeners,maxListeners,uniqueListeners,bitrate,songTitle".
 * Gives null when the page cannot be read or is not such a line.
 */
class StreamMetadataTask extends MetadataTask<String>
{
	/**
	 * The match is non-greedy and uses DOTALL, so it takes the text up to the first closing body
	 * tag, even across line breaks.
	 */
	private static final Pattern BODY = Pattern.compile("<body>(.*?)</body>", Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
	
	// The page is one short line; a server that answers with audio instead is not read further.
	private static final int MAX_PAGE_CHARS = 8192;
	
	private static final int TIMEOUT_MILLIS = 15000;
	
	StreamMetadataTask(MetadataCallback callback)
	{
		super(callback);
	}
	
	@Override
	protected StreamMetadata doInBackground(String... uris)
	{
		try
		{
			HttpURLConnection connection = (HttpURLConnection)new URL(new URL(uris[0]), "/7.html").openConnection();
			// A Shoutcast server sends the status page only to a browser; others get the audio.
			connection.setRequestProperty("User-Agent", "Mozilla/5.0");
			connection.setConnectTimeout(TIMEOUT_MILLIS);
			connection.setReadTimeout(TIMEOUT_MILLIS);
			try
			{
				// Any status other than 200 gives null without the body being read.
				if (connection.getResponseCode() != HttpURLConnection.HTTP_OK)
				{
					return null;
				}
				StringBuilder page = new StringBuilder();
				Reader reader = new InputStreamReader(connection.getInputStream(), "UTF-8");
				char[] buffer = new char[1024];
				int count;
				// The size check runs before each read, so the page can pass MAX_PAGE_CHARS by up
				// to one buffer less one, 1023 characters. Cancelling stops the reading, and parse
				// then gets only what was read.
				while (page.length() < MAX_PAGE_CHARS && !isCancelled() && (count = reader.read(buffer)) != -1)
				{
					page.append(buffer, 0, count);
				}
				reader.close();
				return parse(page.toString());
			}
			finally
			{
				// This runs on every path out of the inner block, including the early null.
				connection.disconnect();
			}
		}
		catch (IOException | RuntimeException e)
		{
			return null;
		}
	}
	
	private static StreamMetadata parse(String page)
	{
		Matcher body = BODY.matcher(page);
		if (!body.find())
		{
			return null;
		}
		// The body is trimmed before splitting, and the limit of 7 keeps any commas in the song
		// title: "12,1,40,100,30,128,A, B" gives six numbers and "A, B".
		String[] values = body.group(1).trim().split(",", 7);
		if (values.length < 7)
		{
			return null;
		}
		// Only the trim of the whole body touches the title; the title itself is not trimmed.
		StreamMetadata metadata = new StreamMetadata(values[6]);
		// A value that is not a number ends the task with null through the caller's catch.
		metadata.currentListeners = Integer.parseInt(values[0].trim());
		metadata.status = Integer.parseInt(values[1].trim());
		metadata.peakListeners = Integer.parseInt(values[2].trim());
		metadata.maxListeners = Integer.parseInt(values[3].trim());
		metadata.uniqueListeners = Integer.parseInt(values[4].trim());
		metadata.bitrate = Integer.parseInt(values[5].trim());
		return metadata;
	}
}
