// Stand-in for the platform's tag security context: written from the module's calls; not the platform's code.
package com.garvozo.ignition.common.tags.model;

public final class SecurityContext {
    private static final SecurityContext SYSTEM = new SecurityContext("system");

    private final String name;

    private SecurityContext(String name) {
        this.name = name;
    }

    public static SecurityContext systemContext() {
        return SYSTEM;
    }

    public String getName() {
        return name;
    }
}
