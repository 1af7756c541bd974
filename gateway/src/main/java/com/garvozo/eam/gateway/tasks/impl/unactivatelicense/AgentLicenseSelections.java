/*
 * Holds one agent's server ID as a string together with the license selections to unactivate for
 * it. The ID is parsed into a ServerId each time it is read.
 */
package com.garvozo.eam.gateway.tasks.impl.unactivatelicense;

import com.garvozo.metro.api.ServerId;

import java.util.Set;

/**
 * Describes the licenses to be unactivated for an agent.
 */
public class AgentLicenseSelections {
    private final String agentServerId;
    private final Set<UnactivateLicenseSelection> selections;

    public AgentLicenseSelections(String agentId, Set<UnactivateLicenseSelection> licenseSelections) {
        agentServerId = agentId;
        selections = licenseSelections;
    }

    public ServerId getAgentServerId() {
        return ServerId.fromString(agentServerId);
    }

    public Set<UnactivateLicenseSelection> getLicenseSelections() {
        return selections;
    }
}
