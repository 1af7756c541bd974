// Stand-in for the platform's licence state change of a module: written from the module's calls; not the platform's code.
package com.garvozo.ignition.gateway.licensing;

import com.garvozo.ignition.common.licensing.LicenseState;

public class LicenseStateUpdateEvent {
    private final String moduleId;
    private final LicenseState licenseState;

    public LicenseStateUpdateEvent(String moduleId, LicenseState licenseState) {
        this.moduleId = moduleId;
        this.licenseState = licenseState;
    }

    public String getModuleId() {
        return moduleId;
    }

    public LicenseState getLicenseState() {
        return licenseState;
    }
}
