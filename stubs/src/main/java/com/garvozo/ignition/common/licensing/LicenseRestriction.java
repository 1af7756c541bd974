// Stand-in for the platform's named restriction of a licensed module: written from the module's calls; not the platform's code.
package com.garvozo.ignition.common.licensing;

import java.io.Serializable;

public record LicenseRestriction(String restrictionName, String restrictionValue) implements Serializable {
    public String getRestrictionName() {
        return restrictionName;
    }

    public String getRestrictionValue() {
        return restrictionValue;
    }
}
