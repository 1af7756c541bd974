/*
 * Reports gateway CPU usage as a whole-number percentage and raises events when it crosses the CPU
 * warning and error thresholds.
 */
package com.garvozo.eam.gateway.module.agent.events;

import com.garvozo.eam.gateway.metrics.AgentMetric;
import com.garvozo.eam.gateway.metrics.AgentMetricsReport;
import com.garvozo.eam.gateway.metrics.WellKnownAgentMetrics;
import com.garvozo.eam.gateway.module.controller.agentstatus.EventThresholdRecord;
import com.garvozo.ignition.gateway.model.GatewayContext;

public class CpuAgentStatus extends AbstractAgentStatus {

    public static final AgentMetric METRIC = WellKnownAgentMetrics.CPU_USAGE;

    public CpuAgentStatus(GatewayContext context, EventThresholdRecord record) {
        super(context, METRIC);

        setThresholds(record.getCpuWarn(), record.getCpuError());
    }
    
    public void poll(AgentMetricsReport report) {
        // cpu usage as percentage
        double cpuPercent = context.getPerformanceMonitor().getCpuUsage() * 100;
        // The cast truncates, so a usage of 0.537 gives 53.7 and is reported and compared as 53.
        super.update(report, (String) null, (int)cpuPercent);
    }
}
