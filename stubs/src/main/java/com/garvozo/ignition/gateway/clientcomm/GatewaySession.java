// Stand-in for the platform's session of a client or designer on the gateway: written from the module's calls; not the platform's code.
package com.garvozo.ignition.gateway.clientcomm;

/** scope is a flag: 2 designer, 4 client. */
public record GatewaySession(String id, int scope, String user, String address) {
    public static final int SCOPE_DESIGNER = 2;
    public static final int SCOPE_CLIENT = 4;
}
