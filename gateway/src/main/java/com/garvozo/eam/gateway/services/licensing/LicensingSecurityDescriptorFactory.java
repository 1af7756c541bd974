/*
 * Lists the configurable security properties for the licensing secured entity. The list holds only
 * the leased-license-allowed property, whose name LicensingSecurityConfigFactory matches when it
 * reads stored values back.
 */
package com.garvozo.eam.gateway.services.licensing;

import com.garvozo.eam.gateway.services.LicensingService;
import com.garvozo.ignition.common.config.DescriptiveProperty;
import com.garvozo.ignition.gateway.gan.security.SecuredEntity;
import com.garvozo.ignition.gateway.model.GatewayContext;

import java.util.ArrayList;
import java.util.List;

public class LicensingSecurityDescriptorFactory implements SecuredEntity.ConfigPropDescriptionFactory {

    @Override
    public List<DescriptiveProperty<?>> getProperties(GatewayContext context) {

        List<DescriptiveProperty<?>> ret = new ArrayList<>();

        ret.add( LicensingService.PROP_AGENT_LEASED_LICENSE_ALLOWED );

        return ret;
    }
}
