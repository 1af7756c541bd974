// Stand-in for the platform's refusal of a confirmed task: written from the module's calls; not the platform's code.
package com.garvozo.ignition.gateway.web.components;

public class ConfirmedTaskVetoException extends Exception {
    public ConfirmedTaskVetoException(String message) {
        super(message);
    }
}
