/*
 * Keeps one process-wide counter for PendingIntent request codes.
 */
package com.telsaria.aslaynyimbo.aslaynatiririka.aslay.nyimbo.mp3.fwsytfqwy;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Hands out a new PendingIntent request code on each call, so no two PendingIntents match.
 */
public class RequestCodes
{
	private static final AtomicInteger last = new AtomicInteger();
	
	public static int next()
	{
		// The counter is atomic, so concurrent callers each get a different value; the first call
		// gives 1.
		return last.incrementAndGet();
	}
}
