/*
 * Reacts to the removal of a remote-upgrade resource by asking the agent gateway it names to
 * delete its upgrade record and zip. The server id comes from the removed config and the agent is
 * looked up in the controller's agent model. The remote call is made only when the agent exists,
 * its trial has not expired, it is connected and its upgrade service is available. The call is
 * asynchronous, and a failure is only logged.
 */
package com.garvozo.eam.gateway.module.controller.resourcehandlers;

import com.garvozo.eam.gateway.module.EAMGatewayHook;
import com.garvozo.eam.gateway.module.EamResourceTypeMetas;
import com.garvozo.eam.gateway.module.controller.RemoteUpgrade;
import com.garvozo.eam.gateway.module.controller.agentstatus.Agent;
import com.garvozo.eam.gateway.services.UpgradeService;
import com.garvozo.ignition.common.util.LoggerEx;
import com.garvozo.ignition.gateway.config.DecodedResource;
import com.garvozo.ignition.gateway.config.NamedResourceHandler;
import com.garvozo.ignition.gateway.model.GatewayContext;
import com.garvozo.metro.api.ServerId;
import com.garvozo.metro.api.ServerState;
import com.garvozo.metro.api.ServiceManager;
import com.garvozo.metro.api.services.ServiceState;

public class RemoteUpgradeHandler extends NamedResourceHandler<RemoteUpgrade> {

    private final GatewayContext context;
    private final LoggerEx theLogger = LoggerEx.newBuilder().build("EAM.RemoteUpgrade");

    public RemoteUpgradeHandler(GatewayContext context) {
        super(context, EamResourceTypeMetas.REMOTE_UPGRADE_META);
        this.context = context;
    }

    @Override
    protected void onResourceRemoved(DecodedResource<RemoteUpgrade> resource) {
        // The base removal handling runs first; the remote cleanup after it uses only the removed
        // config.
        super.onResourceRemoved(resource);
        ServerId serverId = ServerId.fromString(resource.config().getServerId());
        // The connection state is read here but only tested once the agent checks below have
        // passed.
        ServerState state = context.getGatewayNetworkManager().getServerState(serverId);

        Agent theAgent = EAMGatewayHook.getInstance().getControllerHook().getAgentModel().getAgent(serverId, false);
        if (theAgent == null) {
            // agent is not available. It may have been removed
            theLogger.warn("Agent is not available. It may have been removed");
            // With no agent record there is no server to send the delete request to, so removal
            // ends after the warning.
            return;
        }

        if (theAgent.agentTrialExpired()) {
            theLogger.error(String.format("Trial is expired for agent '%s', upgrade zip cannot be remotely deleted",
                serverId.toDescriptiveString()));
            return;
        }

        // When the agent is not connected or its service is unavailable, nothing is sent and
        // nothing is logged, so the zip stays on the agent.
        if (state == ServerState.Connected) {
            ServiceManager sm = context.getGatewayNetworkManager().getServiceManager();
            ServiceState svcState = sm.getRemoteServiceState(serverId, UpgradeService.class);
            if (svcState == ServiceState.Available) {
                theLogger.debugf("Removing AgentUpgradeRecord and zip on server '%s'",
                    serverId.toDescriptiveString());
                // The callback runs after this method has returned, so removal never waits on the
                // agent; a successful return value is ignored.
                sm.invokeAsync(serverId, UpgradeService.class, "deleteAgentUpgradeZip" , null,
                    (returnObj, throwable) -> {
                        if (throwable != null) {
                            String msg = "Exception occurred while removing AgentUpgradeRecord and zip";
                            theLogger.error(msg, throwable);
                        }
                    });
            }
        }
    }
}
