/*
 * Checked exception carrying only a message, with no cause.
 */
package com.garvozo.eam.upgrader.gatewaycontrol;

public class ProcessException extends Exception {
    public ProcessException(String message) {
        super(message);
    }
}
