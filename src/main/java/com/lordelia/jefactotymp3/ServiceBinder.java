package com.lordelia.jefactotymp3;

import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * The binder a bound service hands out. It holds the service weakly, so a client that keeps the
 * binder does not keep a destroyed service alive.
 */
public class ServiceBinder<T> extends Binder {

    final WeakReference<T> serviceRef;

    public ServiceBinder(T service) {
        this.serviceRef = new WeakReference<>(service);
    }
}
