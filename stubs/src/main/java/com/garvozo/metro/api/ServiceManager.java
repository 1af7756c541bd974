// Stand-in for the platform's registry and caller of gateway-network services: written from the module's calls; not the platform's code.
package com.garvozo.metro.api;

import java.util.concurrent.Future;
import java.util.function.BiConsumer;

import com.garvozo.metro.api.services.Service;
import com.garvozo.metro.api.services.ServiceState;

public interface ServiceManager {
    <T> void registerService(Class<T> serviceInterface, T implementation);

    void unregisterService(Class<?> serviceInterface);

    <T> Service<T> getService(ServerId server, Class<T> serviceInterface);

    ServiceState getRemoteServiceState(ServerId server, Class<?> serviceInterface);

    /** Like getRemoteServiceState, but asks the remote gateway again. */
    ServiceState checkServiceAvailability(ServerId server, Class<?> serviceInterface);

    /** Calls the named method on the remote service; the callback gets the result or the failure. */
    Future<?> invokeAsync(ServerId server, Class<?> serviceInterface, String methodName, Object[] args,
                          BiConsumer<Object, Throwable> callback);
}
