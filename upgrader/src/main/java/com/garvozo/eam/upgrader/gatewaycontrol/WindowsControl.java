/*
 * Builds the Windows argument lists. Stopping and starting each use their own batch file with no
 * argument, while JRE unpacking reuses the start batch file with an unzipRuntime argument.
 */
package com.garvozo.eam.upgrader.gatewaycontrol;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class WindowsControl extends GatewayControl {

    public WindowsControl(File baseFolder) {
        super(baseFolder);
    }

    @Override
    public List<String> getStopParams() {
        ArrayList<String> params = new ArrayList<String>(1);
        params.add(baseFolder.getAbsolutePath() + File.separator + "stop-ignition.bat");
        return params;
    }

    @Override
    public List<String> getStartParams() {
        ArrayList<String> params = new ArrayList<String>(1);
        params.add(baseFolder.getAbsolutePath() + File.separator + "start-ignition.bat");
        return params;
    }

    @Override
    protected List<String> unzipJreParams() {
        ArrayList<String> params = new ArrayList<String>(2);
        params.add(baseFolder.getAbsolutePath() + File.separator + "start-ignition.bat");
        params.add("unzipRuntime");
        return params;
    }

    @Override
    public String getRuntimeJre() {
        // Unlike the other platforms, the executable here carries the .exe suffix, but the
        // relative path still uses forward slashes.
        return "runtime/jre-win/bin/java.exe";
    }
}
