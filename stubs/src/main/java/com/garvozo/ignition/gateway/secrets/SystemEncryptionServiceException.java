// Stand-in for the platform's encryption failure: written from the module's calls; not the platform's code.
package com.garvozo.ignition.gateway.secrets;

public class SystemEncryptionServiceException extends Exception {
    public SystemEncryptionServiceException(String message, Throwable cause) {
        super(message, cause);
    }
}
