// Stand-in for the platform's system manager: the gateway's folders under its install folder: written from the module's calls; not the platform's code.
package com.garvozo.ignition.gateway.model;

import java.io.File;
import java.nio.file.Path;

public class SystemManager {
    private final File home;

    /** @param home the gateway's install folder, holding data/, lib/, user-lib/ and logs/ */
    public SystemManager(File home) {
        this.home = home;
    }

    public File getDataDir() {
        return dir(new File(home, "data"));
    }

    public File getLibDir() {
        return dir(new File(home, "lib"));
    }

    public File getUserLibDir() {
        return dir(new File(home, "user-lib"));
    }

    public File getLogsDir() {
        return dir(new File(home, "logs"));
    }

    public File getTempDir() {
        return dir(new File(getDataDir(), "temp"));
    }

    /** A module's own folder for files kept across restarts but not in backups. */
    public Path getModuleTransientDir(String moduleId) {
        return dir(new File(new File(getDataDir(), "var"), moduleId)).toPath();
    }

    private static File dir(File f) {
        f.mkdirs();
        return f;
    }
}
