/*
 * Returns the same instance it was built with; a client casts the IBinder it receives back to this
 * type to reach it.
 */
package com.Evvador.popsmoke;

import android.os.Binder;

/**
 * Bound clients in this process reach the service through this binder.
 */
public class ServiceBinder<T> extends Binder
{
	private final T service;
	
	public ServiceBinder(T service)
	{
		this.service = service;
	}
	
	public T getService()
	{
		return service;
	}
}
