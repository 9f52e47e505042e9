/*
 * Each plain request runs on the IntentService's single worker thread. It checks for an earlier
 * cancel, keeps an existing file unless OVERWRITE is set, and otherwise fetches the body into a
 * .part file that it renames to TO_PATH. Cancels bypass that queue: onStartCommand records them in
 * the shared concurrent map, and the worker polls isCancelled before starting and after each read.
 * This lets a cancel stop a download that is already running. Every outcome is a local broadcast
 * built by send.
 */
package com.telsaria.aslaynyimbo.aslaynatiririka.aslay.nyimbo.mp3.fwsytfqwy;

import android.app.IntentService;
import android.content.Intent;
import android.os.SystemClock;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Downloads FROM_URI to TO_PATH, one request after the other, with an HTTP GET that sends the
 * ACCEPT_HEADER and refuses an answer of one of the UNACCEPTABLE_MIME_TYPES. The file is written
 * beside TO_PATH and takes its name only when complete. Each step goes out as a local broadcast
 * (DOWNLOADING, PROGRESS, DOWNLOADED, CANCELLED, ERROR) carrying the request's extras.
 * The action CANCEL stops the download of FROM_URI that started before it.
 */
public class FileDownloader extends IntentService
{
	private static final String PREFIX = "com.telsaria.aslaynyimbo.aslaynatiririka.aslay.nyimbo.mp3.fwsytfqwy.";
	private static final String EXTRA = PREFIX + "extra.";
	
	// uri -> TIMESTAMP of its latest cancel; a download whose TIMESTAMP is not later stops.
	private final Map<String, Long> cancels = new ConcurrentHashMap<>();
	
	public FileDownloader()
	{
		super("FileDownloader");
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		// Noted here, on the main thread, because the queue only reaches it after the download.
		if ((PREFIX + "FileDownloader.action.CANCEL").equals(intent.getAction()))
		{
			// A cancel with no TIMESTAMP counts as 0, so it stops only downloads that also carry
			// none. A later cancel of the same uri replaces the earlier one.
			cancels.put(intent.getStringExtra(EXTRA + "FROM_URI"), intent.getLongExtra(EXTRA + "TIMESTAMP", 0L));
		}
		return super.onStartCommand(intent, flags, startId);
	}
	
	@Override
	protected void onHandleIntent(Intent intent)
	{
		// Only actionless intents are downloads; a queued CANCEL ends here, because its work was
		// done in onStartCommand.
		if (intent.getAction() != null)
		{
			return;
		}
		String fromUri = intent.getStringExtra(EXTRA + "FROM_URI");
		String toPath = intent.getStringExtra(EXTRA + "TO_PATH");
		long timestamp = intent.getLongExtra(EXTRA + "TIMESTAMP", 0L);
		File file = new File(toPath);
		// Writing to the .part sibling keeps a half-written file from ever sitting at TO_PATH,
		// where the exists() check below would take it as complete.
		File part = new File(toPath + ".part");
		if (isCancelled(fromUri, timestamp))
		{
			send("CANCELLED", intent);
			return;
		}
		// A file is only ever at TO_PATH once complete, so without OVERWRITE it is kept.
		if (file.exists() && !intent.getBooleanExtra(EXTRA + "OVERWRITE", false))
		{
			send("DOWNLOADED", intent);
			return;
		}
		send("DOWNLOADING", intent);
		HttpURLConnection connection = null;
		try
		{
			connection = (HttpURLConnection)new URL(fromUri).openConnection();
			connection.setRequestProperty("Accept", intent.getStringExtra(EXTRA + "ACCEPT_HEADER"));
			if (connection.getResponseCode() != HttpURLConnection.HTTP_OK)
			{
				throw new IOException(connection.getResponseCode() + " " + connection.getResponseMessage());
			}
			String type = connection.getContentType();
			ArrayList<String> unacceptable = intent.getStringArrayListExtra(EXTRA + "UNACCEPTABLE_MIME_TYPES");
			if (type != null && unacceptable != null
				&& unacceptable.contains(type.split(";")[0].trim().toLowerCase(Locale.US)))
			{
				throw new IOException("Unacceptable content type " + type);
			}
			long totalBytes = connection.getContentLength();
			long progressBytes = 0;
			// Starting at 0 makes the first chunk always report progress; after that, PROGRESS
			// goes out at most every 500 ms.
			long lastProgressTime = 0;
			boolean cancelled = false;
			try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(part))
			{
				byte[] buffer = new byte[8192];
				for (int count; (count = in.read(buffer)) != -1; )
				{
					// Checked before each chunk is written, so a cancel takes effect within one
					// read of up to 8192 bytes, and that chunk is dropped.
					cancelled = isCancelled(fromUri, timestamp);
					if (cancelled)
					{
						break;
					}
					out.write(buffer, 0, count);
					progressBytes += count;
					if (SystemClock.elapsedRealtime() - lastProgressTime >= 500)
					{
						lastProgressTime = SystemClock.elapsedRealtime();
						// A copy of the request is used so the progress extras never land on the
						// intent that the later events copy.
						send("PROGRESS", new Intent(intent)
							.putExtra(EXTRA + "PROGRESS_BYTES", progressBytes)
							.putExtra(EXTRA + "TOTAL_BYTES", totalBytes));
					}
				}
			}
			if (cancelled)
			{
				part.delete();
				send("CANCELLED", intent);
			}
			else if (part.renameTo(file))
			{
				send("DOWNLOADED", intent);
			}
			else
			{
				throw new IOException("Unable to write " + toPath);
			}
		}
		catch (IOException e)
		{
			// Any I/O failure, including a bad status, a refused type or a failed rename, removes
			// the partial file and reports the exception's message as ERROR_MESSAGE.
			part.delete();
			send("ERROR", new Intent(intent).putExtra(EXTRA + "ERROR_MESSAGE", e.getMessage()));
		}
		finally
		{
			if (connection != null)
			{
				connection.disconnect();
			}
		}
	}
	
	private boolean isCancelled(String fromUri, long timestamp)
	{
		Long cancelTime = cancels.get(fromUri);
		return cancelTime != null && cancelTime >= timestamp;
	}
	
	private void send(String event, Intent request)
	{
		Intent intent = new Intent(PREFIX + "FileDownloader.broadcast." + event);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtras(request);
		LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
	}
}
