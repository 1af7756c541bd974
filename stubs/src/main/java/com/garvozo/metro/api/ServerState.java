// Stand-in for the platform's gateway-network connection state: written from the module's calls; not the platform's code.
package com.garvozo.metro.api;

public enum ServerState {
    Unknown, Connected, Disconnected;

    public boolean connected() {
        return this == Connected;
    }
}
