// Stand-in for the platform's Base64 helper, over java.util.Base64: written from the module's calls; not the platform's code.
package com.garvozo.ignition.common;

public final class Base64 {
    private Base64() {
    }

    public static String encodeBytes(byte[] bytes) {
        return java.util.Base64.getEncoder().encodeToString(bytes);
    }

    /** Line breaks and other whitespace in the text are ignored. */
    public static byte[] decode(String text) {
        return java.util.Base64.getMimeDecoder().decode(text);
    }
}
