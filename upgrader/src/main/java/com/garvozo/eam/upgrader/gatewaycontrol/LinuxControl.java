/*
 * Builds the argument lists that run ignition.sh from the base folder with a stop, start or
 * checkRuntimes argument. GatewayControl runs these lists in whatever directory its callers pass.
 * The macOS and ARM subclasses inherit these commands and change only the JRE path.
 */
package com.garvozo.eam.upgrader.gatewaycontrol;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class LinuxControl extends GatewayControl {

    public LinuxControl(File baseFolder) {
        super(baseFolder);
    }

    @Override
    public List<String> getStopParams() {
        ArrayList<String> params = new ArrayList<String>(2);
        // The script path is absolute, so it does not depend on the working directory; for base
        // folder /opt/gw this yields /opt/gw/ignition.sh followed by stop.
        params.add(baseFolder.getAbsolutePath() + File.separator + "ignition.sh");
        params.add("stop");
        return params;
    }

    @Override
    public List<String> getStartParams() {
        ArrayList<String> params = new ArrayList<String>(2);
        params.add(baseFolder.getAbsolutePath() + File.separator + "ignition.sh");
        params.add("start");
        return params;
    }

    @Override
    protected List<String> unzipJreParams() {
        ArrayList<String> params = new ArrayList<String>(2);
        params.add(baseFolder.getAbsolutePath() + File.separator + "ignition.sh");
        params.add("checkRuntimes");
        return params;
    }

    @Override
    public String getRuntimeJre() {
        return "runtime/jre-nix/bin/java";
    }
}
