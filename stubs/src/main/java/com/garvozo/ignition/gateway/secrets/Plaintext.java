// Stand-in for the platform's clearable plaintext buffer: written from the module's calls; not the platform's code.
package com.garvozo.ignition.gateway.secrets;

import java.nio.charset.Charset;
import java.util.Arrays;

public final class Plaintext {
    private final byte[] bytes;

    public Plaintext(byte[] bytes) {
        this.bytes = bytes;
    }

    public static Plaintext fromString(String s, Charset charset) {
        return new Plaintext(s.getBytes(charset));
    }

    public byte[] getBytes() {
        return bytes;
    }

    public String getAsString(Charset charset) {
        return new String(bytes, charset);
    }

    public void clear() {
        Arrays.fill(bytes, (byte) 0);
    }
}
