package com.JalreTec.mohadaratislamia2;

import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * Binder handed out by AudioService and AudioCacheService. Clients cast it and take the service
 * from serviceReference. The reference is weak, so get() may return null once the service is
 * gone, and callers check for that.
 */
public class AudioServiceBinder<T> extends Binder {
    public final WeakReference<T> serviceReference;

    public AudioServiceBinder(T service) {
        serviceReference = new WeakReference<>(service);
    }
}
