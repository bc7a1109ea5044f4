/*
 * Wraps a service in a binder. A client calls serviceReference.get(), which gives null once the
 * service has been collected.
 */
package com.mivorio.dev445584.app458852;

import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * Hands a bound client the service; weak, so the binder does not keep a stopped service alive.
 */
public class ServiceBinder<T> extends Binder {

	final WeakReference<T> serviceReference;

	ServiceBinder(T service) {
		serviceReference = new WeakReference<T>(service);
	}
}
