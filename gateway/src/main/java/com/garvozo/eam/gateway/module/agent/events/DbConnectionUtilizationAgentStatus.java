package com.garvozo.eam.gateway.module.agent.events;

import com.garvozo.eam.gateway.metrics.AgentMetric;
import com.garvozo.eam.gateway.metrics.AgentMetricsReport;
import com.garvozo.eam.gateway.metrics.WellKnownAgentMetrics;
import com.garvozo.ignition.gateway.datasource.Datasource;
import com.garvozo.ignition.gateway.model.GatewayContext;

public class DbConnectionUtilizationAgentStatus extends AbstractAgentStatus {
    public static final AgentMetric METRIC = WellKnownAgentMetrics.DB_ACTIVECONNECTIONS;

    public DbConnectionUtilizationAgentStatus(GatewayContext context, int utilizationWarn, int utilizationError) {
        super(context, METRIC);
        setThresholds(utilizationWarn, utilizationError);
    }

    /**
     * This is a special case made for the Status based on a {@link Datasource}. This will create a unique row
     * in the status table for a unique datasource.
     */
    public void poll(AgentMetricsReport report, Datasource datasource){
        int connections = datasource.getActiveConnections();
        int max = datasource.getMaxConnections();
        // The double cast avoids integer division, which would give 0 whenever active connections
        // are below max. For example, 3 of 8 is 37.5, which rounds to 38.
        int pct = (int) Math.round((connections / (double) max) * 100);
        String dbName = datasource.getName();

        // Using dbName as the key gives one status row per datasource.
        super.update(report, dbName, pct);

    }
}
