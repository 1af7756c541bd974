// Stand-in for the platform's push conflict: written from the module's calls; not the platform's code.
package com.garvozo.ignition.common.resourcecollection;

public class PushConflictException extends PushException {
    public PushConflictException(String message) {
        super(message);
    }
}
