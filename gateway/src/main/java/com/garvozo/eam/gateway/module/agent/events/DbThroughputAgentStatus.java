/*
 * Reports a datasource's average throughput, keyed by datasource name so each database keeps its
 * own event level.
 */
package com.garvozo.eam.gateway.module.agent.events;

import com.garvozo.eam.gateway.metrics.AgentMetric;
import com.garvozo.eam.gateway.metrics.AgentMetricsReport;
import com.garvozo.eam.gateway.metrics.WellKnownAgentMetrics;
import com.garvozo.eam.gateway.module.controller.agentstatus.EventThresholdRecord;
import com.garvozo.ignition.gateway.datasource.Datasource;
import com.garvozo.ignition.gateway.model.GatewayContext;

public class DbThroughputAgentStatus extends AbstractAgentStatus {

    public static final AgentMetric METRIC = WellKnownAgentMetrics.DB_AVGTHROUGHPUT;

    /**
     * Sets no thresholds, so both stay 0 until setThresholds is called, and any throughput of 1 or
     * more counts as ERROR.
     */
    private DbThroughputAgentStatus(GatewayContext context, EventThresholdRecord record) {
        super(context, METRIC);
    }

    public void poll(AgentMetricsReport report, Datasource datasource) {
        double throughput = datasource.getStatistics().getThroughput();
        String dbName = datasource.getName();

        // The throughput is truncated to a whole number, so 0.8 is reported as 0 and stays in the
        // normal band even at zero thresholds.
        super.update(report, dbName, (int)throughput);
    }

}
