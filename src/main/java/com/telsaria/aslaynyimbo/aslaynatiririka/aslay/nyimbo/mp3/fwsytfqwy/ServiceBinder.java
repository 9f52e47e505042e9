/*
 * Hands a bound client the service object through a weak reference.
 */
package com.telsaria.aslaynyimbo.aslaynatiririka.aslay.nyimbo.mp3.fwsytfqwy;

import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * Binder a local service returns from onBind: its clients get the service object itself.
 */
public class ServiceBinder<T> extends Binder
{
	public final WeakReference<T> serviceReference;
	
	public ServiceBinder(T service)
	{
		// Because the reference is weak, the binder does not keep the service alive, and get() can
		// return null once the service is collected.
		serviceReference = new WeakReference<>(service);
	}
}
