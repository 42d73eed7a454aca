package com.dalnolia.lagusholawatmerdupenyejukhatioffline;

import android.os.Binder;

/**
 * The binder that a service returns to clients in this process, through which they reach it.
 */
public class AudioCacheBinder<T> extends Binder {
    private final T service;

    AudioCacheBinder(T service) {
        this.service = service;
    }

    T getService() {
        return service;
    }
}
