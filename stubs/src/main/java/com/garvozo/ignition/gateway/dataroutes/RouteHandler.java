// Stand-in for the platform's data route handler: written from the module's calls; not the platform's code.
package com.garvozo.ignition.gateway.dataroutes;

import jakarta.servlet.http.HttpServletResponse;

/** Returns the value to render, or null when it has written or refused the response itself. */
@FunctionalInterface
public interface RouteHandler {
    Object handle(RequestContext request, HttpServletResponse response) throws Exception;
}
