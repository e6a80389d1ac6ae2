package com.talnerix.lagu.didikempot.lengkap;

import android.os.Binder;

/**
 * The Binder a local service returns from onBind, giving its clients the service itself.
 */
public class ServiceBinder<T> extends Binder {
    private final T service;

    public ServiceBinder(T service) {
        this.service = service;
    }

    public T getService() {
        return service;
    }
}
