// Stand-in for the platform's keeper of the security policies of secured entities: written from the module's calls; not the platform's code.
package com.garvozo.ignition.gateway.gan.security;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/** One policy per entity id; the stand-in applies the same policy to every remote gateway. */
public class GatewayNetworkSecurityManager {
    private final Map<String, SecuredEntityPolicy> policies = new ConcurrentHashMap<>();

    public SecuredEntityPolicy getPolicyFor(Object securityContext, SecuredEntity entity) {
        return getPolicy(entity.id());
    }

    public SecuredEntityPolicy getPolicy(String entityId) {
        return policies.computeIfAbsent(entityId, id -> new SecuredEntityPolicy());
    }
}
