// Stand-in for the platform's details of an activated licence: written from the module's calls; not the platform's code.
package com.garvozo.ignition.common.licensing;

import java.util.List;
import java.util.Map;

public class LicenseDetails {
    private final Map<String, String> details;

    public LicenseDetails(Map<String, String> details) {
        this.details = details;
    }

    public String getLicenseDetail(String name) {
        return details.get(name);
    }

    /** The "version" detail; 0 when there is none. */
    public int getVersion() {
        String version = details.get("version");
        return version == null ? 0 : Integer.parseInt(version);
    }

    /** The other details, as restrictions. */
    public List<LicenseRestriction> getLicenseDetails() {
        return details.entrySet().stream().filter(e -> !"version".equals(e.getKey()))
                .map(e -> new LicenseRestriction(e.getKey(), e.getValue())).toList();
    }
}
