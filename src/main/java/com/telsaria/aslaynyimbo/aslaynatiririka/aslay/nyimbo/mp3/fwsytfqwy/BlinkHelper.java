/*
 * Repeats a task on the main looper: tick runs the task and then posts itself again 500 ms later,
 * so the chain lives until stop() removes the pending post.
 */
package com.telsaria.aslaynyimbo.aslaynatiririka.aslay.nyimbo.mp3.fwsytfqwy;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs a task on the main thread every half second from start() until stop(); the screens use it
 * to blink the elapsed time of a paused track.
 */
public class BlinkHelper
{
	private static final long INTERVAL_MILLIS = 500;
	
	private final Handler handler = new Handler(Looper.getMainLooper());
	
	private final Runnable tick;
	
	public BlinkHelper(final Runnable task)
	{
		tick = new Runnable()
		{
			public void run()
			{
				task.run();
				handler.postDelayed(this, INTERVAL_MILLIS);
			}
		};
	}
	
	/** Starts blinking; a second start() restarts it rather than running two. */
	public void start()
	{
		// Dropping any pending tick first keeps only one chain alive.
		handler.removeCallbacks(tick);
		handler.post(tick);
	}
	
	public void stop()
	{
		handler.removeCallbacks(tick);
	}
}
