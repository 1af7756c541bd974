// Stand-in for the platform's status of the redundant peer: written from the module's calls; not the platform's code.
package com.garvozo.ignition.gateway.redundancy.types;

public class PeerStatus {
    private final boolean connected;
    private final ProjectState projectState;

    public PeerStatus(boolean connected, ProjectState projectState) {
        this.connected = connected;
        this.projectState = projectState;
    }

    public boolean isConnected() {
        return connected;
    }

    public ProjectState getProjectState() {
        return projectState;
    }
}
