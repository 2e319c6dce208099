package com.JalsaVo.Fullalbum;

import android.os.Binder;

import java.lang.ref.WeakReference;

/** The binder a local service returns from onBind: it hands the bound client the service itself. */
public class ServiceBinder<T> extends Binder {

	public final WeakReference<T> serviceRef;

	public ServiceBinder(T service) {
		serviceRef = new WeakReference<T>(service);
	}
}
