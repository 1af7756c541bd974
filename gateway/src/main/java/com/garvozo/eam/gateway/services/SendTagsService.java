/*
 * Declares the remote service through which a controller sends tag configuration to an agent for
 * import into a named tag provider, returning a status string.
 */
package com.garvozo.eam.gateway.services;

import com.garvozo.ignition.gateway.gan.security.TrialPeriodProtected;
import com.garvozo.metro.api.services.ServiceDescription;

@TrialPeriodProtected(moduleId = "com.garvozo.eam")
@ServiceDescription(
        name = "EAM Send Tags Service",
        description = "Provides services for processing tag exports sent from the EAM controller")
public interface SendTagsService {
    public static final String SUCCESS_MSG = "SUCCESS";
    /**
     * Unlike ModuleService, FAIL_MSG here carries its own colon with no space. PROVIDER_NOT_FOUND
     * is a format template whose %s takes the provider name.
     */
    public static final String FAIL_MSG = "FAIL:";
    public static final String PROVIDER_NOT_FOUND = "FAIL:Tag provider '%s' not found on this gateway";
    public static final String WRONG_PLATFORM_VERSION = "FAIL:This platform version does not support EAM Send Tags functionality";

    /**
     * Deprecated, and unlike the two JSON import methods it has no ServiceDescription.
     */
    @Deprecated
    String importTags(String providerName, byte[] tagData);

    @ServiceDescription(
            description = "Sends tag configuration to an agent"
    )
    String importJson(String providerName, byte[] tagData);

    /**
     * collisionPolicy is a free-form string, and the interface does not restrict its values.
     */
    @ServiceDescription(
            description = "Sends tag configuration to an agent, resolving collisions by the given policy"
    )
    String importJsonWithCollisionPolicy(String providerName, byte[] tagData, String collisionPolicy);
}
