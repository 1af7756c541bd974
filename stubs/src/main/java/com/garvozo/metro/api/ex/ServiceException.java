// Stand-in for the platform's exception for a gateway-network service that cannot be used: written from the module's calls; not the platform's code.
package com.garvozo.metro.api.ex;

public class ServiceException extends RuntimeException {
    public ServiceException(String message) {
        super(message);
    }

    public ServiceException(String message, Throwable cause) {
        super(message, cause);
    }
}
