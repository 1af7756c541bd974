package com.garvozo.eam.gateway.services;

import com.garvozo.metro.api.ServerId;
import com.garvozo.metro.api.services.ServiceDescription;

import java.util.List;

/**
 * Defines the remotely callable services available
 */
@ServiceDescription(name = "EAM Info Service",
        description = "Provides basic information about this machine, such as whether this machine is an EAM controller")
public interface InfoService {

    /**
     * Results of getApprovalStatus. On a controller whose trial has expired,
     * CONTROLLER_TRIAL_EXPIRED is returned even for an approved agent.
     */
    String AGENT_APPROVAL_UNKNOWN = "Unknown";
    String AGENT_APPROVAL_PENDING = "Pending";
    String AGENT_APPROVAL_APPROVED = "Approved";
    String CONTROLLER_TRIAL_EXPIRED = "Trial Expired: Controller";

    /**
     * Returns whether the remote is an EAM controller.
     * @return true if the remote is an EAM controller, false otherwise.
     */
    public boolean isController();

    /**
     * Always returns one of the four constants above, never null.
     */
    @ServiceDescription(description = "Indicates whether an agent is approved on the controller")
    public String getApprovalStatus(ServerId agentServerId);

    /**
     * Returns the controllers known to this gateway
     * @return a list containing this gateway if it is a controller, otherwise an empty list
     */
    @Deprecated
    public List<ServerId> getControllers();

    @Deprecated
    public List<ServerId> getRemoteServers();

    /**
     * InfoServiceImpl casts the install hook to ControllerHook, so this only works on a
     * controller.
     */
    @ServiceDescription(description = "Returns a list of inactive agents on the controller")
    List<ServerId> getInactiveAgents();
}
