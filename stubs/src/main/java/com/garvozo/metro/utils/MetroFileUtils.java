// Stand-in for the platform's file helpers: written from the module's calls; not the platform's code.
package com.garvozo.metro.utils;

import java.io.File;
import java.util.Arrays;
import java.util.Comparator;

public final class MetroFileUtils {
    private MetroFileUtils() {
    }

    /** Sorts chunk files named "name.1", "name.2", ... by their numeric suffix. */
    public static void sortFileChunks(File[] chunks) {
        Arrays.sort(chunks, Comparator.comparingLong(f -> {
            String name = f.getName();
            String suffix = name.substring(name.lastIndexOf('.') + 1);
            return suffix.matches("\\d+") ? Long.parseLong(suffix) : Long.MAX_VALUE;
        }));
    }
}
