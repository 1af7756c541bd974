/*
 * Reuses the Linux script commands and only points the runtime JRE path at the 32-bit hard-float
 * ARM bundle.
 */
package com.garvozo.eam.upgrader.gatewaycontrol;

import java.io.File;

public class ArmHfControl extends LinuxControl {

    public ArmHfControl(File baseFolder) {
        super(baseFolder);
    }

    @Override
    public String getRuntimeJre() {
        return "runtime/jre-arm32hf/bin/java";
    }
}
