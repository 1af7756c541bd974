// Stand-in for the platform's tag path helpers: written from the module's calls; not the platform's code.
package com.garvozo.ignition.common;

public final class TagPathUtils {
    private TagPathUtils() {
    }

    /** Replaces the characters a tag name may not hold (path separators, brackets, quotes, dots, ...) with '_'. */
    public static String sanitizeName(String name) {
        return name == null ? null : name.replaceAll("[/\\\\\\[\\]{}.:'\"`*?<>|]", "_");
    }
}
