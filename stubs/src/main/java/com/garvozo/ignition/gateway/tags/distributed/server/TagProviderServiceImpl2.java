// Stand-in for the platform's gateway network service of remote tag providers: written from the module's calls; not the platform's code.
package com.garvozo.ignition.gateway.tags.distributed.server;

import com.garvozo.ignition.common.config.PropertySet;
import com.garvozo.ignition.gateway.gan.security.SecuredEntity;
import com.garvozo.ignition.gateway.sqltags.distributed.server.TagProviderSecurityDescFactory;

/** Carries the secured-entity declaration under which remote tag provider access is granted. */
@SecuredEntity(id = "tag-providers", nameKey = "tags.security.name",
    configPropDescriptionFactory = TagProviderSecurityDescFactory.class,
    configFactory = TagProviderServiceImpl2.SecurityConfigFactory.class)
public class TagProviderServiceImpl2 {
    public static class SecurityConfigFactory implements SecuredEntity.ConfigFactory<PropertySet> {
        @Override
        public PropertySet create(PropertySet properties) {
            return properties;
        }
    }
}
