/*
 * Receives agent reports on the gateway side. System info and metrics are applied only to agents
 * that the controller's agent model knows and has approved, and event threshold settings arrive as
 * JSON and go to the module's thresholds handler. The two-argument constructor supplies the
 * controller hook and license manager that reportSystemInfo and postAgentMetrics use. A system
 * info report from an approved agent also triggers the license manager's reconciliation of that
 * agent's license keys.
 */
package com.garvozo.eam.gateway.services;

import com.garvozo.eam.gateway.metrics.AgentMetricsReport;
import com.garvozo.eam.gateway.module.EAMGatewayHook;
import com.garvozo.eam.gateway.module.controller.ControllerHook;
import com.garvozo.eam.gateway.module.controller.EventThresholds;
import com.garvozo.eam.gateway.module.controller.agentstatus.AgentImpl;
import com.garvozo.eam.gateway.module.controller.agentstatus.AgentSystemInfo;
import com.garvozo.eam.gateway.services.licensing.EamLicenseManager;
import com.garvozo.ignition.common.gson.Gson;
import com.garvozo.ignition.common.gson.GsonBuilder;
import com.garvozo.ignition.common.util.LoggerEx;
import com.garvozo.ignition.gateway.model.GatewayContext;
import com.garvozo.metro.api.ServerId;
import com.garvozo.metro.api.versioning.VersionAdapter;
import com.garvozo.metro.utils.StringUtils;

import java.io.IOException;

import org.apache.log4j.LogManager;
import org.apache.log4j.Logger;

public class StatusEventServiceImpl implements StatusEventService
{

    /**
     * One shared Gson instance with default settings, used to decode version 2 and later threshold
     * JSON straight into EventThresholds.
     */
    private static final Gson GSON = new GsonBuilder().create();

    private final GatewayContext context;
    private ControllerHook controllerHook;
    private EamLicenseManager eamLicenseManager;

    private final LoggerEx logger = LoggerEx.newBuilder().build("EAM.Services.StatusEventService");


    public StatusEventServiceImpl(GatewayContext context) {
        this.context = context;
    }

    /**
     * Takes the gateway context from the controller hook, so the hook must be non-null.
     */
    public StatusEventServiceImpl(ControllerHook controllerHook, EamLicenseManager eamLicenseManager) {
        this.controllerHook = controllerHook;
        this.context = controllerHook.getGatewayContext();
        this.eamLicenseManager = eamLicenseManager;
    }

    /**
     * Returns "Approved" after storing the info and reconciling licenses. Returns "Not approved"
     * when the agent is unknown or not approved, and then nothing is stored or reconciled. Any
     * unchecked exception from the license reconciliation reaches the caller.
     */
    @Override
    public String reportSystemInfo(AgentSystemInfo systemInfo) {
        String result = null;
        ServerId serverId = systemInfo.getServerId();

        AgentImpl agent = (AgentImpl) controllerHook.getAgentModel().getAgent(serverId, true);
        if ((agent != null) && agent.isApproved()) {
            agent.updateSystemInfo(systemInfo);

            eamLicenseManager.maybeUpdateLicense(systemInfo);
            result = "Approved";

        } else {
            result = "Not approved";
        }

        return result;
    }

    /**
     * Older-format entry point: the JSON is converted with AgentImpl.from81EventThresholds rather
     * than Gson. Blank input and any conversion or update failure are logged as errors and
     * swallowed, so the caller never sees an exception.
     */
    @Override
    public void updateEventThresholds(String thresholdJson) {
        if (logger.isDebugEnabled()) {
            logger.debugf("Received updated agent event threshold settings: %s", thresholdJson);
        }

        try {
            if (StringUtils.isBlank(thresholdJson)) {
                // Thrown only to reach the catch below, which logs it like any other failure.
                throw new IOException("Received empty event thresholds settings");
            }

            EventThresholds updated = AgentImpl.from81EventThresholds(thresholdJson, logger);
            EAMGatewayHook.getInstance().getEventThresholdsHandler().updateResource(updated);
        } catch (Exception e2) {
            logger.error("Error updating agent event threshold settings.", e2);
        }
    }

    /**
     * The version check sits before the try block. A version below 2, for example 1, therefore
     * reaches the caller as IllegalArgumentException instead of being logged and swallowed like
     * the other failures.
     */
    @Override
    public void updateEventThresholds(String thresholdJson, int version) {
        if (version < 2) {
            throw new IllegalArgumentException("Version must be at least 2 to use this method");
        }

        try {
            if (logger.isDebugEnabled()) {
                logger.debugf("Received updated agent event threshold settings: %s", thresholdJson);
            }

            if (StringUtils.isBlank(thresholdJson)) {
                throw new IOException("Received empty event thresholds settings");
            }

            EventThresholds updated = GSON.fromJson(thresholdJson, EventThresholds.class);
            EAMGatewayHook.getInstance().getEventThresholdsHandler().updateResource(updated);
        } catch (Exception e) {
            logger.error("Error updating agent event threshold settings.", e);
        }
    }


    /**
     * Metrics from an unknown or unapproved sender are dropped, leaving only a debug message on a
     * separate data-receiver logger.
     */
    @Override
    public void postAgentMetrics(ServerId sourceServerAddr, AgentMetricsReport report) {
        AgentImpl agent = (AgentImpl) controllerHook.getAgentModel().getAgent(sourceServerAddr, true);
        if ((agent != null) && agent.isApproved()) {
            agent.updateMetrics(report);
        } else {
            Logger receiverLogger = LogManager.getLogger("EAM.Agents.DataReceiver");
            receiverLogger.debug(String.format("Update received for unknown or unapproved server '%s'", sourceServerAddr));
        }
    }

    public static class EventVersionAdapter implements VersionAdapter { }
}
