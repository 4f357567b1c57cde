/*
 * Hands local clients a weak reference to the service; serviceRef.get() returns null once the
 * service has been collected.
 */
package com.elratec.twice;

import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * Binder handed to local clients; it holds its service weakly so a
 * client that outlives the service does not keep it alive.
 */
public class LocalBinder<T> extends Binder {

    public final WeakReference<T> serviceRef;

    public LocalBinder(T service) {
        serviceRef = new WeakReference<>(service);
    }
}
