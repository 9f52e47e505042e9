/*
 * Copies a track into shared storage and makes it the default tone of the requested kind, one
 * intent at a time. It reads the item, the asset folder and the tone type from extras named with
 * PREFIX. It then picks a public folder by type, streams the bytes there, registers the file with
 * MediaStore and sets it as the default. An IOException or SecurityException in any of these steps
 * turns the broadcast at the end into ERROR.
 */
package com.telsaria.aslaynyimbo.aslaynatiririka.aslay.nyimbo.mp3.fwsytfqwy;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;

/**
 * Makes a track the device's ringtone, notification sound or alarm sound (RINGTONE_TYPE 1, 2 or 4,
 * RingtoneManager's types). The track, an asset under AUDIO_FOLDER or a remote file, is copied to
 * the shared storage folder for that kind of tone, added to MediaStore and made the default of
 * that kind. Ends with the local broadcast RINGTONE_SET, or ERROR when a step fails.
 */
public class SetRingtoneService extends IntentService
{
	/**
	 * Both the extra names and the two result actions are built on this prefix, so senders and
	 * receivers must use the same full strings.
	 */
	private static final String PREFIX = "com.telsaria.aslaynyimbo.aslaynatiririka.aslay.nyimbo.mp3.fwsytfqwy.SetRingtoneService.";

	public SetRingtoneService()
	{
		super("SetRingtoneService");
	}

	@Override
	protected void onHandleIntent(Intent intent)
	{
		AudioItem item = intent.getParcelableExtra(PREFIX + "AUDIO_ITEM");
		String folder = intent.getStringExtra(PREFIX + "AUDIO_FOLDER");
		// An intent without a type counts as a ringtone request.
		int type = intent.getIntExtra(PREFIX + "RINGTONE_TYPE", RingtoneManager.TYPE_RINGTONE);
		
		String result = PREFIX + "RINGTONE_SET";
		try
		{
			// Any type other than ringtone or notification, alarm included, goes to the alarms
			// folder.
			String directory = (type == RingtoneManager.TYPE_RINGTONE) ? Environment.DIRECTORY_RINGTONES
				: (type == RingtoneManager.TYPE_NOTIFICATION) ? Environment.DIRECTORY_NOTIFICATIONS
				: Environment.DIRECTORY_ALARMS;
			File toneDir = Environment.getExternalStoragePublicDirectory(directory);
			toneDir.mkdirs();
			// The file is named after the last path segment of the item's URI, and
			// FileOutputStream replaces an existing file of that name in the folder.
			File toneFile = new File(toneDir, Uri.parse(item.uri).getLastPathSegment());
			
			// Assets are opened under the folder joined with the item's URI: folder "tones" and
			// URI "a.ogg" give "tones/a.ogg". Other items are fetched from their URL.
			// Try-with-resources closes both streams before MediaStore sees the file.
			try (InputStream in = item.isAsset() ? getAssets().open(folder + "/" + item.uri) : new URL(item.uri).openStream();
				 OutputStream out = new FileOutputStream(toneFile))
			{
				byte[] buffer = new byte[8192];
				for (int count; (count = in.read(buffer)) != -1; )
				{
					out.write(buffer, 0, count);
				}
			}
			
			String path = toneFile.getAbsolutePath();
			ContentValues values = new ContentValues();
			values.put(MediaStore.MediaColumns.DATA, path);
			values.put(MediaStore.MediaColumns.TITLE, item.title);
			// The MIME type is guessed from the file name's extension and is null when the
			// extension is unknown.
			values.put(MediaStore.MediaColumns.MIME_TYPE, URLConnection.guessContentTypeFromName(toneFile.getName()));
			// For each of the three RingtoneManager types, exactly one of these three flags is
			// true.
			values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
			values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
			values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
			// getContentUriForPath chooses the MediaStore table from where the path lies.
			Uri toneUri = getContentResolver().insert(MediaStore.Audio.Media.getContentUriForPath(path), values);
			if (toneUri == null)
			{
				// MediaStore refused the file: setting a null default would silence the device.
				throw new IOException("MediaStore did not add " + path);
			}
			RingtoneManager.setActualDefaultRingtoneUri(this, type, toneUri);
		}
		catch (IOException | SecurityException e)
		{
			result = PREFIX + "ERROR";
		}
		
		// This broadcast is reached on both outcomes, so a listener sees either RINGTONE_SET or
		// ERROR.
		LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent(result));
	}
}
