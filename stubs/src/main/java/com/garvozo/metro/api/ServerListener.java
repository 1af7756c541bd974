// Stand-in for the platform's listener on one remote server's connection: written from the module's calls; not the platform's code.
package com.garvozo.metro.api;

@FunctionalInterface
public interface ServerListener {
    void serverStateChanged(ServerId server, ServerState state);
}
