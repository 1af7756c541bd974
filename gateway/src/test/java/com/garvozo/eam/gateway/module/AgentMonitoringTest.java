/*
 * Runs a controller–agent round trip. The controller starts in this JVM and the agent runs in a
 * child process through AgentProcess. The test drives both through their REST endpoints and also
 * reads the controller's tag provider and health check registry. Each step waits through await,
 * which polls until a condition holds and fails early if the agent process has died. The agent is
 * approved before the test waits for its metrics and lease, and the controller rename comes last.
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
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

import com.garvozo.ignition.common.gson.JsonArray;
import com.garvozo.ignition.common.gson.JsonObject;
import com.garvozo.ignition.common.gson.JsonParser;
import com.garvozo.ignition.gateway.host.StandInGateway;
import com.garvozo.ignition.gateway.model.GatewaySystemProperties;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * A controller in this JVM and an approved agent in a child JVM: the agent's metrics and leased licence reach the
 * controller, and the agent follows the controller's new name. (Edited thresholds reach agents a minute later, by
 * the code's delay: too slow for a test; AgentThresholdUpdateTest covers the agent's side of the older path.)
 */
class AgentMonitoringTest {
    private static final HttpClient HTTP = HttpClient.newHttpClient();
    private static final String SETTINGS = "/data/api/v1/resources/com.garvozo.eam/";

    @TempDir
    Path dir;

    private Process agentProcess;

    private static String send(String method, int port, String path, String body) throws Exception {
        // Returns the body whatever the status code, so callers check content rather than codes; a
        // null body sends an empty request.
        return HTTP.send(HttpRequest.newBuilder(URI.create("http://127.0.0.1:" + port + path))
            .method(method, body == null ? HttpRequest.BodyPublishers.noBody() : HttpRequest.BodyPublishers.ofString(body))
            .build(), HttpResponse.BodyHandlers.ofString()).body();
    }

    private static JsonObject config(int port, String type) throws Exception {
        return JsonParser.parseString(send("GET", port, SETTINGS + type, null)).getAsJsonObject();
    }

    /**
     * Polls every 250 ms and fails once the deadline passes or the child JVM has exited, attaching
     * the agent's log.
     */
    private void await(String what, long seconds, Callable<Boolean> condition) throws Exception {
        long deadline = System.nanoTime() + TimeUnit.SECONDS.toNanos(seconds);
        while (!condition.call()) {
            if (System.nanoTime() > deadline || !agentProcess.isAlive()) {
                fail("No " + what + " in time; agent log:\n" + Files.readString(dir.resolve("agent.log")));
            }
            Thread.sleep(250);
        }
    }

    @Test
    void metricsLicencesAndRenameCrossTheNetwork() throws Exception {
        Path ctrlData = Files.createDirectories(dir.resolve("ctrl"));
        Path agentData = Files.createDirectories(dir.resolve("agent"));
        Files.writeString(ctrlData.resolve("eam-install.properties"), "setup.installSelection=Controller\n");
        // sendStatsInterval=1 keeps the wait for metrics tags short.
        Files.writeString(agentData.resolve("eam-install.properties"),
            "setup.installSelection=Agent\nagent.controllerServerName=Ctrl1\nagent.sendStatsInterval=1\n");
        // Gives the agent one leased licence key to report to the controller.
        Files.writeString(agentData.resolve("leased-activation.json"), "{\"licenses\":[{\"licenseKey\":\"ABCD-EFGH\"}]}");
        // The controller's HTTP port is also the one the agent is told to connect to; the agent's
        // own HTTP port serves its settings.
        int port = AgentProcess.freePort();
        int agentPort = AgentProcess.freePort();
        StandInGateway controller = new StandInGateway("Ctrl1", ctrlData.toFile(), port, List.of());
        try {
            controller.start(EAMGatewayHook::new);
            agentProcess = AgentProcess.start("Agent1", agentData, agentPort, port, null, dir.resolve("agent.log"));
            await("agent in quarantine", 60, () -> send("GET", port, "/data/eam/api/v1/quarantined-agents", null).contains("Agent1"));
            // The agent id is "_0:0:" followed by its name; metrics and the lease are only awaited
            // after this approval.
            send("POST", port, "/data/eam/api/v1/approve-agent/_0:0:Agent1", null);

            var system = controller.getTagManager().getTagProvider("System");
            await("CPU tag", 30, () -> system.readValue("EAM/Agents/Agent1/Independent/Metrics/System/CPU Usage").getValue() != null);
            assertEquals(true, system.readValue("EAM/Agents/Agent1/Independent/IsConnected").getValue());
            await("leased licence resource", 30, () -> send("GET", port, SETTINGS + "leased-license-management", null).contains("Agent1"));
            // The list is fetched again after the wait so the parsed array holds the agent's
            // entry; element 0 is expected to be the key from the activation file.
            JsonArray leased = JsonParser.parseString(send("GET", port, SETTINGS + "leased-license-management", null)).getAsJsonArray();
            assertEquals(JsonParser.parseString("{\"licenseKey\":\"ABCD-EFGH\",\"agentName\":\"Agent1\"}"),
                leased.get(0).getAsJsonObject().get("config"));
            assertEquals("leased", system.readValue("EAM/Agents/Agent1/Independent/platform/LicenseType").getValue());

            // forwarding switched on: the agent's lease goes through the controller to the licence server, which refuses it
            JsonObject agentSettings = config(agentPort, "module-settings");
            agentSettings.getAsJsonObject("config").getAsJsonObject("agentSettings").addProperty("forwardLeasedLicense", true);
            send("PUT", agentPort, SETTINGS + "module-settings", agentSettings.toString());
            // The health check name embeds the leased-licence resource's name, taken from the list
            // read above.
            String health = "eam.leased-licenses.%s.status".formatted(leased.get(0).getAsJsonObject().get("name").getAsString());
            await("leased result on the controller", 30, () -> controller.getHealthCheckRegistry().getNames().contains(health));
            assertEquals(false, controller.getHealthCheckRegistry().runHealthCheck(health).isHealthy());

            controller.getSystemPropertiesManager().setPropertyValue(GatewaySystemProperties.SystemName, "Ctrl2");
            // The controller's system name change must reach the agent, which then stores Ctrl2 as
            // controllerServerId.
            await("agent following the new name", 60, () -> "Ctrl2".equals(config(agentPort, "module-settings")
                .getAsJsonObject("config").getAsJsonObject("agentSettings").get("controllerServerId").getAsString()));
            // split with limit -1 gives one more piece than matches, so more than 2 pieces means
            // at least two approval lines, for example two matches give three pieces: once under
            // Ctrl1 and once after the rename.
            await("agent approved again by Ctrl2", 30, () -> Files.readString(dir.resolve("agent.log"))
                .split("Confirmed that agent is approved", -1).length > 2);
        } finally {
            // The agent stops before the controller; AgentProcess.stop does nothing if start
            // failed and agentProcess is still null.
            AgentProcess.stop(agentProcess);
            controller.stop();
        }
    }
}
