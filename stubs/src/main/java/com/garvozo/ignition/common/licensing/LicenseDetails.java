// Stand-in for the platform's details of an activated licence: written from the module's calls; not the platform's code.
package com.garvozo.ignition.common.licensing;

import java.util.Map;

public class LicenseDetails {
    private final Map<String, String> details;

    public LicenseDetails(Map<String, String> details) {
        this.details = details;
    }

    public String getLicenseDetail(String name) {
        return details.get(name);
    }
}
