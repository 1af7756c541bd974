/*
 * Answers InfoService queries from the gateway's own state through the EAMGatewayHook singleton.
 * It reports whether controller settings exist, an agent's approval status as seen by the
 * controller hook, which gateway network servers are connected, and the inactive agents list. Each
 * call reads the current state at the time it is made.
 */
package com.garvozo.eam.gateway.services;

import com.garvozo.eam.gateway.module.EAMGatewayHook;
import com.garvozo.eam.gateway.module.controller.ControllerHook;
import com.garvozo.eam.gateway.module.controller.agentstatus.Agent;
import com.garvozo.ignition.common.util.LoggerEx;
import com.garvozo.ignition.gateway.gan.GatewayNetworkManager;
import com.garvozo.metro.api.ServerId;
import com.garvozo.metro.api.ServerState;

import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.LogManager;

public class InfoServiceImpl implements InfoService
{
    private static final LoggerEx logger = new LoggerEx(LogManager.getLogger("EAM.Services.InfoService"));

    @Override
    public boolean isController()
    {
        return EAMGatewayHook.getInstance().getControllerSettings().isPresent();
    }

    @Override
    public String getApprovalStatus(final ServerId serverId)
    {
        ControllerHook hook = EAMGatewayHook.getInstance().getControllerHook();
        Agent agent = null;
        String result = null;
        boolean trialExpired = false;

        // With no controller hook, trialExpired stays false and agent stays null, so the result is
        // Unknown.
        if (hook != null)
        {
            trialExpired = hook.isTrialExpired();
            agent = hook.getAgentModel().getAgent(serverId, false);
        }

        // Trial expiry is checked first and overrides any agent state. For example, an approved
        // agent on an expired controller still gets CONTROLLER_TRIAL_EXPIRED.
        if (trialExpired)
        {
            result = CONTROLLER_TRIAL_EXPIRED;
        }
        else if (agent == null)
        {
            result = AGENT_APPROVAL_UNKNOWN;
        }
        else if (agent.isApproved())
        {
            result = AGENT_APPROVAL_APPROVED;
        }
        else
        {
            result = AGENT_APPROVAL_PENDING;
        }
        return result;
    }

    /**
     * Returns a list with all the connected GAN servers.
     * @return the connected servers
     */
    @Override
    public List<ServerId> getRemoteServers()
    {
        GatewayNetworkManager gm = EAMGatewayHook.getInstance().getContext().getGatewayAreaNetworkManager();
        List<ServerId> allServers = gm.getKnownServers();
        List<ServerId> connectedServers = new ArrayList<ServerId>();

        for (ServerId server : allServers)
        {
            // Only servers whose state equals Connected are kept. Known servers in any other state
            // are left out.
            if (ServerState.Connected.equals(gm.getServer(server).getState()))
            {
                connectedServers.add(server);
            }
        }
        return connectedServers;
    }

    /**
     * Returns this gateway's address if it is a controller.
     * @return the controller
     */
    @Override
    @Deprecated
    public List<ServerId> getControllers()
    {
        GatewayNetworkManager gm = EAMGatewayHook.getInstance().getContext().getGatewayAreaNetworkManager();
        List<ServerId> controllers = new ArrayList<ServerId>();
        // This is the same test as isController. A non-controller gets an empty list, never null.
        if (EAMGatewayHook.getInstance().getControllerSettings().isPresent())
        {
            controllers.add(gm.getServerAddress());
        }

        return controllers;
    }

    @Override
    public List<ServerId> getInactiveAgents()
    {
        // Assumes the install-type hook is a ControllerHook. Any other hook type makes this cast
        // throw ClassCastException.
        return ((ControllerHook) EAMGatewayHook.getInstance().getInstallTypeHook()).getInactiveAgents();
    }
}
