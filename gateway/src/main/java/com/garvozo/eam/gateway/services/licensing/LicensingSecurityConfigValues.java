/*
 * Keeps security property values by name and enforces the leased-license rule: the check throws
 * SecurityException only when the stored value is false, and an absent value counts as allowed.
 */
package com.garvozo.eam.gateway.services.licensing;

import com.garvozo.eam.gateway.services.LicensingService;

import java.util.HashMap;
import java.util.Map;

public class LicensingSecurityConfigValues {

    private Map<String, Object> accessProps = new HashMap<>();

    public void setAccessValue(String propertyName, Object value) {
        accessProps.put(propertyName, value);
    }

    public void checkAgentLeasedAllowed() {

        boolean allowed = false;
        Object theValue = accessProps.get(LicensingService.PROP_AGENT_LEASED_LICENSE_ALLOWED.getName());
        if (theValue == null) {
            allowed = true;
        } else {
            // A present value must be a Boolean, because any other type fails this cast with
            // ClassCastException.
            allowed = (Boolean) theValue;
        }

        if ( !allowed ) throw new SecurityException("Leased license forwarding is disabled on controller");
    }
}
