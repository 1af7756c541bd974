/*
 * Reports the number of perspective client sessions as an agent metric, with warning and error
 * thresholds set through AbstractAgentStatus. poll records 0 when the module is missing or not
 * ACTIVE, or when its context or session monitor cannot be obtained, so each poll adds a value to
 * the report.
 */
package com.garvozo.eam.gateway.module.agent;

import com.garvozo.eam.gateway.metrics.AgentMetricsReport;
import com.garvozo.eam.gateway.metrics.WellKnownAgentMetrics;
import com.garvozo.eam.gateway.module.agent.events.AbstractAgentStatus;
import com.garvozo.ignition.common.util.LogUtil;
import com.garvozo.ignition.common.util.LoggerEx;
import com.garvozo.ignition.gateway.model.GatewayContext;
import com.garvozo.ignition.gateway.model.GatewayModule;
import com.garvozo.ignition.gateway.model.ModuleState;
import com.garvozo.perspective.gateway.api.PerspectiveContext;
import com.garvozo.perspective.gateway.session.PerspectiveSessionMonitor;

import java.util.Objects;

import org.apache.log4j.Level;

class PerspectiveSessionsStatus extends AbstractAgentStatus {

    private LoggerEx logger;

    PerspectiveSessionsStatus(GatewayContext context, int sessionsWarn, int sessionsError) {
        super(context, WellKnownAgentMetrics.PERSPECTIVE_SESSIONS);
        logger = LoggerEx.newBuilder().build("EAM.Services.AgentStatusMonitor.PerspectiveSessionsStatus");
        this.setThresholds(sessionsWarn, sessionsError);
    }

    void poll(AgentMetricsReport report) {
        if (this.perspectiveLoaded()) {
            // Counts sessions matching Objects::nonNull, meaning every non-null session; the Long
            // is narrowed to int for the update.
            Long clientSessionCount = PerspectiveContext.get(this.context)
                .getSessionMonitor()
                .getSessionCount(Objects::nonNull);
            super.update(report, null, clientSessionCount.intValue());
        } else {
            super.update(report, null, 0);
        }
    }

    /**
     * Checks in layers: the module must be registered and ACTIVE, and then both its context and
     * its session monitor must be non-null.
     */
    private boolean perspectiveLoaded() {
        GatewayModule perspectiveModule = this.context.getModuleManager()
            .getModule("com.garvozo.perspective");

        boolean running = perspectiveModule != null &&
            perspectiveModule.getState().equals(ModuleState.ACTIVE);

        if (running) {
            try {
                PerspectiveContext pc = PerspectiveContext.get(this.context);

                if (pc == null)
                    running = false;
                else {
                    PerspectiveSessionMonitor monitor = pc.getSessionMonitor();
                    running = monitor != null;
                }
            } catch (NoClassDefFoundError e) {
                // The module's classes cannot be loaded here, so this counts as not running, and
                // the debug log is limited to once per minute so repeated polls do not flood it.
                running = false;
                LogUtil.logOncePerMinute(logger, Level.DEBUG, "A Perspective module class was not found!", e);
            }
        }
        return running;
    }
}
