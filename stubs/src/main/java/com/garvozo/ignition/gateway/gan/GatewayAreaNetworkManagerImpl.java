// Stand-in for the platform's gateway network implementation, as named by the older code: not the platform's code.
package com.garvozo.ignition.gateway.gan;

import com.garvozo.ignition.gateway.gan.security.GatewayNetworkSecurityManager;

public abstract class GatewayAreaNetworkManagerImpl implements GatewayNetworkManager {
    private final GatewayNetworkSecurityManager securityManager = new GatewayNetworkSecurityManager();

    public GatewayNetworkSecurityManager getSecurityManager() {
        return securityManager;
    }
}
