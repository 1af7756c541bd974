// Stand-in for the platform's holder of the security context of the call running on this thread: written from the module's calls; not the platform's code.
package com.garvozo.metro.api.security;

public class SecurityContextThreadLocal extends ThreadLocal<SecurityContext> {
    private static final SecurityContextThreadLocal INSTANCE = new SecurityContextThreadLocal();

    public static SecurityContextThreadLocal instance() {
        return INSTANCE;
    }
}
