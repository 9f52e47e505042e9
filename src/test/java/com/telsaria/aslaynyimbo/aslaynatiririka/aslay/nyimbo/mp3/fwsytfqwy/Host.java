/*
 * Stands in for the Android system around the app under Robolectric. start binds one long-lived
 * instance each of AudioCacheService and AudioService, kept in running, and then builds the
 * activity. settle keeps idling the main looper and handing each queued started-service intent to
 * run until the app goes quiet. run gives an IntentService a fresh instance per intent, called
 * synchronously, and gives any other service the instance already in running. Because running and
 * ran are static, each test calls reset or start first.
 */
package com.telsaria.aslaynyimbo.aslaynatiririka.aslay.nyimbo.mp3.fwsytfqwy;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Runs the app in Robolectric as its host would: the bound services are the real ones, each
 * started service runs its intent, and the main looper and background work are left to settle.
 */
final class Host
{
	/**
	 * One instance per service class; the bound ones, and any started service that run creates,
	 * are reused by later intents.
	 */
	private static final Map<Class<?>, Service> running = new HashMap<>();

	/** The actions of the started intents that have run, in order. */
	static final List<String> ran = new ArrayList<>();

	static <T extends Activity> ActivityController<T> start(Class<T> activityClass)
	{
		running.clear();
		ran.clear();
		// AudioCacheService is reached by intents with the START action and AudioService by a
		// plain bind, both bound before the activity is built so that its binds reach these
		// instances.
		bind(AudioCacheService.class, "AudioCache.action.START");
		bind(AudioService.class, null);
		// setup takes the activity through create, start and resume.
		ActivityController<T> controller = Robolectric.buildActivity(activityClass).setup();
		settle();
		return controller;
	}

	/**
	 * Forgets the services and actions of an earlier start, and the receivers that an earlier
	 * test left in the support library's LocalBroadcastManager, a static that outlives a test.
	 */
	static void reset()
	{
		running.clear();
		ran.clear();
		try
		{
			Field instance = LocalBroadcastManager.class.getDeclaredField("mInstance");
			instance.setAccessible(true);
			// A null instance makes the next getInstance build a fresh manager with no receivers.
			instance.set(null, null);
		}
		catch (ReflectiveOperationException e)
		{
			throw new AssertionError(e);
		}
	}

	static <T extends Service> T service(Class<T> serviceClass)
	{
		return serviceClass.cast(running.get(serviceClass));
	}

	/** Binds to the real service: for intents with that action, or by default when it is null. */
	private static void bind(Class<? extends Service> serviceClass, String action)
	{
		Application app = RuntimeEnvironment.getApplication();
		Service service = Robolectric.buildService(serviceClass).create().get();
		running.put(serviceClass, service);
		ComponentName name = new ComponentName(app, serviceClass);
		if (action == null)
		{
			// Any bind to this component, whatever its intent, gets this binder.
			shadowOf(app).setComponentNameAndServiceForBindService(name, service.onBind(new Intent(app, serviceClass)));
			return;
		}
		Intent intent = new Intent(app.getPackageName() + "." + action, null, app, serviceClass);
		shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent, name, service.onBind(intent));
	}

	/** Runs the started services and the posted work until nothing is left for a while. */
	static void settle()
	{
		int quiet = 0;
		// Stops after five quiet rounds in a row, about 50 ms of 10 ms sleeps with no new intent,
		// or after 400 rounds; that gives background threads time to post their results.
		for (int round = 0; round < 400 && quiet < 5; round++)
		{
			shadowOf(Looper.getMainLooper()).idle();
			Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
			if (intent != null)
			{
				run(intent);
				// A run may start further services, so the quiet count starts over.
				quiet = 0;
				continue;
			}
			quiet++;
			try
			{
				Thread.sleep(10);
			}
			catch (InterruptedException e)
			{
				Thread.currentThread().interrupt();
			}
		}
		// Picks up work posted during the last sleep.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Hands the intent to its service as the system does. */
	static void run(Intent intent)
	{
		ran.add(intent.getAction());
		try
		{
			Class<? extends Service> serviceClass =
				Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class);
			// An IntentService gets a new instance per intent, has onHandleIntent run on this
			// thread, and is then destroyed, as after an empty queue.
			if (IntentService.class.isAssignableFrom(serviceClass))
			{
				Service service = Robolectric.buildService(serviceClass, intent).create().get();
				// getDeclaredMethod needs onHandleIntent declared on the class itself, and since
				// it is protected it must be made accessible.
				Method handle = serviceClass.getDeclaredMethod("onHandleIntent", Intent.class);
				handle.setAccessible(true);
				handle.invoke(service, intent);
				service.onDestroy();
				return;
			}
			// Other services reuse the running instance, which is created here on first start and
			// kept for later intents.
			Service service = running.get(serviceClass);
			if (service == null)
			{
				service = Robolectric.buildService(serviceClass, intent).create().get();
				running.put(serviceClass, service);
			}
			// Every call passes startId 1.
			service.onStartCommand(intent, 0, 1);
		}
		catch (ReflectiveOperationException e)
		{
			throw new AssertionError(e);
		}
	}
}
