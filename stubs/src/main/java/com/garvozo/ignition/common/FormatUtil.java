// Stand-in for the platform's formatting helper: written from the module's calls; not the platform's code.
package com.garvozo.ignition.common;

public final class FormatUtil {
    private FormatUtil() {
    }

    /** The time since the given epoch-millisecond start, e.g. "250 ms", "3.4 s", "2 min 5 s". */
    public static String formatDurationSince(long startMillis) {
        long ms = Math.max(0, System.currentTimeMillis() - startMillis);
        if (ms < 1000) {
            return ms + " ms";
        }
        if (ms < 60_000) {
            return String.format("%.1f s", ms / 1000.0);
        }
        return (ms / 60_000) + " min " + (ms % 60_000) / 1000 + " s";
    }
}
