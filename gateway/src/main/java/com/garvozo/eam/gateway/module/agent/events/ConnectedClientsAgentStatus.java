/*
 * Reports the counts of connected client and designer sessions on each poll. The warn and error
 * thresholds given to the constructor belong to the client-count metric handed to the base class.
 * The designer count is written under its own metric through the update overload that names the
 * metric explicitly.
 */
package com.garvozo.eam.gateway.module.agent.events;

import com.garvozo.eam.gateway.metrics.AgentMetric;
import com.garvozo.eam.gateway.metrics.AgentMetricsReport;
import com.garvozo.eam.gateway.metrics.WellKnownAgentMetrics;
import com.garvozo.ignition.gateway.model.GatewayContext;

public class ConnectedClientsAgentStatus extends AbstractAgentStatus {
    public static final AgentMetric AGENT_METRIC = WellKnownAgentMetrics.CLIENT_COUNT;
    public static final AgentMetric DESIGNER_METRIC = WellKnownAgentMetrics.DESIGNER_COUNT;

    public ConnectedClientsAgentStatus(GatewayContext context, int connectedClientsWarn, int connectedClientsError) {
        super(context, AGENT_METRIC);
        setThresholds(connectedClientsWarn, connectedClientsError);
    }

    @Override
    public void poll(AgentMetricsReport report) {
        // session type flags: 4 selects clients, 2 selects designers
        int clients = context.getGatewaySessionManager().findSessions(4).size();
        int designers = context.getGatewaySessionManager().findSessions(2).size();

        // The three-argument update reports against the metric passed to super, CLIENT_COUNT. The
        // designer line therefore needs the four-argument form with DESIGNER_METRIC.
        super.update(report, null, clients);
        super.update(report, DESIGNER_METRIC, null, designers);
    }
}
