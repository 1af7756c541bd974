// Stand-in for the platform's handle on a service of a remote gateway: written from the module's calls; not the platform's code.
package com.garvozo.metro.api.services;

import com.garvozo.metro.api.ex.ServiceUnavailableException;

/** get() returns a proxy whose calls run on the remote gateway. */
public interface Service<T> {
    T get();

    default T getChecked() throws ServiceUnavailableException {
        if (getState() != ServiceState.Available) {
            throw new ServiceUnavailableException("Service is " + getState());
        }
        return get();
    }

    ServiceState getState();

    /** The version the remote gateway declares for the service, or 0. */
    int getRemoteVersion();

    void addStateChangeListener(ServiceStateListener listener);

    void removeStateChangeListener(ServiceStateListener listener);
}
