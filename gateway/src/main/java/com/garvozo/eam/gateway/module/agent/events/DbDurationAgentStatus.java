/*
 * Reports a datasource's average query duration, keyed by datasource name so each database keeps
 * its own event level.
 */
package com.garvozo.eam.gateway.module.agent.events;

import com.garvozo.eam.gateway.metrics.AgentMetric;
import com.garvozo.eam.gateway.metrics.AgentMetricsReport;
import com.garvozo.eam.gateway.metrics.WellKnownAgentMetrics;
import com.garvozo.eam.gateway.module.controller.agentstatus.EventThresholdRecord;
import com.garvozo.ignition.gateway.datasource.Datasource;
import com.garvozo.ignition.gateway.model.GatewayContext;

public class DbDurationAgentStatus extends AbstractAgentStatus {

    public static final AgentMetric METRIC = WellKnownAgentMetrics.DB_AVGDURATION;

    /**
     * Sets no thresholds, so both stay 0 until setThresholds is called, and any average of 1 or
     * more counts as ERROR.
     */
    private DbDurationAgentStatus(GatewayContext context, EventThresholdRecord record) {
        super(context, METRIC);
    }

    public void poll(AgentMetricsReport report, Datasource datasource) {
        double duration = datasource.getStatistics().getAvg();
        String dbName = datasource.getName();

        // The average is truncated to whole units, so 12.9 is reported and compared as 12.
        super.update(report, dbName, (int)duration);
    }

}
