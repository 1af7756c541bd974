/*
 * On each poll, counts log events at ERROR level or above from the last minute. The count is
 * compared with the per-minute warn and error thresholds given to the constructor.
 */
package com.garvozo.eam.gateway.module.agent.events;

import com.garvozo.eam.gateway.metrics.AgentMetric;
import com.garvozo.eam.gateway.metrics.AgentMetricsReport;
import com.garvozo.eam.gateway.metrics.WellKnownAgentMetrics;
import com.garvozo.ignition.common.logging.Level;
import com.garvozo.ignition.common.logging.LogQueryConfig;
import com.garvozo.ignition.common.util.TimeUnits;
import com.garvozo.ignition.gateway.model.GatewayContext;

public class ErrorsMinAgentStatus extends AbstractAgentStatus {
    public static final AgentMetric METRIC = WellKnownAgentMetrics.LOG_ERRORSPERMIN;
    /**
     * This is the same query as the hourly status except the window is one minute; it is built
     * once and shared as a static.
     */
    private static final LogQueryConfig FILTER = LogQueryConfig.newBuilder().withinLast(1L, TimeUnits.MIN).atOrAbove(Level.ERROR).build();

    public ErrorsMinAgentStatus(GatewayContext context, int errPerMinWarn, int errPerMinError) {
        super(context, METRIC);

        this.setThresholds(errPerMinWarn, errPerMinError);
    }

    @Override
    public void poll(AgentMetricsReport report) {
        // The reported value is the event count from the query, passed with a null key so the
        // metric has a single entry rather than one per source.
        this.update(report, null, this.context.getLoggingManager().queryLogEvents(FILTER).getEvents().size());
    }
}
