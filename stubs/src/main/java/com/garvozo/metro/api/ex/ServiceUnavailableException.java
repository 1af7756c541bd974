// Stand-in for the platform's exception for a remote service that is not available: written from the module's calls; not the platform's code.
package com.garvozo.metro.api.ex;

public class ServiceUnavailableException extends ServiceException {
    public ServiceUnavailableException(String message) {
        super(message);
    }

    public ServiceUnavailableException(String message, Throwable cause) {
        super(message, cause);
    }
}
