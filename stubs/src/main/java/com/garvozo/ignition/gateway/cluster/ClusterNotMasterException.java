// Stand-in for the platform's refusal to edit on a gateway that is not the redundancy master: written from the module's calls; not the platform's code.
package com.garvozo.ignition.gateway.cluster;

public class ClusterNotMasterException extends Exception {
    public ClusterNotMasterException(String message) {
        super(message);
    }
}
