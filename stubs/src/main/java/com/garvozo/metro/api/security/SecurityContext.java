// Stand-in for the platform's identity of the remote gateway behind an incoming call: written from the module's calls; not the platform's code.
package com.garvozo.metro.api.security;

import com.garvozo.metro.api.ServerId;

public class SecurityContext {
    private final ServerId remoteServer;

    public SecurityContext(ServerId remoteServer) {
        this.remoteServer = remoteServer;
    }

    public ServerId getRemoteServer() {
        return remoteServer;
    }
}
