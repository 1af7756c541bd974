// Stand-in for the platform's server/state pair of the gateway network: written from the module's calls; not the platform's code.
package com.garvozo.metro.api;

public class ServerStatus {
    private final ServerId serverId;
    private final ServerState state;

    public ServerStatus(ServerId serverId, ServerState state) {
        this.serverId = serverId;
        this.state = state;
    }

    public ServerId getServerId() {
        return serverId;
    }

    public ServerState getState() {
        return state;
    }
}
