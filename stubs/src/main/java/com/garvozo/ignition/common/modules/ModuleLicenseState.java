// Stand-in for the platform's licence state of one installed module: written from the module's calls; not the platform's code.
package com.garvozo.ignition.common.modules;

public record ModuleLicenseState(LicenseMode licenseMode) {
    public enum LicenseMode {
        Trial, Activated, Free
    }

    public LicenseMode getLicenseMode() {
        return licenseMode;
    }
}
