// Stand-in for the platform's RPC delegate markers: written from the module's calls; not the platform's code.
package com.garvozo.ignition.gateway.rpc;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

public final class RpcDelegate {
    private RpcDelegate() {
    }

    /** The method may be called from clients that hold the named permission. */
    @Retention(RetentionPolicy.RUNTIME)
    @Target(ElementType.METHOD)
    public @interface RunsOnClient {
        String clientPermissionId();
    }
}
