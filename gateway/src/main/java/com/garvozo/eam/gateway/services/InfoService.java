/*
 * Declares a small remote service through which gateways ask about the EAM role of this machine
 * and the approval state of agents. Approval answers are plain strings from the constants below,
 * so callers compare them by value.
 */
package com.garvozo.eam.gateway.services;

import com.garvozo.metro.api.ServerId;
import com.garvozo.metro.api.services.ServiceDescription;

import java.util.List;

@ServiceDescription(
        name = "EAM Info Service",
        description = "Provides basic information about this machine, such as whether this machine is an EAM controller")
public interface InfoService {
    /**
     * These four values are the only non-null answers that InfoServiceImpl.getApprovalStatus can
     * return.
     */
    String AGENT_APPROVAL_UNKNOWN = "Unknown";
    String AGENT_APPROVAL_PENDING = "Pending";
    String AGENT_APPROVAL_APPROVED = "Approved";
    String CONTROLLER_TRIAL_EXPIRED = "Trial Expired: Controller";

    boolean isController();

    @ServiceDescription(description = "Indicates whether an agent is approved on the controller")
    String getApprovalStatus(ServerId agentId);

    @ServiceDescription(description = "Returns a list of inactive agents on the controller")
    List<ServerId> getInactiveAgents();
}
