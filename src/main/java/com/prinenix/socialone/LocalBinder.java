/*
 * Wraps a service object in a Binder so that a client binding in the same process gets that object
 * back through getService.
 */
package com.prinenix.socialone;

import android.os.Binder;

/**
 * LocalBinder
 * 
 * Hands a service running in this process to the clients that bind it.
 */
public class LocalBinder<T> extends Binder {
	
	private final T service;
	
	public LocalBinder(final T service) {
		this.service = service;
	}
	
	/*
	 * Returns the bound service.
	 */
	public T getService() {
		return service;
	}
}
