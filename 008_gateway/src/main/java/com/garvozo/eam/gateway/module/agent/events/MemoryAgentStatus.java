/*
 * Reports gateway memory use as a whole-number percentage of the maximum memory and raises events
 * when it crosses the memory warning and error thresholds.
 */
package com.garvozo.eam.gateway.module.agent.events;

import com.garvozo.eam.gateway.metrics.AgentMetric;
import com.garvozo.eam.gateway.metrics.AgentMetricsReport;
import com.garvozo.eam.gateway.metrics.WellKnownAgentMetrics;
import com.garvozo.eam.gateway.module.controller.agentstatus.EventThresholdRecord;
import com.garvozo.ignition.gateway.model.GatewayContext;

public class MemoryAgentStatus extends AbstractAgentStatus {

    public static final AgentMetric METRIC = WellKnownAgentMetrics.MEM_USAGE;

    public MemoryAgentStatus(GatewayContext context, EventThresholdRecord record) {
        super(context, METRIC);

        setThresholds(record.getMemWarn(), record.getMemError());
    }

    public void poll(AgentMetricsReport report) {
        double usedMemory = context.getPerformanceMonitor().getCurrentMemoryUsage();
        double totalMemory = context.getPerformanceMonitor().getMaxMemory();

        // For 3.2 GB used of a 4 GB maximum this is 80.0; the cast below truncates, so 79.9 would
        // be reported as 79.
        double memoryPercent = (usedMemory / totalMemory) * 100;

        super.update(report, (String) null, (int)memoryPercent);
    }
}
