// Stand-in for the platform's listener on a remote service's state: written from the module's calls; not the platform's code.
package com.garvozo.metro.api.services;

public interface ServiceStateListener {
    void serviceStateChanged(ServiceState state);
}
