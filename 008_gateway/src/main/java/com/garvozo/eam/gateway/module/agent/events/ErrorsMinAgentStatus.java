/*
 * Reports the number of error-level log events in the past minute and raises events when that
 * count crosses the per-minute warning and error thresholds.
 */
package com.garvozo.eam.gateway.module.agent.events;

import com.garvozo.eam.gateway.metrics.AgentMetric;
import com.garvozo.eam.gateway.metrics.AgentMetricsReport;
import com.garvozo.eam.gateway.metrics.WellKnownAgentMetrics;
import com.garvozo.eam.gateway.module.controller.agentstatus.EventThresholdRecord;
import com.garvozo.ignition.common.logging.Level;
import com.garvozo.ignition.common.logging.LogQueryConfig;
import com.garvozo.ignition.common.util.TimeUnits;
import com.garvozo.ignition.gateway.model.GatewayContext;

public class ErrorsMinAgentStatus extends AbstractAgentStatus {

    public static final AgentMetric METRIC = WellKnownAgentMetrics.LOG_ERRORSPERMIN;

    /**
     * Built once and shared by every instance; it selects log events within the last minute at
     * level ERROR or above.
     */
    private static final LogQueryConfig FILTER = LogQueryConfig.newBuilder()
                                                               .withinLast(1, TimeUnits.MIN)
                                                               .atOrAbove(Level.ERROR)
                                                               .build();

    public ErrorsMinAgentStatus(GatewayContext context, EventThresholdRecord record) {
        super(context, METRIC);

        setThresholds(record.getErrPerMinWarn(), record.getErrPerMinError());
    }

    public void poll(AgentMetricsReport report) {
        // The count is the size of the returned event list, reported under a null entity id, so
        // the whole gateway has a single level for this metric.
        update(report, null, context.getLoggingManager().queryLogEvents(FILTER).getEvents().size());
    }

}
