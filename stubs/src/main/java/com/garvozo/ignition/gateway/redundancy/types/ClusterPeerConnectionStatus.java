// Stand-in for the platform's connection status to the redundant peer: written from the module's calls; not the platform's code.
package com.garvozo.ignition.gateway.redundancy.types;

/** Only named by the listener; an independent gateway has no peer to report on. */
public class ClusterPeerConnectionStatus {
}
