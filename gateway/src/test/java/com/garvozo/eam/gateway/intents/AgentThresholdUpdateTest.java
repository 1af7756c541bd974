/*
 * Checks that thresholds sent by a controller in the older payload are stored unchanged by
 * AgentThresholdUpdate in a file-backed resource handler.
 */
package com.garvozo.eam.gateway.intents;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.garvozo.eam.gateway.module.EamResourceTypeMetas;
import com.garvozo.eam.gateway.module.controller.EventThresholds;
import com.garvozo.eam.gateway.module.controller.agentstatus.AgentImpl;
import com.garvozo.ignition.common.gson.Gson;
import com.garvozo.ignition.common.util.LoggerEx;
import com.garvozo.ignition.gateway.config.ConfigurationManager;
import com.garvozo.ignition.gateway.config.SingletonResourceHandler;
import com.garvozo.metro.api.ServerId;

import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Thresholds a controller without the newer service posts on the queue, in the older key names. */
class AgentThresholdUpdateTest {

    @TempDir
    Path dir;

    @Test
    void theAgentKeepsTheControllersThresholds() throws Exception {
        // The handler's configuration manager works in the per-test temporary directory.
        SingletonResourceHandler<EventThresholds> handler = SingletonResourceHandler
            .newBuilder(EamResourceTypeMetas.EVENT_THRESHOLDS_META).configurationManager(new ConfigurationManager(dir.toFile())).build();
        EventThresholds sent = new Gson().fromJson("{\"cpuWarning\":11,\"memError\":99,\"connectionWarning\":2,\"alarmOnMetrics\":true}",
            EventThresholds.class);

        // eventThresholdsTo81 with false turns the parsed thresholds into the older message, and
        // its string form is handed to receive as if it came from the server "Ctrl".
        new AgentThresholdUpdate(LoggerEx.newBuilder().build("test"), handler)
            .receive(ServerId.fromString("Ctrl"), AgentImpl.eventThresholdsTo81(sent, false).toString());

        // Compares with EventThresholds equality, so each field that equals checks must survive
        // the conversion and the store.
        assertEquals(sent, handler.getResource());
    }
}
