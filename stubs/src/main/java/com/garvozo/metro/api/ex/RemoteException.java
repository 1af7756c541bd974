// Stand-in for the platform's exception for a call that failed on the other gateway: written from the module's calls; not the platform's code.
package com.garvozo.metro.api.ex;

public class RemoteException extends RuntimeException {
    public RemoteException(String message) {
        super(message);
    }

    public RemoteException(String message, Throwable cause) {
        super(message, cause);
    }
}
