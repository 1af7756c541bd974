package com.garvozo.eam.upgrader;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashSet;
import java.util.Set;
import java.util.zip.ZipFile;

/**
 * The entry names of a zip or jar file; an entry's bytes are read when asked for.
 */
public class AssistantZipMap {
    private final File zipFile;
    private final Set<String> entryNames = new HashSet<>();

    public AssistantZipMap(File zipFile) throws IOException {
        this.zipFile = zipFile;
        try (ZipFile zip = new ZipFile(zipFile)) {
            zip.stream().forEach(entry -> entryNames.add(entry.getName()));
        }
    }

    /**
     * @return the entry, or null if the file has no entry of that name
     */
    public ZipMapFile get(String entryName) {
        return entryNames.contains(entryName) ? new ZipMapFile(entryName) : null;
    }

    public class ZipMapFile {
        private final String entryName;

        private ZipMapFile(String entryName) {
            this.entryName = entryName;
        }

        public byte[] getBytes() throws IOException {
            try (ZipFile zip = new ZipFile(zipFile); InputStream in = zip.getInputStream(zip.getEntry(entryName))) {
                return in.readAllBytes();
            }
        }
    }
}
