// Stand-in for the platform's path helper that keeps caller-given paths inside a base folder: written from the module's calls; not the platform's code.
package com.garvozo.ignition.common.util;

import java.nio.file.Path;

public final class SecurePathUtils {
    private SecurePathUtils() {
    }

    public static Path resolvePath(Path base, String relative) {
        return resolvePath(base, Path.of(relative));
    }

    /** @throws IllegalArgumentException if the path is absolute or leads outside base */
    public static Path resolvePath(Path base, Path relative) {
        Path root = base.toAbsolutePath().normalize();
        Path resolved = root.resolve(relative).normalize();
        if (relative.isAbsolute() || !resolved.startsWith(root)) {
            throw new IllegalArgumentException("Path '" + relative + "' leads outside " + root);
        }
        return resolved;
    }
}
