/*
 * Checks the context-menu path that makes a track the ringtone, notification or alarm sound on
 * both screens. It watches the broadcasts SetRingtoneService sends and the rows inserted into a
 * provider registered for MediaStore. setUp mounts storage, grants WRITE_EXTERNAL_STORAGE,
 * registers Media and records each service outcome as its action suffix in outcomes. choose
 * long-presses a row and clicks a menu entry by its text. assertTone checks together the system
 * default, the row Media recorded and the copied file. Tests that expect a refusal change the app
 * op, the permission, the storage state or the phone type before choosing.
 */
package com.telsaria.aslaynyimbo.aslaynatiririka.aslay.nyimbo.mp3.fwsytfqwy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AppOpsManager;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Process;
import android.provider.MediaStore;
import android.provider.Settings;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.widget.ListView;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Setting a track as ringtone, notification or alarm sound from each screen's context menu: the
 * write-settings and storage grants, the refusals, and SetRingtoneService's outcomes.
 */
@RunWith(RobolectricTestRunner.class)
public class SetRingtoneTest
{
	/**
	 * Action prefix of SetRingtoneService's broadcasts; outcomes keep only the part after it,
	 * RINGTONE_SET or ERROR.
	 */
	private static final String SERVICE = "com.telsaria.aslaynyimbo.aslaynatiririka.aslay.nyimbo.mp3.fwsytfqwy.SetRingtoneService.";
	private final Application app = RuntimeEnvironment.getApplication();
	private final List<String> outcomes = new ArrayList<>();
	/**
	 * JUnit makes a new instance for each test, so outcomes and media start empty every time. The
	 * inner Media class writes into media.
	 */
	private final List<ContentValues> media = new ArrayList<>();

	/** MediaStore as the device keeps it: a row per insert, its uri ending with its number. */
	public class Media extends ContentProvider
	{
		/**
		 * Of Media's methods, only insert records anything. The others answer null or 0, and
		 * assertTone reads only what insert stored.
		 */
		public boolean onCreate()
		{
			return true;
		}

		public Cursor query(Uri u, String[] p, String s, String[] a, String o)
		{
			return null;
		}

		public String getType(Uri u)
		{
			return null;
		}

		public int delete(Uri u, String s, String[] a)
		{
			return 0;
		}

		public int update(Uri u, ContentValues v, String s, String[] a)
		{
			return 0;
		}

		/**
		 * Stores the values and answers with the base uri plus the row's 1-based position, so the
		 * first insert ends in /1. assertTone reverses this with parseId - 1.
		 */
		public Uri insert(Uri uri, ContentValues values)
		{
			media.add(values);
			return ContentUris.withAppendedId(uri, media.size());
		}
	}

	@Before
	public void setUp()
	{
		Host.reset();
		// Storage is mounted and granted by default; single tests undo either to reach a refusal.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
		// Registered again for each test, so the app's MediaStore inserts reach this instance and
		// its media list.
		ShadowContentResolver.registerProviderInternal(MediaStore.AUTHORITY, new Media());
		IntentFilter filter = new IntentFilter(SERVICE + "RINGTONE_SET");
		filter.addAction(SERVICE + "ERROR");
		// One receiver takes both outcome actions and keeps each action's suffix.
		LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver()
			{
				public void onReceive(Context context, Intent intent)
				{
					outcomes.add(intent.getAction().substring(SERVICE.length()));
				}
			}, filter);
	}

	@Test
	public void eachEntryMakesTheTrackTheDefaultOfItsKindOnBothScreens() throws Exception
	{
		// Three entries on row 0 of each screen make six choices, each checked right after it. The
		// final assert expects one RINGTONE_SET per choice.
		for (Class<? extends Activity> screen : List.of(Audio466711.class, Audio466712.class))
		{
			Activity activity = Host.start(screen).get();
			choose(activity, 0, R.string.audio_context_menu_ringtone);
			assertTone(activity, 0, RingtoneManager.TYPE_RINGTONE, Environment.DIRECTORY_RINGTONES);
			choose(activity, 0, R.string.audio_context_menu_notification_sound);
			assertTone(activity, 0, RingtoneManager.TYPE_NOTIFICATION, Environment.DIRECTORY_NOTIFICATIONS);
			choose(activity, 0, R.string.audio_context_menu_alarm_sound);
			assertTone(activity, 0, RingtoneManager.TYPE_ALARM, Environment.DIRECTORY_ALARMS);
		}
		assertEquals(Collections.nCopies(6, "RINGTONE_SET"), outcomes);
	}

	@Test
	public void withoutWriteSettingsTheSettingsScreenComesFirstAndDecliningDropsTheRequest() throws Exception
	{
		// With the WRITE_SETTINGS op errored, picking an entry shows a dialog asking for it
		// instead of setting anything.
		writeSettings(AppOpsManager.MODE_ERRORED);
		Audio466711 activity = Host.start(Audio466711.class).get();
		choose(activity, 1, R.string.audio_context_menu_alarm_sound);
		AlertDialog dialog = (AlertDialog)ShadowDialog.getLatestDialog();
		assertEquals(app.getString(R.string.write_settings_permission_request),
					 ((TextView)dialog.findViewById(android.R.id.message)).getText().toString());
		// The positive button opens ACTION_MANAGE_WRITE_SETTINGS with this package's uri, and
		// nothing is set yet.
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		Host.settle();
		Intent settings = shadowOf(activity).getNextStartedActivity();
		assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.getAction());
		assertEquals("package:" + app.getPackageName(), settings.getDataString());
		assertTrue(outcomes.isEmpty());
		// The user allows it there and comes back.
		writeSettings(AppOpsManager.MODE_ALLOWED);
		// Once the op is allowed, the held request for row 1 is carried out even though the result
		// code is RESULT_CANCELED.
		shadowOf(activity).receiveResult(settings, Activity.RESULT_CANCELED, null);
		Host.settle();
		assertTone(activity, 1, RingtoneManager.TYPE_ALARM, Environment.DIRECTORY_ALARMS);

		// Declining drops the request: a later return from the settings screen (50) sets nothing.
		writeSettings(AppOpsManager.MODE_ERRORED);
		Audio466712 other = Host.start(Audio466712.class).get();
		choose(other, 0, R.string.audio_context_menu_ringtone);
		((AlertDialog)ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		Host.settle();
		// The negative button starts no activity.
		assertNull(shadowOf(other).getNextStartedActivity());
		writeSettings(AppOpsManager.MODE_ALLOWED);
		// Even with the op now allowed, this result sets no ringtone: the default stays null and
		// outcomes hold only the earlier single RINGTONE_SET.
		other.onActivityResult(50, Activity.RESULT_OK, null);
		Host.settle();
		assertNull(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_RINGTONE));
		assertEquals(List.of("RINGTONE_SET"), outcomes);
	}

	@Test
	public void withoutStorageThePermissionIsAskedAndTheGrantSetsTheTone() throws Exception
	{
		shadowOf(app).denyPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
		Audio466712 activity = Host.start(Audio466712.class).get();
		choose(activity, 1, R.string.audio_context_menu_notification_sound);
		// The request asks for WRITE_EXTERNAL_STORAGE alone, and nothing is set before the answer
		// arrives.
		ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
		assertEquals(List.of(Manifest.permission.WRITE_EXTERNAL_STORAGE), List.of(request.requestedPermissions));
		assertTrue(outcomes.isEmpty());
		shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
		// The grant goes on the shadow before the result is delivered, so a check made while
		// handling it sees the permission. The result carries the request's own code.
		activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
											new int[]{PackageManager.PERMISSION_GRANTED});
		Host.settle();
		assertTone(activity, 1, RingtoneManager.TYPE_NOTIFICATION, Environment.DIRECTORY_NOTIFICATIONS);
	}

	@Test
	public void liveStreamMissingStorageAndNoTelephonyAreRefusedWithAToast()
	{
		Audio466711 activity = Host.start(Audio466711.class).get();
		// The adapter's item is changed in place, so the menu acts on the changed type without
		// rebuilding the list.
		item(activity, 2).type = AudioItem.TrackType.STREAM;
		choose(activity, 2, R.string.audio_context_menu_alarm_sound);
		// A live stream is refused with a toast that names the kind of sound.
		assertEquals(app.getString(R.string.unable_to_set_live_stream, app.getString(R.string.alarm_sound)),
					 ShadowToast.getTextOfLatestToast());

		// Removed storage gets its own toast. Storage is remounted afterwards so the next case
		// gets as far as the phone check.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
		choose(activity, 0, R.string.audio_context_menu_notification_sound);
		assertEquals(app.getString(R.string.unable_to_set_no_external_storage, app.getString(R.string.notification_sound)),
					 ShadowToast.getTextOfLatestToast());
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);

		// With no phone, the ringtone entry is missing from the menu, so choose returns false. A
		// menu item with group 1 and id 0 is then sent directly to reach the refusal toast.
		shadowOf(activity.getSystemService(TelephonyManager.class)).setPhoneType(TelephonyManager.PHONE_TYPE_NONE);
		assertFalse(choose(activity, 0, R.string.audio_context_menu_ringtone));
		RoboMenuItem ringtone = new RoboMenuItem(0);
		ringtone.setGroupId(1);
		activity.onContextItemSelected(ringtone);
		Host.settle();
		assertEquals(app.getString(R.string.unable_to_set_ringtone_on_wifi), ShadowToast.getTextOfLatestToast());
		// None of the three refusals produced a service outcome.
		assertTrue(outcomes.isEmpty());
	}

	@Test
	public void aRemoteTrackIsFetchedAndOneThatCannotBeReadEndsInError() throws Exception
	{
		byte[] body = "OggS remote tone".getBytes(StandardCharsets.UTF_8);
		// Only /tones/remote.ogg gets 200 with the body. Any other path gets 404, where length -1
		// means no body is sent.
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", exchange ->
			{
				boolean found = exchange.getRequestURI().getPath().equals("/tones/remote.ogg");
				exchange.sendResponseHeaders(found ? 200 : 404, found ? body.length : -1);
				exchange.getResponseBody().write(found ? body : new byte[0]);
				exchange.close();
			});
		server.start();
		try
		{
			Audio466711 activity = Host.start(Audio466711.class).get();
			AudioItem track = item(activity, 1);
			track.type = AudioItem.TrackType.REMOTE;
			track.uri = "http://127.0.0.1:" + server.getAddress().getPort() + "/tones/remote.ogg";
			choose(activity, 1, R.string.audio_context_menu_alarm_sound);
			// The fetched bytes land in the public alarms folder, named after the uri's last path
			// segment.
			File alarm = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_ALARMS), "remote.ogg");
			assertEquals(body.length, alarm.length());
			// The current alarm uri is kept to show that the failures below leave it unchanged.
			Uri tone = RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_ALARM);

			// A remote uri that returns 404 and an asset that does not exist each end in ERROR.
			track.uri = track.uri.replace("remote", "gone");
			choose(activity, 1, R.string.audio_context_menu_alarm_sound);
			item(activity, 0).uri = "missing.ogg";
			choose(activity, 0, R.string.audio_context_menu_alarm_sound);
			assertEquals(List.of("RINGTONE_SET", "ERROR", "ERROR"), outcomes);
			assertEquals(tone, RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_ALARM));
		}
		finally
		{
			server.stop(0);
		}
	}

	private void writeSettings(int mode)
	{
		// Sets the WRITE_SETTINGS app op for this app's uid and package, which decides whether the
		// screens ask before setting a tone.
		shadowOf(app.getSystemService(AppOpsManager.class))
			.setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), app.getPackageName(), mode);
	}

	/** Long-presses the row and picks the entry, as a user does; false when the menu lacks it. */
	private boolean choose(Activity activity, int row, int entry)
	{
		// The long press opens a context menu read as an android.app.AlertDialog list and matched
		// by the entry's string. Host.settle after the click lets the service's outcome arrive
		// before the caller asserts.
		RecyclerView list = activity.findViewById(R.id.recycler);
		list.getChildAt(row).performLongClick();
		ListView menu = ((android.app.AlertDialog)ShadowDialog.getLatestDialog()).getListView();
		for (int i = 0; i < menu.getCount(); i++)
		{
			if (menu.getAdapter().getItem(i).toString().equals(activity.getString(entry)))
			{
				menu.performItemClick(null, i, i);
				Host.settle();
				return true;
			}
		}
		return false;
	}

	private AudioItem item(Activity activity, int row)
	{
		// Returns the adapter's own AudioItem, so tests can change its type or uri in place.
		return ((PlaylistAdapter)((RecyclerView)activity.findViewById(R.id.recycler)).getAdapter()).getItem(row);
	}

	/** The track at row is the default of this type: MediaStore holds its copy in folder. */
	private void assertTone(Activity activity, int row, int type, String folder) throws Exception
	{
		AudioItem item = item(activity, row);
		// The copy's path is the public folder plus the item's uri, which for these asset tracks
		// is a file name.
		File file = new File(Environment.getExternalStoragePublicDirectory(folder), item.uri);
		Uri tone = RingtoneManager.getActualDefaultRingtoneUri(app, type);
		// The default tone's id minus 1 indexes the insert that Media recorded for it.
		ContentValues values = media.get((int)ContentUris.parseId(tone) - 1);
		assertEquals(file.getPath(), values.getAsString(MediaStore.MediaColumns.DATA));
		assertEquals(item.title, values.getAsString(MediaStore.MediaColumns.TITLE));
		assertEquals("audio/ogg", values.getAsString(MediaStore.MediaColumns.MIME_TYPE));
		// Exactly one of the three flags is true, the one for this kind of sound.
		assertEquals(type == RingtoneManager.TYPE_RINGTONE, values.getAsBoolean(MediaStore.Audio.AudioColumns.IS_RINGTONE));
		assertEquals(type == RingtoneManager.TYPE_NOTIFICATION, values.getAsBoolean(MediaStore.Audio.AudioColumns.IS_NOTIFICATION));
		assertEquals(type == RingtoneManager.TYPE_ALARM, values.getAsBoolean(MediaStore.Audio.AudioColumns.IS_ALARM));
		// The copy must match the asset's length. Assets sit under a folder named after the
		// screen's class.
		try (InputStream asset = app.getAssets().open(activity.getClass().getSimpleName() + "/" + item.uri))
		{
			assertEquals(asset.available(), file.length());
		}
	}
}
