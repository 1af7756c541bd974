/*
 * Reports the number of queries currently running on a datasource. The count is keyed by
 * datasource name, so each database keeps its own event level.
 */
package com.garvozo.eam.gateway.module.agent.events;

import com.garvozo.eam.gateway.metrics.AgentMetric;
import com.garvozo.eam.gateway.metrics.AgentMetricsReport;
import com.garvozo.eam.gateway.metrics.WellKnownAgentMetrics;
import com.garvozo.eam.gateway.module.controller.agentstatus.EventThresholdRecord;
import com.garvozo.ignition.gateway.datasource.Datasource;
import com.garvozo.ignition.gateway.model.GatewayContext;

public class DbActiveQueriesAgentStatus extends AbstractAgentStatus {

    public static final AgentMetric METRIC = WellKnownAgentMetrics.DB_ACTIVEQUERIES;

    /**
     * Sets no thresholds, so both stay 0 until setThresholds is called; with those values any
     * count of 1 or more is above the error threshold.
     */
    private DbActiveQueriesAgentStatus(GatewayContext context, EventThresholdRecord record) {
        super(context, METRIC);
    }

    public void poll(AgentMetricsReport report, Datasource datasource) {
        int activeQueries = datasource.getActiveQueries().size();
        String dbName = datasource.getName();

        super.update(report, dbName, activeQueries);
    }

}
