// Stand-in for the platform's push failure: written from the module's calls; not the platform's code.
package com.garvozo.ignition.common.resourcecollection;

public class PushException extends Exception {
    public PushException(String message) {
        super(message);
    }
}
