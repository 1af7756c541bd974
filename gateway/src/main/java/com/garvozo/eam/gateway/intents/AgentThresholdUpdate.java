/*
 * Applies event-threshold settings pushed to this agent as a JSON string. Blank payloads are
 * rejected. Otherwise the text is converted with AgentImpl's helper for that format and stored
 * through the singleton resource handler. Any failure, including the blank case, is logged once
 * and rethrown to the intent framework, and nothing is stored in that case.
 */
package com.garvozo.eam.gateway.intents;

import com.garvozo.eam.gateway.module.controller.EventThresholds;
import com.garvozo.eam.gateway.module.controller.agentstatus.AgentImpl;
import com.garvozo.ignition.common.gson.Gson;
import com.garvozo.ignition.common.gson.GsonBuilder;
import com.garvozo.ignition.common.util.LoggerEx;
import com.garvozo.ignition.gateway.config.SingletonResourceHandler;
import com.garvozo.metro.api.Intent;
import com.garvozo.metro.api.IntentInfo;
import com.garvozo.metro.api.ServerId;
import com.garvozo.metro.utils.StringUtils;

import java.io.IOException;

@IntentInfo(
    system = "EAM",
    task = "agentThresholdUpdate",
    description = "Updates system health threshold levels on an agent"
)
public class AgentThresholdUpdate implements Intent<String, Void> {

    public static final String NAME = "AGENT_THRESHOLD_UPD";
    private static final Gson GSON = new GsonBuilder().create();

    private final LoggerEx logger;

    private final SingletonResourceHandler<EventThresholds> handler;

    public AgentThresholdUpdate(LoggerEx logger, SingletonResourceHandler<EventThresholds> eventThresholdsHandler) {
        this.logger = logger;
        this.handler = eventThresholdsHandler;
    }

    @Override
    public String getName() {
        return NAME;
    }

    @Override
    public Void receive(ServerId sourceServerAddr, String data) throws Exception {
        try {
            logger.debugf("Received updated agent event threshold settings: %s", data);
            // The IOException is thrown inside the try, so it goes through the same
            // log-and-rethrow path as a conversion or storage failure.
            if (StringUtils.isBlank(data)) {
                throw new IOException("Received empty event thresholds settings");
            }

            // The controller posts the legacy PascalCase JSON on this queue.
            EventThresholds updated = AgentImpl.from81EventThresholds(data, logger);
            // The handler is given the converted object, not the raw JSON, so a payload that fails
            // conversion never reaches storage.
            handler.updateResource(updated);
        } catch (Exception e) {
            logger.error("Error updating agent event threshold settings.", e);
            throw e;
        }

        return null;
    }
}
