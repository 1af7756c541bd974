// Stand-in for the Perspective module's gateway context: written from the module's calls; not the platform's code.
package com.garvozo.perspective.gateway.api;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import com.garvozo.ignition.gateway.model.GatewayContext;
import com.garvozo.perspective.gateway.session.PerspectiveSessionMonitor;

/** One per gateway context. */
public class PerspectiveContext {
    private static final Map<GatewayContext, PerspectiveContext> CONTEXTS = new ConcurrentHashMap<>();

    private final PerspectiveSessionMonitor sessionMonitor = new PerspectiveSessionMonitor();

    public static PerspectiveContext get(GatewayContext context) {
        return CONTEXTS.computeIfAbsent(context, c -> new PerspectiveContext());
    }

    public PerspectiveSessionMonitor getSessionMonitor() {
        return sessionMonitor;
    }
}
