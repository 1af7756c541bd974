/*
 * Starts a controller in this JVM and an agent in a child JVM, then drives the controller's EAM
 * REST API. The test waits for the agent to appear in quarantine, approves it, and waits until it
 * is listed as Connected in the default group. Both waits share one 60-second deadline, and
 * waitOrFail stops early with the agent's log if the child process exits.
 */
package com.garvozo.eam.gateway.module;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.fail;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.TimeUnit;

import com.garvozo.ignition.common.gson.JsonElement;
import com.garvozo.ignition.common.gson.JsonObject;
import com.garvozo.ignition.common.gson.JsonParser;
import com.garvozo.ignition.gateway.host.StandInGateway;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** A controller in this JVM and an agent in a child JVM, joined over the loopback gateway network. */
class AgentRegistrationTest {
    private static final HttpClient HTTP = HttpClient.newHttpClient();
    private static final String AGENT_ID = "_0:0:Agent1";

    @TempDir
    Path dir;

    private int port;

    /**
     * Every request goes to the controller's port under the EAM API path with an empty body;
     * callers read status or body themselves.
     */
    private HttpResponse<String> send(String method, String path) throws Exception {
        return HTTP.send(HttpRequest.newBuilder(URI.create("http://127.0.0.1:" + port + "/data/eam/api/v1/" + path))
            .method(method, HttpRequest.BodyPublishers.noBody()).build(), HttpResponse.BodyHandlers.ofString());
    }

    /**
     * Scans the "items" array of the agents listing by name; null means the agent is not listed
     * yet, which the wait loop treats as not ready.
     */
    private JsonObject agent() throws Exception {
        for (JsonElement e : JsonParser.parseString(send("GET", "agents").body()).getAsJsonObject().getAsJsonArray("items")) {
            if ("Agent1".equals(e.getAsJsonObject().get("name").getAsString())) {
                return e.getAsJsonObject();
            }
        }
        return null;
    }

    @Test
    void agentIsQuarantinedThenApprovedIntoTheDefaultGroup() throws Exception {
        Path ctrlData = Files.createDirectories(dir.resolve("ctrl/data"));
        Path agentData = Files.createDirectories(dir.resolve("agent/data"));
        Files.writeString(ctrlData.resolve("eam-install.properties"), "setup.installSelection=Controller\n");
        Files.writeString(agentData.resolve("eam-install.properties"),
            "setup.installSelection=Agent\nagent.controllerServerName=Ctrl1\nagent.sendStatsInterval=1\n");
        port = AgentProcess.freePort();
        StandInGateway controller = new StandInGateway("Ctrl1", ctrlData.toFile(), port, List.of());
        Process agentProcess = null;
        try {
            controller.start(EAMGatewayHook::new);
            agentProcess = AgentProcess.start("Agent1", agentData, AgentProcess.freePort(), port, null, dir.resolve("agent.log"));

            // Computed once, so the quarantine wait and the connection wait together get 60
            // seconds.
            long deadline = System.nanoTime() + TimeUnit.SECONDS.toNanos(60);
            // Matching the id with its quotes rules out a hit on a longer id that merely contains
            // it.
            while (!send("GET", "quarantined-agents").body().contains("\"" + AGENT_ID + "\"")) {
                waitOrFail(deadline, agentProcess, "the agent in quarantine");
            }
            // 204 is the expected answer to a successful approval.
            assertEquals(204, send("POST", "approve-agent/" + AGENT_ID).statusCode());
            JsonObject agent;
            // Loops until the agent is listed and reports Connected; the failure text includes the
            // last JSON seen, or null.
            while ((agent = agent()) == null || !"Connected".equals(agent.get("statusMessage").getAsString())) {
                waitOrFail(deadline, agentProcess, "the approved agent Connected, last: " + agent);
            }
            assertEquals("Default Group", agent.get("groupName").getAsString());
            assertEquals(AGENT_ID, agent.get("serverId").getAsString());
            // Once approved, the agent must be gone from quarantine, leaving an empty JSON array.
            assertEquals("[]", send("GET", "quarantined-agents").body());
        } finally {
            AgentProcess.stop(agentProcess);
            controller.stop();
        }
    }

    /**
     * Sleeps 250 ms per step; fails when past the deadline or when the agent process has died, so
     * a crashed agent does not cost the whole timeout.
     */
    private void waitOrFail(long deadline, Process agentProcess, String what) throws Exception {
        if (System.nanoTime() > deadline || !agentProcess.isAlive()) {
            fail("No " + what + " in time; agent log:\n" + Files.readString(dir.resolve("agent.log")));
        }
        Thread.sleep(250);
    }
}
