// Stand-in for the platform's edition, read from the system property platform.edition: written from the module's calls; not the platform's code.
package com.garvozo.ignition.common.model;

public enum PlatformEdition {
    STANDARD, EDGE;

    public static PlatformEdition get() {
        return from(System.getProperty("platform.edition", "standard"));
    }

    public static boolean isEdge() {
        return get() == EDGE;
    }

    /** By name, ignoring case; anything unknown is STANDARD. */
    public static PlatformEdition from(String name) {
        for (PlatformEdition e : values()) {
            if (e.name().equalsIgnoreCase(name == null ? "" : name.trim())) {
                return e;
            }
        }
        return STANDARD;
    }
}
