/*
 * Reports gateway CPU usage as a whole-number percent, checked against the warn and error
 * thresholds set in the constructor.
 */
package com.garvozo.eam.gateway.module.agent.events;

import com.garvozo.eam.gateway.metrics.AgentMetric;
import com.garvozo.eam.gateway.metrics.AgentMetricsReport;
import com.garvozo.eam.gateway.metrics.WellKnownAgentMetrics;
import com.garvozo.ignition.gateway.model.GatewayContext;

public class CpuAgentStatus extends AbstractAgentStatus {
    public static final AgentMetric METRIC = WellKnownAgentMetrics.CPU_USAGE;

    public CpuAgentStatus(GatewayContext context, int cpuWarn, int cpuError) {
        super(context, METRIC);
        setThresholds(cpuWarn, cpuError);
    }

    @Override
    public void poll(AgentMetricsReport report) {
        // The usage value is scaled by 100, and the int cast below truncates it; for example,
        // 0.456 becomes 45.6 and is reported as 45.
        double cpuPercent = context.getPerformanceMonitor().getCpuUsage() * 100;

        super.update(report, null, (int) cpuPercent);
    }
}
