// Stand-in for the platform's hex helper: written from the module's calls; not the platform's code.
package com.garvozo.ignition.common;

import java.util.HexFormat;

public final class HexUtils {
    private HexUtils() {
    }

    public static String convert(byte[] bytes) {
        return bytes == null ? "" : HexFormat.of().formatHex(bytes);
    }
}
