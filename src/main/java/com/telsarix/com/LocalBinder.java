package com.telsarix.com;

import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * Binder handed to clients of a local (same process) service. It holds the service only
 * weakly, so a client that keeps the binder does not keep a destroyed service alive.
 *
 * @param <T> The service's type.
 */
public class LocalBinder<T> extends Binder {

	/**
	 * The bound service; get() yields null once the service is gone.
	 */
	public final WeakReference<T> serviceRef;

	/**
	 * Wraps a service for its clients.
	 *
	 * @param service The service that is bound.
	 */
	public LocalBinder(final T service) {
		serviceRef = new WeakReference<>(service);
	}
}
