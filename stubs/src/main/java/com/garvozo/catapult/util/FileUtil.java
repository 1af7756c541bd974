// Stand-in for the platform's file name helper: written from the module's calls; not the platform's code.
package com.garvozo.catapult.util;

public final class FileUtil {
    private FileUtil() {
    }

    /** Removes the characters file systems do not allow in a file name (path separators, control characters, ...). */
    public static String stripIllegalCharacters(String name) {
        return name == null ? null : name.replaceAll("[\\\\/:*?\"<>|\\p{Cntrl}]", "");
    }
}
