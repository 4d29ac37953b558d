package com.brivinex.albakaraalkochi;

import android.os.Binder;

/**
 * Binder for in-process clients: it hands out the service object itself.
 */
public class LocalBinder<T> extends Binder {
    private final T service;

    public LocalBinder(T service) {
        this.service = service;
    }

    public T getService() {
        return service;
    }
}
