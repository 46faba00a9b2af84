package com.dalnetor.lumba;

import android.os.Binder;

/**
 * Returned by a local service's onBind; a client in the same process gets the service from it.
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
