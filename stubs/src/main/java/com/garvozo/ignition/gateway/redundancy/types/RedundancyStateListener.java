// Stand-in for the platform's listener on redundancy changes: written from the module's calls; not the platform's code.
package com.garvozo.ignition.gateway.redundancy.types;

public interface RedundancyStateListener {
    void redundancyStateChanged(RedundancyState newState);

    default void redundancyConnStatusChanged(ClusterPeerConnectionStatus status) {
    }
}
