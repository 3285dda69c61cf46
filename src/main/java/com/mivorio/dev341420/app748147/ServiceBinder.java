package com.mivorio.dev341420.app748147;

import android.app.Service;
import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * Handed out by onBind of the app's local services. Clients read the service through serviceRef;
 * the reference is weak so a leaked binder does not keep a destroyed service alive.
 */
public class ServiceBinder<T extends Service> extends Binder {
    public final WeakReference<T> serviceRef;

    ServiceBinder(T service) {
        serviceRef = new WeakReference<>(service);
    }
}
