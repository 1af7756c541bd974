/*
 * Answers InfoService queries from the singleton EAMGatewayHook, reading its controller settings,
 * its controller hook and that hook's agent model.
 */
package com.garvozo.eam.gateway.services;

import com.garvozo.eam.gateway.module.EAMGatewayHook;
import com.garvozo.eam.gateway.module.controller.ControllerHook;
import com.garvozo.eam.gateway.module.controller.agentstatus.Agent;
import com.garvozo.metro.api.ServerId;

import java.util.List;

public class InfoServiceImpl implements InfoService {
    @Override
    public boolean isController() {
        return EAMGatewayHook.getInstance().getControllerSettings().isPresent();
    }

    @Override
    public String getApprovalStatus(ServerId agentId) {
        ControllerHook hook = EAMGatewayHook.getInstance().getControllerHook();
        Agent agent = null;
        String result = null;
        boolean trialExpired = false;
        boolean isQuarantined = false;

        // When there is no controller hook, all three inputs keep their defaults, so the result
        // falls through to AGENT_APPROVAL_UNKNOWN.
        if (hook != null) {
            trialExpired = hook.isTrialExpired();
            isQuarantined = hook.getAgentModel().isAgentQuarantined(agentId);
            agent = hook.getAgentModel().getAgent(agentId,false);
        }

        // The branch order sets precedence: an expired trial outranks quarantine, and quarantine
        // outranks a missing agent. An agent that exists but is not approved matches no branch, so
        // null is returned.
        if (trialExpired) {
            result = CONTROLLER_TRIAL_EXPIRED;
        } else if (isQuarantined) {
            result = AGENT_APPROVAL_PENDING;
        } else if (agent == null) {
            result = AGENT_APPROVAL_UNKNOWN;
        } else if (agent.isApproved()) {
            result = AGENT_APPROVAL_APPROVED;
        }

        return result;
    }

    @Override
    public List<ServerId> getInactiveAgents() {
        // This call requires the install-type hook to be a ControllerHook; with any other hook the
        // cast throws ClassCastException.
        return ((ControllerHook) EAMGatewayHook.getInstance().getInstallTypeHook()).getInactiveAgents();
    }
}
