/*
 * On each poll, counts log events at ERROR level or above from the last hour. It reports that
 * count against the warn and error thresholds set in the constructor.
 */
package com.garvozo.eam.gateway.module.agent.events;

import com.garvozo.eam.gateway.metrics.AgentMetric;
import com.garvozo.eam.gateway.metrics.AgentMetricsReport;
import com.garvozo.eam.gateway.metrics.WellKnownAgentMetrics;
import com.garvozo.ignition.common.logging.Level;
import com.garvozo.ignition.common.logging.LogQueryConfig;
import com.garvozo.ignition.common.util.TimeUnits;
import com.garvozo.ignition.gateway.model.GatewayContext;

public class ErrorsHourAgentStatus extends AbstractAgentStatus {
    public static final AgentMetric METRIC = WellKnownAgentMetrics.LOG_ERRORSPERHOUR;
    /**
     * The filter is static, so it is built once when the class loads and shared by every instance.
     */
    private static final LogQueryConfig FILTER = LogQueryConfig.newBuilder().withinLast(1L, TimeUnits.HOUR).atOrAbove(Level.ERROR).build();

    public ErrorsHourAgentStatus(GatewayContext context, int errPerHourWarn, int errPerHourError) {
        super(context, METRIC);
        this.setThresholds(errPerHourWarn, errPerHourError);
    }

    @Override
    public void poll(AgentMetricsReport report) {
        // The metric is the size of the returned event list. Null is passed where the datasource
        // status passes a datasource name, so this metric has no per-source key.
        this.update(report, null, this.context.getLoggingManager().queryLogEvents(FILTER).getEvents().size());
    }
}
