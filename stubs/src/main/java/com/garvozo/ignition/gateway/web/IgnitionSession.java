// Stand-in for the platform's web session: written from the module's calls; not the platform's code.
package com.garvozo.ignition.gateway.web;

import org.apache.wicket.Session;
import org.apache.wicket.protocol.http.WebSession;
import org.apache.wicket.request.Request;

public class IgnitionSession extends WebSession {
    public IgnitionSession(Request request) {
        super(request);
    }

    public static IgnitionSession get() {
        return (IgnitionSession) Session.get();
    }
}
