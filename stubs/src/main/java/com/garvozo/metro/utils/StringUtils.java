// Stand-in for the platform's string helpers: written from the module's calls; not the platform's code.
package com.garvozo.metro.utils;

public final class StringUtils {
    private StringUtils() {
    }

    public static boolean isBlank(String value) {
        return value == null || value.isBlank();
    }
}
