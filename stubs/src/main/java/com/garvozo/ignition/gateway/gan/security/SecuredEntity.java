// Stand-in for the platform's declaration of a gateway-network entity with a security policy: written from the module's calls; not the platform's code.
package com.garvozo.ignition.gateway.gan.security;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;
import java.util.List;

import com.garvozo.ignition.common.config.DescriptiveProperty;
import com.garvozo.ignition.common.config.PropertySet;
import com.garvozo.ignition.gateway.model.GatewayContext;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface SecuredEntity {
    String id();

    String nameKey();

    Class<? extends ConfigPropDescriptionFactory> configPropDescriptionFactory();

    Class<? extends ConfigFactory<?>> configFactory();

    /** Builds the entity's config object from its policy values. */
    interface ConfigFactory<T> {
        T create(PropertySet properties);
    }

    /** Lists the policy properties a user can set for the entity. */
    interface ConfigPropDescriptionFactory {
        List<DescriptiveProperty<?>> getProperties(GatewayContext context);
    }
}
