/*
 * Answers gateway queries about the controller role and its agents, reading state fresh from the
 * EAMGatewayHook singleton on every call. Controller status comes from controller settings,
 * approval status from the controller hook's trial flag and agent model, and inactive agents from
 * the install-type hook.
 */
package com.garvozo.eam.gateway.services;

import com.garvozo.eam.gateway.module.EAMGatewayHook;
import com.garvozo.eam.gateway.module.controller.ControllerHook;
import com.garvozo.eam.gateway.module.controller.agentstatus.Agent;
import com.garvozo.ignition.common.util.LoggerEx;
import com.garvozo.metro.api.ServerId;

import java.util.List;

import org.apache.log4j.LogManager;

public class InfoServiceImpl implements InfoService {

    private static final LoggerEx logger = new LoggerEx(LogManager.getLogger("EAM.Services.InfoService"));

    @Override
    public boolean isController() {
        return EAMGatewayHook.getInstance().getControllerSettings().isPresent();
    }

    // returns the agent's approval status, "Unknown" if the agent is not known, or the trial expiry notice
    @Override
    public String getApprovalStatus(ServerId agentId) {
        ControllerHook controllerHook = EAMGatewayHook.getInstance().getControllerHook();
        Agent agent = null;
        String result = null;
        boolean trialExpired = false;
        if (controllerHook != null) {
            trialExpired = controllerHook.isTrialExpired();
            agent = controllerHook.getAgentModel().getAgent(agentId, false);
        }
        // Trial expiry outranks any agent state; with no controller hook both values keep their
        // defaults, so the result is "Unknown".
        if (trialExpired)
            result = "Trial Expired: Controller";
        else if (agent == null)
            result = "Unknown";
        else if (agent.isApproved())
            result = "Approved";
        else
            result = "Pending";
        return result;
    }

    @Override
    public List<ServerId> getInactiveAgents() {
        // Requires the install-type hook to be a ControllerHook, otherwise the cast throws
        // ClassCastException.
        return ((ControllerHook)EAMGatewayHook.getInstance().getInstallTypeHook()).getInactiveAgents();
    }
}
