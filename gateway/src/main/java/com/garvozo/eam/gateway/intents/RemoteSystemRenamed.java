/*
 * Handles a notice that a remote gateway changed its system name. Only agent installs act on it.
 * The payload is comma-separated key=value pairs, and both oldSystemName and newSystemName must be
 * present. When the old name matches the controller id in this agent's settings, the settings are
 * updated to the new name and saved; any other old name is logged as a warning and ignored.
 */
package com.garvozo.eam.gateway.intents;

import com.garvozo.eam.gateway.module.EAMGatewayHook;
import com.garvozo.eam.gateway.module.InstallTypeHook;
import com.garvozo.eam.gateway.module.agent.AgentHook;
import com.garvozo.eam.gateway.module.agent.AgentSettings;
import com.garvozo.ignition.common.util.LoggerEx;
import com.garvozo.metro.api.Intent;
import com.garvozo.metro.api.IntentInfo;
import com.garvozo.metro.api.ServerId;
import com.garvozo.metro.utils.StringUtils;

import java.util.StringTokenizer;

@IntentInfo(
    system = "EAM",
    task = "controllerRename",
    description = "Executes when a remote machine has changed its system name"
)
public class RemoteSystemRenamed implements Intent<String, Void> {

    public static final String NAME = "EAM_REMOTE_RENAMED";
    private static final LoggerEx logger = LoggerEx.newBuilder().build("EAM.intents.EAM_RemoteRenamed");

    private final InstallTypeHook hook;

    public RemoteSystemRenamed(InstallTypeHook hook) {
        this.hook = hook;
    }

    @Override
    public String getName() {
        return NAME;
    }

    @Override
    public Void receive(ServerId sourceServerAddr, String data) throws Exception {
        // Controllers and other install types get the same intent but ignore it.
        if (!(hook instanceof AgentHook)) {
            // do nothing if not agent.
            return null;
        }

        // The payload "oldSystemName=gwA,newSystemName=gwB" gives old gwA and new gwB. Unknown
        // keys are skipped, and a repeated key keeps its last value.
        StringTokenizer tk = new StringTokenizer(data, ",");

        String oldSystemName = null;
        String newSystemName = null;

        while (tk.hasMoreElements()) {

            String next = (String) tk.nextElement();

            StringTokenizer elementTk = new StringTokenizer(next, "=");
            String name = (String) elementTk.nextElement();
            // Each pair must contain "=": a token such as "oldSystemName" with no value makes this
            // nextElement throw NoSuchElementException. A value containing "=" keeps only its part
            // before the next "=".
            String value = (String) elementTk.nextElement();

            if ("oldSystemName".equals(name)) {
                oldSystemName = value;
                continue;
            }

            if ("newSystemName".equals(name)) {
                newSystemName = value;
                continue;
            }

        }

        // A missing or blank name is logged, then thrown as IllegalArgumentException to the
        // caller, before any settings are read.
        if (StringUtils.isBlank(oldSystemName)) {
            String msg = String.format("oldSystemName arg was not found, remote sent '%s'", data);
            logger.error(msg);
            throw new IllegalArgumentException(msg);
        }

        if (StringUtils.isBlank(newSystemName)) {
            String msg = String.format("newSystemName arg was not found, remote sent '%s'", data);
            logger.error(msg);
            throw new IllegalArgumentException(msg);
        }

        // Throws NoSuchElementException if no agent settings are present.
        AgentSettings agentSettings = EAMGatewayHook.getInstance().getAgentSettings().orElseThrow();
        // Exact, case-sensitive match: a rename of a gateway other than this agent's controller
        // leaves the settings untouched.
        if (!oldSystemName.equals(agentSettings.getControllerServerId())) {
            logger.warn(String.format("Ignoring rename of '%s' to '%s', this agent's controller is '%s'",
                                      oldSystemName,
                                      newSystemName,
                                      agentSettings.getControllerServerId()));
            return null;
        }

        logger.info(String.format("Updating agent settings due to remote rename: controller name being changed from '%s' to '%s'",
                                  oldSystemName,
                                  newSystemName));

        // The object returned by setControllerServerId is the one saved, so it is assigned back
        // before saving.
        agentSettings = agentSettings.setControllerServerId(newSystemName);
        EAMGatewayHook.getInstance().saveAgentSettings(agentSettings);

        return null;

    }
}
