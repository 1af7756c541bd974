// Stand-in for the platform's licence modes of a module: written from the module's calls; not the platform's code.
package com.garvozo.ignition.common.licensing;

public enum LicenseMode {
    Trial
}
