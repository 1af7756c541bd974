// Stand-in for the platform's view of a secured entity's config from its implementation: written from the module's calls; not the platform's code.
package com.garvozo.ignition.gateway.gan.security;

import com.garvozo.ignition.gateway.IgnitionGateway;
import com.garvozo.ignition.gateway.gan.GatewayAreaNetworkManagerImpl;

/** C is the config type made by the @SecuredEntity's config factory. */
public interface SecuredEntityImplementation<C, V> {
    @SuppressWarnings("unchecked")
    default C getClassSecurityConfig() {
        SecuredEntity entity = getClass().getAnnotation(SecuredEntity.class);
        SecuredEntityPolicy policy = ((GatewayAreaNetworkManagerImpl) IgnitionGateway.get().getGatewayNetworkManager())
            .getSecurityManager().getPolicy(entity.id());
        try {
            SecuredEntity.ConfigFactory<?> factory = entity.configFactory().getDeclaredConstructor().newInstance();
            return (C) factory.create(policy.getValues());
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("Could not create the security config of " + entity.id(), e);
        }
    }
}
