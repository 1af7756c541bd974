/*
 * Picks the GatewayControl subclass for a given architecture and gives it the base folder that its
 * script paths are built from.
 */
package com.garvozo.eam.upgrader.gatewaycontrol;

import com.garvozo.eam.upgrader.ArchType;

import java.io.File;

public class GatewayControlFactory {

    /**
     * A factory method for producing an object appropriate to the architecture.
     */
    public static GatewayControl getControlObject(ArchType theArch, File baseFolder) {
        GatewayControl script = null;

        // Branches are tested in order and the first match wins, so an architecture that satisfied
        // isLinuxArch would get plain LinuxControl before the ARM checks run.
        if (theArch == ArchType.Windows32 || theArch == ArchType.Windows64) {
            script = new WindowsControl(baseFolder);
        } else if (theArch.isLinuxArch()) {
            script = new LinuxControl(baseFolder);
        } else if (theArch.isArm32HF()) {
            script = new ArmHfControl(baseFolder);
        } else if (theArch.isAarch64()) {
            script = new Aarch64Control(baseFolder);
        } else if (theArch == ArchType.OSX) {
            script = new MacOsxControl(baseFolder);
        }

        // Stays null when no branch matches, so callers receive null for any other architecture.
        return script;
    }
}
