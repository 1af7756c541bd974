// Stand-in for the platform's exception for a refused gateway-network request: written from the module's calls; not the platform's code.
package com.garvozo.metro.api.ex;

public class AccessDeniedException extends RuntimeException {
    public AccessDeniedException(String message) {
        super(message);
    }

    public AccessDeniedException(String message, Throwable cause) {
        super(message, cause);
    }
}
