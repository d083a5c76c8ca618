package com.fenrorio.niemphatadida;

import android.os.Binder;

/**
 * The Binder that a service returns from onBind: a client in this process gets the service itself.
 */
public class ServiceBinder<T> extends Binder {

    /**
     * Held as given, so every client gets this same instance.
     */
    private final T service;

    public ServiceBinder(T service) {
        this.service = service;
    }

    /**
     * Returns the very object passed to the constructor, so callers share its state.
     */
    public T getService() {
        return service;
    }
}
