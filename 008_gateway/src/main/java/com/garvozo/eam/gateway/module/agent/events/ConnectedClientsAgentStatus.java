/*
 * Reports how many client and designer sessions the gateway holds, and checks them against the
 * connected-clients warning and error thresholds from the event threshold record.
 */
package com.garvozo.eam.gateway.module.agent.events;

import com.garvozo.eam.gateway.metrics.AgentMetric;
import com.garvozo.eam.gateway.metrics.AgentMetricsReport;
import com.garvozo.eam.gateway.metrics.WellKnownAgentMetrics;
import com.garvozo.eam.gateway.module.controller.agentstatus.EventThresholdRecord;
import com.garvozo.ignition.gateway.model.GatewayContext;

public class ConnectedClientsAgentStatus extends AbstractAgentStatus {

    public static final AgentMetric AGENT_METRIC = WellKnownAgentMetrics.CLIENT_COUNT;
    public static final AgentMetric DESIGNER_METRIC = WellKnownAgentMetrics.DESIGNER_COUNT;

    public ConnectedClientsAgentStatus(GatewayContext context, EventThresholdRecord record) {
        super(context, AGENT_METRIC);

        setThresholds(record.getConnectedClientsWarn(), record.getConnectedClientsError());
    }

    public void poll(AgentMetricsReport report) {
        // session type flags: 4 for clients, 2 for designers
        int clients = context.getGatewaySessionManager().findSessions(4).size();
        int designers = context.getGatewaySessionManager().findSessions(2).size();

        // Both counts use a null entity id, so they read and write the same inherited level entry
        // and share the same thresholds. Any event raised carries the client metric's event id,
        // because sendEvent always uses the constructor's metric.
        super.update(report, (String) null, clients);
        super.update(report, DESIGNER_METRIC, null, designers);
    }
    
}
