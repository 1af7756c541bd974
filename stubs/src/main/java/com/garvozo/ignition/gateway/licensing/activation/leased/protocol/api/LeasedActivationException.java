// Stand-in for the platform's failure of a leased-licence exchange: written from the module's calls; not the platform's code.
package com.garvozo.ignition.gateway.licensing.activation.leased.protocol.api;

public class LeasedActivationException extends Exception {
    public LeasedActivationException(String message) {
        super(message);
    }

    public LeasedActivationException(String message, Exception cause) {
        super(message, cause);
    }
}
