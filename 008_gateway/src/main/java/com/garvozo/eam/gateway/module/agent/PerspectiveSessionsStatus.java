package com.garvozo.eam.gateway.module.agent;

import com.garvozo.eam.gateway.metrics.AgentMetricsReport;
import com.garvozo.eam.gateway.metrics.WellKnownAgentMetrics;
import com.garvozo.eam.gateway.module.agent.events.AbstractAgentStatus;
import com.garvozo.eam.gateway.module.controller.agentstatus.EventThresholdRecord;
import com.garvozo.ignition.common.util.LogUtil;
import com.garvozo.ignition.common.util.LoggerEx;
import com.garvozo.ignition.gateway.model.GatewayContext;
import com.garvozo.ignition.gateway.model.GatewayModule;
import com.garvozo.ignition.gateway.model.ModuleState;
import com.garvozo.perspective.gateway.api.PerspectiveContext;
import com.garvozo.perspective.gateway.session.PerspectiveSessionMonitor;

import java.util.Objects;

import org.apache.log4j.Level;

/**
 * Tracks the number of known Perspective sessions
 */
class PerspectiveSessionsStatus extends AbstractAgentStatus {

	/**
	 * initialize a new status tracker for perspective sessions.
	 * 
	 * @param context Ignition gateway context
	 * @param eventRecord the event record for the agent status thresholds
	 */
	PerspectiveSessionsStatus(GatewayContext context, EventThresholdRecord eventRecord) {
		super(context, WellKnownAgentMetrics.PERSPECTIVE_SESSIONS);
		// These are the thresholds at construction. Later changes arrive through recordUpdated in
		// AgentStatusMonitor.
		setThresholds(eventRecord.getPerspectiveSessionsWarn(), eventRecord.getPerspectiveSessionsError());
	}
	
	void poll(AgentMetricsReport report) {
		if (perspectiveLoaded()) {
			Long clientSessionCount = PerspectiveContext.get(context).getSessionMonitor().getSessionCount(Objects::nonNull);
			super.update(report, null, clientSessionCount.intValue());
		} else {
			// When Perspective is unavailable, the metric is reported as 0 rather than omitted.
			super.update(report, null, 0);
		}
	}

	/**
	 * Will be set to true after a Perspective module observer detects the module has started.  Used to better detect errors.
	 */
	private boolean moduleRestartDetected = false;

	/** 
	 * Called by the perspective module observer, this indicates the Perspective module has started or been restarted.
	 */
	void setModuleRestartDetected() {
		moduleRestartDetected = true;
	}

	private LoggerEx logger = LoggerEx.newBuilder().build("EAM.Services.AgentStatusMonitor.PerspectiveSessionsStatus");
	
	/** determines if the Perspective module is available. */
	private boolean perspectiveLoaded() {
		GatewayModule perspectiveModule = context.getModuleManager()
				.getModule("com.garvozo.perspective");
		// Both LOADED and RUNNING count as available. A null module means Perspective is not
		// installed.
		boolean running = (perspectiveModule != null &&
				(perspectiveModule.getState().equals(ModuleState.LOADED) ||
						perspectiveModule.getState().equals(ModuleState.RUNNING)));

		if (running) {
			try {
				PerspectiveContext pc = PerspectiveContext.get(context);
				if (pc == null) {
					running = false;
				} else {
					PerspectiveSessionMonitor monitor = pc.getSessionMonitor();
					running = monitor != null;
					
					// the Perspective classes resolved, so clear the restart flag
					moduleRestartDetected = false;
				}
			} catch (NoClassDefFoundError e) {
				running = false;
				
				// this is very likely to fail after the Perspective module is re-installed/re-deployed, so we detect and handle this.
				if (moduleRestartDetected) {
					// automatic restart of the EAM module
					logger.warn("A Perspective module class was not found! The EAM module will be restarted.", e);
					// restart the module so that it will automatically fix itself, must run on a separate execution context because it probably kills the current thread when it shuts down and restarts this module
					context.getExecutionManager().executeOnce(() -> {
						try {
							context.getModuleManager().restartModule("com.garvozo.eam");
						} catch (Exception ex) {
							logger.errorf("Error when attempting to restart the EAM module due to missing Perspective module class", ex);
						}
					});
				} else {
					// no Perspective module restart has been observed, so only log the problem
					LogUtil.logOncePerMinute(logger, Level.WARN, Level.DEBUG, "A Perspective module class was not found! The EAM module should be restarted.", e);
				}
				moduleRestartDetected = false;
			}
		}
		return running;
	}
}
