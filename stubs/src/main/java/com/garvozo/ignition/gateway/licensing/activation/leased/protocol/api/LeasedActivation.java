// Stand-in for the platform's channel to the leased-licence server: written from the module's calls; not the platform's code.
package com.garvozo.ignition.gateway.licensing.activation.leased.protocol.api;

import java.io.IOException;

import com.garvozo.ignition.gateway.licensing.LeasedActivationStrategy;

public interface LeasedActivation {
    byte[] createNonce(byte[] request) throws LeasedActivationException;

    byte[] activate(byte[] request) throws LeasedActivationException;

    byte[] terminateSession(byte[] request) throws LeasedActivationException;

    String testLicenseServerConnectivity() throws IOException;

    /** Told the outcome of each activation attempt. */
    default void onAfterActivation(LeasedActivationStrategy.LicenseLeaseState newState) {
    }
}
