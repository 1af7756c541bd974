/*
 * Builds a LicensingSecurityConfigValues from a stored security property set. Any property whose
 * name starts with the leased-license-allowed property's name is stored under that exact base
 * name, so when several match, the last one in iteration order wins.
 */
package com.garvozo.eam.gateway.services.licensing;

import com.garvozo.eam.gateway.services.LicensingService;
import com.garvozo.ignition.common.config.PropertySet;
import com.garvozo.ignition.common.config.PropertyValue;
import com.garvozo.ignition.gateway.gan.security.SecuredEntity;

public class LicensingSecurityConfigFactory implements SecuredEntity.ConfigFactory<LicensingSecurityConfigValues> {

    @Override
    public LicensingSecurityConfigValues create(PropertySet properties) {

        LicensingSecurityConfigValues config = new LicensingSecurityConfigValues();
        String allowLeased = LicensingService.PROP_AGENT_LEASED_LICENSE_ALLOWED.getName();
        for (PropertyValue pv : properties) {
            // The prefix match lets a name that extends the base name, such as the base name plus
            // a suffix, feed the same base-name key that checkAgentLeasedAllowed reads.
            if (pv.getProperty().getName().startsWith(allowLeased)) {
                config.setAccessValue(allowLeased, pv.getValue());
            }
        }
        return config;
    }
}
