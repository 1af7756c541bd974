package com.garvozo.eam.upgrader.gatewaycontrol;

import com.garvozo.eam.upgrader.AssistantUtils;

import java.io.File;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Subclasses supply only the command lines. This class runs them through
 * AssistantUtils.runExternalProcess.
 */
public abstract class GatewayControl {
    protected final static Logger logger = LoggerFactory.getLogger("GatewayControl");

    /**
     * Script paths in the command lines are built from this folder, not from the baseDir given to
     * each control method.
     */
    protected File baseFolder;

    public GatewayControl(File baseFolder) {
        this.baseFolder = baseFolder;
    }

    /**
     * Get a List of the arguments for the external process that stops the Gateway
     * running in the base folder.
     */
    protected abstract List<String> getStopParams();

    /**
     * Get a List of the arguments for the external process that starts the Gateway
     * from the base folder.
     */
    protected abstract List<String> getStartParams();

    /**
     * Get a List of the arguments for the external process that unpacks the runtime JRE.
     */
    protected abstract List<String> unzipJreParams();

    /**
     * Get a String that is a relative path to the runtime JRE executable.
     */
    public abstract String getRuntimeJre();

    /**
     * Take the path to a runtime directory and stop it.
     */
    public void stopGateway(File baseDir) throws ProcessException {
        List<String> params = getStopParams();
        // baseDir is only passed through; the script it runs is still the one under baseFolder.
        AssistantUtils.runExternalProcess(params, baseDir, AssistantUtils.ExternalProcessType.StopGateway);
    }

    /**
     * Take the path to a runtime directory and start it.
     */
    public void startGateway(File baseDir) throws ProcessException {
        List<String> params = getStartParams();
        AssistantUtils.runExternalProcess(params, baseDir, AssistantUtils.ExternalProcessType.StartGateway);
    }

    /**
     * Take the path to a runtime directory with a zipped jre and unzip it.
     */
    public void unzipRuntimeJre(File baseDir) throws ProcessException {
        List<String> params = unzipJreParams();
        // Runs as a RunScript process even where the command is the platform's start script.
        AssistantUtils.runExternalProcess(params, baseDir, AssistantUtils.ExternalProcessType.RunScript);
    }
}
