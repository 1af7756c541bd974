// Stand-in for the platform's listener on licence state changes: written from the module's calls; not the platform's code.
package com.garvozo.ignition.gateway.licensing;

public interface LicenseStateUpdateListener {
    void licenseStateUpdated(LicenseStateUpdateEvent event);
}
