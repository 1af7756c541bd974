/*
 * Receiving side of the older resource transfer: it passes the delivered file path, the target
 * project name and the sending server to the agent's project installer, and returns whatever
 * Boolean the installer reports.
 */
package com.garvozo.eam.gateway.tasks.impl.sendresources;

import com.garvozo.eam.gateway.module.EAMGatewayHook;
import com.garvozo.eam.gateway.tasks.impl.sendproject.SendProjectIntent;
import com.garvozo.metro.api.IntentInfo;
import com.garvozo.metro.api.ServerId;

@IntentInfo(system="EAM", task="sendProjectResource", description="Sends project resources to a remote Gateway")
@Deprecated(since="8.3.0")
public class SendResourceIntent extends SendProjectIntent {

    /**
     * SendResourceTask.getTargetIntentName returns this name, so the sender and this receiver
     * agree on it.
     */
    public final static String SENDRES_NAME = "sendResources";

    @Override
    public String getName() {
        return SENDRES_NAME;
    }

    @Override
    public Boolean receive(ServerId sourceServerAddr, ProjectTransport data) throws Exception {
        return EAMGatewayHook.getInstance().getAgentHook().getProjectInstaller()
            .processProjectResourcesFile(data.getFilePath(), data.getTargetProjectName(), sourceServerAddr);
    }
}
