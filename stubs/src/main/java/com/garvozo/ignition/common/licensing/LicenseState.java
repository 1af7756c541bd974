// Stand-in for the platform's licence state of a module: written from the module's calls; not the platform's code.
package com.garvozo.ignition.common.licensing;

public class LicenseState {
    private final LicenseMode licenseMode;
    private final boolean trialExpired;

    public LicenseState(LicenseMode licenseMode, boolean trialExpired) {
        this.licenseMode = licenseMode;
        this.trialExpired = trialExpired;
    }

    public LicenseMode getLicenseMode() {
        return licenseMode;
    }

    public boolean isTrialExpired() {
        return trialExpired;
    }

    @Override
    public String toString() {
        return licenseMode + (trialExpired ? " (expired)" : "");
    }
}
