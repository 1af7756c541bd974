// Stand-in for the platform's implementation of a handle on one remote server: written from the module's calls; not the platform's code.
package com.garvozo.metro.impl;

import java.util.concurrent.CompletableFuture;

import com.garvozo.metro.api.ServerInterface;

public abstract class Server implements ServerInterface {
    /** The future is completed once the server is connected. */
    public abstract void addConnectedFuture(CompletableFuture<Void> future);

    public abstract void removeConnectedFuture(CompletableFuture<Void> future);
}
