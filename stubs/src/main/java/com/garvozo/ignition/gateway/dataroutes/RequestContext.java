// Stand-in for the platform's data route request context: written from the module's calls; not the platform's code.
package com.garvozo.ignition.gateway.dataroutes;

import java.util.Map;

import com.garvozo.ignition.gateway.model.GatewayContext;
import jakarta.servlet.http.HttpServletRequest;

public class RequestContext {
    private final GatewayContext context;
    private final HttpServletRequest request;
    private final Map<String, String> pathParams;

    public RequestContext(GatewayContext context, HttpServletRequest request, Map<String, String> pathParams) {
        this.context = context;
        this.request = request;
        this.pathParams = pathParams;
    }

    public GatewayContext getGatewayContext() {
        return context;
    }

    public HttpServletRequest getRequest() {
        return request;
    }

    /** A path parameter (":name" in the route path) or else a query parameter. */
    public String getParameter(String name) {
        String value = pathParams.get(name);
        return value != null ? value : request.getParameter(name);
    }
}
