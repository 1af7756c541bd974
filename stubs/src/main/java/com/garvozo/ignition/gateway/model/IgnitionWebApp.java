// Stand-in for the platform's Wicket web application of the gateway: written from the module's calls; not the platform's code.
package com.garvozo.ignition.gateway.model;

import org.apache.wicket.protocol.http.WebApplication;

public abstract class IgnitionWebApp extends WebApplication {
    private final GatewayContext context;

    protected IgnitionWebApp(GatewayContext context) {
        this.context = context;
    }

    public GatewayContext getContext() {
        return context;
    }
}
