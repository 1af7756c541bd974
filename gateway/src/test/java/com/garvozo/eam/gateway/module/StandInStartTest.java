/*
 * Starts the gateway with the module hook over a fresh temporary data directory for each test,
 * then checks how the install mode is chosen and changed. An eam-install.properties file written
 * before start is read at start and then moved aside to a hidden .bak copy. An exact Controller
 * selection makes the gateway a controller with a default agent group. A lowercase value is
 * consumed the same way but leaves the hook in setup mode. The last test switches modes at runtime
 * through the settings route and checks that the agents API answers 403 outside Controller mode
 * and 200 in it.
 */
package com.garvozo.eam.gateway.module;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.ServerSocket;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import com.garvozo.eam.gateway.module.setup.SetupHook;
import com.garvozo.ignition.common.gson.JsonObject;
import com.garvozo.ignition.common.gson.JsonParser;
import com.garvozo.ignition.gateway.host.StandInGateway;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The stand-in gateway started in this JVM with the module's hook, over its HTTP routes. */
class StandInStartTest {
    /**
     * The module-settings resource; its JSON holds the mode under config.installMode.
     */
    private static final String SETTINGS = "/data/api/v1/resources/com.garvozo.eam/module-settings";
    private static final HttpClient HTTP = HttpClient.newHttpClient();

    @TempDir
    Path data;

    private int port;

    /**
     * Picks a free port by binding port 0 and closing the socket, then starts the gateway on it;
     * any install file must already be in the data directory when this runs.
     */
    private StandInGateway start() throws Exception {
        try (ServerSocket s = new ServerSocket(0)) {
            port = s.getLocalPort();
        }
        StandInGateway gateway = new StandInGateway("Gw", data.toFile(), port, List.of());
        gateway.start(EAMGatewayHook::new);
        return gateway;
    }

    private HttpResponse<String> send(String method, String path, String body) throws Exception {
        return HTTP.send(HttpRequest.newBuilder(URI.create("http://127.0.0.1:" + port + path))
            .method(method, body == null ? HttpRequest.BodyPublishers.noBody() : HttpRequest.BodyPublishers.ofString(body))
            .build(), HttpResponse.BodyHandlers.ofString());
    }

    @Test
    void installFileMakesAController() throws Exception {
        // Written before start because the hook reads the selection while starting.
        Files.writeString(data.resolve("eam-install.properties"), "setup.installSelection=Controller\n");
        StandInGateway gateway = start();
        try {
            assertTrue(EAMGatewayHook.isController());
            // The install file is consumed: only the hidden .bak copy remains after start.
            assertTrue(Files.exists(data.resolve(".eam-install.properties.bak")));
            assertFalse(Files.exists(data.resolve("eam-install.properties")));
            HttpResponse<String> settings = send("GET", SETTINGS, null);
            assertEquals(200, settings.statusCode());
            assertEquals("Controller", JsonParser.parseString(settings.body()).getAsJsonObject()
                .getAsJsonObject("config").get("installMode").getAsString());
            HttpResponse<String> groups = send("GET", "/data/api/v1/resources/com.garvozo.eam/agent-group", null);
            // Controller mode brings an agent group named Default Group with it.
            assertTrue(groups.body().contains("\"Default Group\""), groups.body());
            HttpResponse<String> quarantined = send("GET", "/data/eam/api/v1/quarantined-agents", null);
            assertEquals(200, quarantined.statusCode());
            // A new controller has no quarantined agents, so the list is an empty JSON array.
            assertEquals("[]", quarantined.body());
        } finally {
            gateway.stop();
        }
    }

    @Test
    void aLowerCaseInstallSelectionLeavesSetupMode() throws Exception {
        // The selection is matched case-sensitively: "controller" is not taken as Controller, yet
        // the file is still moved aside.
        Files.writeString(data.resolve("eam-install.properties"), "setup.installSelection=controller\n");
        StandInGateway gateway = start();
        try {
            assertTrue(EAMGatewayHook.getInstance().getInstallTypeHook() instanceof SetupHook);
            assertTrue(Files.exists(data.resolve(".eam-install.properties.bak")));
            assertFalse(Files.exists(data.resolve("eam-install.properties")));
            assertEquals("NotInstalled", JsonParser.parseString(send("GET", SETTINGS, null).body()).getAsJsonObject()
                .getAsJsonObject("config").get("installMode").getAsString());
            // Outside Controller mode the agents API refuses with 403 instead of 404.
            assertEquals(403, send("GET", "/data/eam/api/v1/agents", null).statusCode());
        } finally {
            gateway.stop();
        }
    }

    @Test
    void settingsWrittenThroughTheConfigRouteSwitchTheMode() throws Exception {
        StandInGateway gateway = start();
        try {
            assertTrue(EAMGatewayHook.getInstance().getInstallTypeHook() instanceof SetupHook);
            assertEquals(403, send("GET", "/data/eam/api/v1/agents", null).statusCode());

            // Round-trips the stored settings so only installMode changes and every other field is
            // sent back as it was.
            JsonObject settings = JsonParser.parseString(send("GET", SETTINGS, null).body()).getAsJsonObject();
            settings.getAsJsonObject("config").addProperty("installMode", "Controller");
            // The switch to Controller is expected to answer 201, and the hook becomes a
            // controller without a restart.
            assertEquals(201, send("PUT", SETTINGS, settings.toString()).statusCode());
            assertTrue(EAMGatewayHook.isController());
            assertEquals(200, send("GET", "/data/eam/api/v1/agents", null).statusCode());

            settings.getAsJsonObject("config").addProperty("installMode", "NotInstalled");
            // The switch back is expected to answer 200, and the install type hook is replaced by
            // a SetupHook again.
            assertEquals(200, send("PUT", SETTINGS, settings.toString()).statusCode());
            assertTrue(EAMGatewayHook.getInstance().getInstallTypeHook() instanceof SetupHook);
            assertEquals(403, send("GET", "/data/eam/api/v1/agents", null).statusCode());
        } finally {
            gateway.stop();
        }
    }
}
