/*
 * Reuses the Linux script commands and only points the runtime JRE path at the aarch64 bundle.
 */
package com.garvozo.eam.upgrader.gatewaycontrol;

import java.io.File;

public class Aarch64Control extends LinuxControl {

    public Aarch64Control(File baseFolder) {
        super(baseFolder);
    }

    @Override
    public String getRuntimeJre() {
        return "runtime/jre-aarch64/bin/java";
    }
}
