/*
 * Reports what percentage of a datasource's maximum connections are active, one datasource per
 * call. The value is keyed by the datasource name, so each database keeps its own event level.
 */
package com.garvozo.eam.gateway.module.agent.events;

import com.garvozo.eam.gateway.metrics.AgentMetric;
import com.garvozo.eam.gateway.metrics.AgentMetricsReport;
import com.garvozo.eam.gateway.metrics.WellKnownAgentMetrics;
import com.garvozo.eam.gateway.module.controller.agentstatus.EventThresholdRecord;
import com.garvozo.ignition.gateway.datasource.Datasource;
import com.garvozo.ignition.gateway.model.GatewayContext;

public class DbConnectionUtilizationAgentStatus extends AbstractAgentStatus {

    public static final AgentMetric METRIC = WellKnownAgentMetrics.DB_ACTIVECONNECTIONS;

    public DbConnectionUtilizationAgentStatus(GatewayContext context, EventThresholdRecord record) {
        super(context, METRIC);

        setThresholds(record.getDbConnectionUtilizationWarn(), record.getDbConnectionUtilizationError());
    }

    public void poll(AgentMetricsReport report, Datasource datasource) {
        int connections = datasource.getActiveConnections();
        int max = datasource.getMaxConnections();
        // The value is rounded rather than truncated: 7 of 20 gives 35, and 2 of 3 gives 66.67,
        // reported as 67.
        int pct = (int)Math.round((double)connections / (double)max * 100.0);
        String dbName = datasource.getName();

        super.update(report, dbName, pct);
    }

}
