// Stand-in for the platform's leased-licence server reply to a session termination: written from the module's calls; not the platform's code.
package com.garvozo.ignition.gateway.licensing.activation.leased.protocol.messages;

public class SessionTerminationResponse {
    private final String message;

    public SessionTerminationResponse(String message) {
        this.message = message;
    }

    public String getMessage() {
        return message;
    }

    /** Success, or the error response. */
    public static class Wrapper {
        private final boolean success;
        private final SessionTerminationResponse errorResponse;

        public Wrapper(boolean success, SessionTerminationResponse errorResponse) {
            this.success = success;
            this.errorResponse = errorResponse;
        }

        public boolean isSuccess() {
            return success;
        }

        public SessionTerminationResponse getErrorResponse() {
            return errorResponse;
        }
    }
}
