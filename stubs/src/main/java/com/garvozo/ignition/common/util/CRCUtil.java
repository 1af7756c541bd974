// Stand-in for the platform's CRC helper: written from the module's calls; not the platform's code.
package com.garvozo.ignition.common.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.zip.CRC32;

public final class CRCUtil {
    private CRCUtil() {
    }

    /** The CRC-32 of the file's bytes. */
    public static long calcCRC(File file) throws IOException {
        CRC32 crc = new CRC32();
        byte[] buf = new byte[65536];
        try (InputStream in = new FileInputStream(file)) {
            for (int n = in.read(buf); n > 0; n = in.read(buf)) {
                crc.update(buf, 0, n);
            }
        }
        return crc.getValue();
    }
}
