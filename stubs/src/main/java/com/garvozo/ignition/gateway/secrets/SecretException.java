// Stand-in for the platform's secret failure: written from the module's calls; not the platform's code.
package com.garvozo.ignition.gateway.secrets;

public class SecretException extends Exception {
    public SecretException(String message, Throwable cause) {
        super(message, cause);
    }
}
