package com.garvozo.eam.upgrader;

import java.nio.file.Path;

public final class SecurePathUtils {

    private SecurePathUtils() {}

    /**
     * Resolves an entry name (such as a zip entry) against baseDir.
     *
     * @throws IllegalArgumentException if the name is absolute or resolves outside baseDir
     */
    public static Path resolvePath(Path baseDir, String entryName) {
        Path base = baseDir.toAbsolutePath().normalize();
        Path entry = Path.of(entryName);
        Path resolved = base.resolve(entry).normalize();
        if (entry.isAbsolute() || !resolved.startsWith(base)) {
            throw new IllegalArgumentException(String.format("Entry '%s' is outside of '%s'", entryName, base));
        }
        return resolved;
    }
}
