/*
 * Reports current memory use as a whole-number percentage of maximum memory, checked against the
 * thresholds set in the constructor.
 */
package com.garvozo.eam.gateway.module.agent.events;

import com.garvozo.eam.gateway.metrics.AgentMetric;
import com.garvozo.eam.gateway.metrics.AgentMetricsReport;
import com.garvozo.eam.gateway.metrics.WellKnownAgentMetrics;
import com.garvozo.ignition.gateway.model.GatewayContext;

public class MemoryAgentStatus extends AbstractAgentStatus {
    public static final AgentMetric METRIC = WellKnownAgentMetrics.MEM_USAGE;

    public MemoryAgentStatus(GatewayContext context, int memWarn, int memError) {
        super(context, METRIC);
        setThresholds(memWarn, memError);
    }

    @Override
    public void poll(AgentMetricsReport report) {
        double usedMemory = context.getPerformanceMonitor().getCurrentMemoryUsage();
        double totalMemory = context.getPerformanceMonitor().getMaxMemory();
        // Used memory divided by max memory, times 100, then truncated by the cast; for example,
        // 512 used of 2048 gives 25.0, reported as 25. A max of 0 would give Infinity or NaN,
        // which the cast turns into Integer.MAX_VALUE or 0.
        double memoryPercent = (usedMemory / totalMemory) * 100.0d;
        super.update(report, null, (int) memoryPercent);
    }
}
