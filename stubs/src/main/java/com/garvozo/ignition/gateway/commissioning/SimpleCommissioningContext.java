// Stand-in for the platform's check whether an installation needs commissioning: written from the module's calls; not the platform's code.
package com.garvozo.ignition.gateway.commissioning;

import java.io.File;

/** An installation needs commissioning while its data folder holds a pending commissioning.json. */
public class SimpleCommissioningContext {
    private final File installDir;

    public SimpleCommissioningContext(File installDir) {
        this.installDir = installDir;
    }

    public boolean needsCommissioning() {
        return new File(installDir, "data" + File.separator + "commissioning.json").isFile();
    }
}
