package com.garvozo.eam.gateway.services;

import com.garvozo.eam.gateway.metrics.AgentMetricsReport;
import com.garvozo.eam.gateway.module.controller.agentstatus.AgentSystemInfo;
import com.garvozo.metro.api.ServerId;
import com.garvozo.metro.api.services.ServiceDescription;
import com.garvozo.metro.api.versioning.VersionedEntity;

/**
 * Agent status reports to the controller, and event thresholds pushed back to agents.
 * <p>
 * Not trial protected, like InfoService and LicensingService: agents report their trial state
 * through reportSystemInfo, so blocking this service on an expired trial would hide the expiry
 * from the controller. The trial checks stay on the task services and the task framework.
 */
@ServiceDescription(
        name = "EAM Status Event Service",
        description = "Receives agent system info and metrics, and sends event thresholds to agents")
@VersionedEntity(
        version = StatusEventService.VERSION,
        adapter = StatusEventServiceImpl.EventVersionAdapter.class)
public interface StatusEventService {

    /**
     * Callers read the remote version: above 1 thresholds travel as JSON with a version, 1 takes
     * the older JSON form, and below 1 reports go through the message queue.
     */
    int VERSION = 2;

    @ServiceDescription(description = "Registers an agent's system info; returns \"Approved\" or \"Not approved\"")
    String reportSystemInfo(AgentSystemInfo systemInfo);

    @ServiceDescription(description = "Updates an agent's event thresholds from the older JSON form")
    void updateEventThresholds(String thresholdJson);

    @ServiceDescription(description = "Updates an agent's event thresholds")
    void updateEventThresholds(String thresholdJson, int version);

    @ServiceDescription(description = "Receives an agent's metrics report")
    void postAgentMetrics(ServerId sourceServerAddr, AgentMetricsReport report);
}
