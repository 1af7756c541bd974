/*
 * Runs one controller gateway for the whole class, started from an install file that also names
 * the LocalH2 datasource and the eam_events table. Tests share that gateway and its stored state,
 * so each uses its own agent names and groups. Agents are simulated by calling the controller's
 * own StatusEventService and LicensingService on its server address, so calls arrive as a remote
 * agent's would. Results are read back four ways: REST resources, System tags, active alarms, and
 * Jython run through the script console. Each agent must first post a report to be quarantined and
 * then be approved before it is monitored.
 */
package com.garvozo.eam.gateway.module.controller;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.garvozo.eam.gateway.events.CommonEvents;
import com.garvozo.eam.gateway.events.EventInstance;
import com.garvozo.eam.gateway.metrics.AgentMetricsReport;
import com.garvozo.eam.gateway.module.EAMGatewayHook;
import com.garvozo.eam.gateway.module.agent.events.CpuAgentStatus;
import com.garvozo.eam.gateway.module.agent.events.MemoryAgentStatus;
import com.garvozo.eam.gateway.module.controller.agentstatus.AgentModel;
import com.garvozo.eam.gateway.module.controller.agentstatus.AgentSystemInfo;
import com.garvozo.eam.gateway.services.LicensingService;
import com.garvozo.eam.gateway.services.StatusEventService;
import com.garvozo.eam.events.EventLevel;
import com.garvozo.ignition.common.gson.JsonObject;
import com.garvozo.ignition.common.gson.JsonParser;
import com.garvozo.ignition.common.model.Version;
import com.garvozo.ignition.common.resourcecollection.PushException;
import com.garvozo.ignition.common.tags.model.TagProvider;
import com.garvozo.ignition.gateway.alarming.AlarmEvent;
import com.garvozo.ignition.gateway.datasource.SRConnection;
import com.garvozo.ignition.gateway.host.StandInGateway;
import com.garvozo.ignition.gateway.script.ScriptConsoleServlet;
import com.garvozo.metro.api.ServerId;

import java.net.ServerSocket;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Date;
import java.util.List;
import java.util.Set;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** A controller in this JVM; its agents report through the controller's own StatusEventService, as a remote agent's calls arrive. */
class ControllerMonitoringTest {
    private static final String RESOURCES = "/data/api/v1/resources/com.garvozo.eam/";
    private static final HttpClient HTTP = HttpClient.newHttpClient();

    /**
     * Static so the single gateway started in start keeps one data directory for all tests.
     */
    @TempDir
    static Path data;

    private static StandInGateway gateway;
    private static int port;

    @BeforeAll
    static void start() throws Exception {
        // Beyond the Controller selection, the two properties pick where agent events are stored;
        // the first test counts rows in eam_events to confirm it.
        Files.writeString(data.resolve("eam-install.properties"),
            "setup.installSelection=Controller\ncontroller.datasource=LocalH2\ncontroller.eventTableName=eam_events\n");
        try (ServerSocket s = new ServerSocket(0)) {
            port = s.getLocalPort();
        }
        gateway = new StandInGateway("Ctrl", data.toFile(), port, List.of());
        gateway.start(EAMGatewayHook::new);
    }

    @AfterAll
    static void stop() {
        gateway.stop();
    }

    /**
     * Looks the service up on this gateway's own server address, so the call goes through the
     * controller's network service manager rather than straight to the hook.
     */
    private static <T> T service(Class<T> type) {
        return gateway.getGatewayNetworkManager().getServiceManager()
            .getService(gateway.getGatewayNetworkManager().getServerAddress(), type).get();
    }

    private static ControllerHook controller() {
        return EAMGatewayHook.getInstance().getControllerHook();
    }

    private static HttpResponse<String> send(String method, String path, String body) throws Exception {
        return HTTP.send(HttpRequest.newBuilder(URI.create("http://127.0.0.1:" + port + path))
            .method(method, body == null ? HttpRequest.BodyPublishers.noBody() : HttpRequest.BodyPublishers.ofString(body))
            .build(), HttpResponse.BodyHandlers.ofString());
    }

    /** The agent asks (and is quarantined), the user approves it, then it moves to the group. */
    private static ServerId approvedAgent(String name, String group) throws Exception {
        ServerId id = ServerId.fromString(name);
        AgentModel model = controller().getAgentModel();
        service(StatusEventService.class).postAgentMetrics(id, new AgentMetricsReport());
        assertTrue(model.isAgentQuarantined(id));
        model.approveAgent(id);
        if (group != null) {
            if (send("GET", RESOURCES + "agent-group/" + group.replace(" ", "%20"), null).statusCode() == 404) {
                assertEquals(201, send("POST", RESOURCES + "agent-group", "{\"name\":\"" + group + "\",\"config\":{}}").statusCode());
            }
            moveAgent(name, group);
        }
        return id;
    }

    /**
     * Minimal system info: the version is read back later as a tag, and the browser URL and empty
     * project list only fill required fields.
     */
    private static AgentSystemInfo systemInfo(ServerId id) {
        AgentSystemInfo info = new AgentSystemInfo();
        info.setServerId(id);
        info.setVersion(Version.parse("8.3.0"));
        info.setBrowserUrl("http://127.0.0.1:1");
        info.setProjectDetails(List.of());
        return info;
    }

    /**
     * The serverId is sent in its encoded form, the _0:0: prefix plus the agent name, matching
     * encodedServerId in the agents-by-group output.
     */
    private static void moveAgent(String name, String group) throws Exception {
        assertEquals(200, send("PUT", RESOURCES + "agent-management/" + name,
            "{\"config\":{\"serverId\":\"_0:0:" + name + "\",\"groupName\":\"" + group + "\"}}").statusCode());
    }

    /**
     * Wraps the threshold JSON in a config object; either 200 or 201 is accepted as success.
     */
    private static void setThresholds(String json) throws Exception {
        int status = send("PUT", RESOURCES + "event-thresholds", "{\"config\":" + json + "}").statusCode();
        assertTrue(status == 200 || status == 201, "PUT thresholds: " + status);
    }

    /**
     * Reads the raw value at a path of the System tag provider, without its quality or timestamp.
     */
    private static Object tag(String path) {
        TagProvider system = gateway.getTagManager().getTagProvider("System");
        return system.readValue(path).getValue();
    }

    /**
     * Runs the Jython script through the script console servlet with this gateway's script and tag
     * managers, and returns what it printed.
     */
    private static String console(String script) {
        return new ScriptConsoleServlet(gateway.getScriptManager(), gateway.getTagManager()).run(script);
    }

    /**
     * Keeps only alarms whose display path starts with the agent name and a slash, so an agent
     * named M1 does not pick up M10's alarms, and sorts them so lists compare in a fixed order.
     */
    private static List<String> activeAlarms(String agent) {
        return gateway.getAlarmManager().getActiveAlarms().stream().map(AlarmEvent::getDisplayPath)
            .filter(p -> p.startsWith(agent + "/")).sorted().toList();
    }

    @Test
    void metricsOverThresholdsBecomeTagsStoredEventsAndAlarms() throws Exception {
        ServerId id = approvedAgent("M1", null);
        AgentSystemInfo info = systemInfo(id);
        // An approved agent's system info report is answered with Approved, and its version
        // appears as a tag.
        assertEquals("Approved", service(StatusEventService.class).reportSystemInfo(info));
        assertEquals("8.3.0", tag("EAM/Agents/M1/Independent/platform/Version"));

        // the agent's own statuses, measured on this JVM: any CPU use is over -1, any memory use over -2 and -1
        AgentMetricsReport report = new AgentMetricsReport();
        // CPU warns at -1 and errors at 1000, so any load gives a warning only; memory at -2 and
        // -1 gives both a warning and an error.
        new CpuAgentStatus(gateway, -1, 1000).poll(report);
        new MemoryAgentStatus(gateway, -2, -1).poll(report);
        service(StatusEventService.class).postAgentMetrics(id, report);
        assertTrue(tag("EAM/Agents/M1/Independent/Metrics/System/CPU Usage") instanceof Number);
        assertTrue(tag("EAM/Agents/M1/Independent/Metrics/System/Memory Usage") instanceof Number);
        assertEquals(List.of(), activeAlarms("M1"), "alarmOnMetrics is off by default");

        String rows = console("""
            h = system.eam.queryAgentHistory(agentIds=['M1'])
            for r in range(h.rowCount): print h.getValueAt(r, 'event_type'), h.getValueAt(r, 'event_level')
            """);
        // Compared as a set because the query's row order is not checked here; three events, one
        // cpu and two mem.
        assertEquals(Set.of("cpu WARNING", "mem WARNING", "mem ERROR"), Set.of(rows.trim().split("\n")), rows);
        try (SRConnection c = gateway.getDatasourceManager().getConnection("LocalH2")) {
            assertEquals(3L, ((Number) c.runPrepQuery("SELECT COUNT(*) FROM eam_events WHERE \"agent_name\" = ?", "M1")
                .getValueAt(0, 0)).longValue(), "the configured event table holds them");
        }

        // With alarmOnMetrics on, only memory is polled this time, giving one alarm per level.
        setThresholds("{\"alarmOnMetrics\":true,\"cpuWarning\":-1,\"memWarning\":-2,\"memError\":-1}");
        report = new AgentMetricsReport();
        new MemoryAgentStatus(gateway, -2, -1).poll(report);
        service(StatusEventService.class).postAgentMetrics(id, report);
        assertEquals(List.of("M1/mem [ERROR]", "M1/mem [WARNING]"), activeAlarms("M1"));

        // Dropping the thresholds clears the alarms, but the same report, polled against the local
        // -2 and -1 thresholds, raises both again when reposted.
        setThresholds("{\"alarmOnMetrics\":true}");
        assertEquals(List.of(), activeAlarms("M1"), "new thresholds release the alarms");
        service(StatusEventService.class).postAgentMetrics(id, report);
        assertEquals(2, activeAlarms("M1").size());
        // Sending enabled false for the agent takes its approval away.
        assertEquals(200, send("PUT", RESOURCES + "agent-management/M1",
            "{\"enabled\":false,\"config\":{\"serverId\":\"_0:0:M1\",\"groupName\":\"Default Group\"}}").statusCode());
        assertEquals(List.of(), activeAlarms("M1"), "an agent that loses its approval releases its alarms");
    }

    @Test
    void historyQueryFiltersByGroupAgentTimeAndLimit() throws Exception {
        // Each agent gets events 1, 2, 3 and 600 minutes old. H2's are 1000 ms older, so for
        // minutes 2 H2's event is at now − 121000 against H1's now − 120000, and newest-first
        // order puts H1 before H2.
        ServerId h1 = approvedAgent("H1", "Hist A");
        ServerId h2 = approvedAgent("H2", "Hist B");
        long now = System.currentTimeMillis();
        for (int minutes : new int[] {1, 2, 3, 600}) {
            for (ServerId id : List.of(h1, h2)) {
                long time = now - minutes * 60_000L - (id == h1 ? 0 : 1000);
                controller().getAgentEventManager().updateEvent(id, new EventInstance(CommonEvents.AGENT_ACTIVITY_MONITOR,
                    "m" + minutes, EventLevel.WARNING, minutes == 2 && id == h1 ? "Disconnect requested by agent." : null)
                    .setTimeStamp(new Date(time)));
            }
        }
        // The percent signs are doubled because the script passes through formatted; 'H%%' reaches
        // the query as 'H%', which the expected output shows matching both H1 and H2.
        String out = console("""
            from java.util import Date
            def show(h): print ','.join(['%%s:%%s' %% (h.getValueAt(r, 'agent_name'), h.getValueAt(r, 'event_source')) for r in range(h.rowCount)])
            show(system.eam.queryAgentHistory(groupIds=['Hist B']))
            show(system.eam.queryAgentHistory(agentIds=['Nobody']))
            show(system.eam.queryAgentHistory(agentIds=['H%%'], limit=3))
            show(system.eam.queryAgentHistory(['Hist A'], ['H1'], Date(%d), Date(%d)))
            show(system.eam.queryAgentHistory(agentIds=['H1'], startDate=Date(0)))
            """.formatted(now - 3 * 60_000L, now - 60_000L));
        // The default window leaves out the 600-minute events and only startDate=Date(0) brings
        // them back. The two-date query runs from now − 180000 to now − 60000, keeping m3 at the
        // start and dropping m1 at the end, so the start counts and the end does not.
        assertEquals(List.of(
            "H2:m1,H2:m2,H2:m3",
            "",
            "H1:m1,H2:m1,H1:m2",
            "H1:m2,H1:m3",
            "H1:m1,H1:m2,H1:m3,H1:m600"), List.of(out.trim().split("\n")), out);
    }

    @Test
    void groupsMoveRenameAndFallBackToTheDefaultGroup() throws Exception {
        approvedAgent("G1", "North");
        assertEquals("North", tag("EAM/Agents/G1/Independent/AgentGroup"));
        assertTrue(send("GET", "/data/eam/api/v1/agents-by-group", null).body().replaceAll("\\s", "")
            .contains("{\"name\":\"North\",\"agents\":[{\"encodedServerId\":\"_0:0:G1\",\"descriptiveServerId\":\"G1\"}]}"));

        // Renaming the group through PUT carries its agent along: both the stored agent resource
        // and the AgentGroup tag follow.
        assertEquals(200, send("PUT", RESOURCES + "agent-group/North", "{\"name\":\"South\",\"config\":{}}").statusCode());
        assertEquals("South", controller().getAgentMgmtResource(ServerId.fromString("G1")).orElseThrow().config().getGroupName());
        assertEquals("South", tag("EAM/Agents/G1/Independent/AgentGroup"));

        // Deleting a group sends its agents back to Default Group, which itself cannot be deleted
        // and throws PushException.
        assertEquals(204, send("DELETE", RESOURCES + "agent-group/South", null).statusCode());
        assertEquals("Default Group", controller().getAgentMgmtResource(ServerId.fromString("G1")).orElseThrow().config().getGroupName());
        assertEquals("Default Group", tag("EAM/Agents/G1/Independent/AgentGroup"));
        assertThrows(PushException.class, () -> gateway.getConfigurationManager().delete(AgentGroup.resourceType.subPath("Default Group")));
        assertTrue(console("print system.eam.getGroups()").contains("Default Group"));
    }

    @Test
    void reportedKeysBecomeLicenceResourcesOfTheAgent() throws Exception {
        ServerId l1 = approvedAgent("L1", null);
        ServerId l2 = approvedAgent("L2", null);
        AgentSystemInfo info = systemInfo(l1);
        info.setLicenseKey("ABC-DEF");
        info.setLeasedLicenseKeys(Set.of("ABCD-EFGH"));
        service(StatusEventService.class).reportSystemInfo(info);
        // The hardware key and the leased key become one resource each, recording the reporting
        // agent's name.
        assertEquals("{\"licenseKey\":\"ABC-DEF\",\"agentName\":\"L1\"}", licences("hw-license-management"));
        assertEquals("{\"licenseKey\":\"ABCD-EFGH\",\"agentName\":\"L1\"}", licences("leased-license-management"));

        info.setLicenseKey(null);
        service(StatusEventService.class).reportSystemInfo(info);
        // Reporting no key keeps the resource but drops its agentName.
        assertEquals("{\"licenseKey\":\"ABC-DEF\"}", licences("hw-license-management"), "the dropped key stays, unassigned");
        String hwName = JsonParser.parseString(send("GET", RESOURCES + "hw-license-management", null).body())
            .getAsJsonArray().get(0).getAsJsonObject().get("name").getAsString();

        info.setServerId(l2);
        info.setLicenseKey("ABC-DEF");
        info.setLeasedLicenseKeys(Set.of());
        service(StatusEventService.class).reportSystemInfo(info);
        assertEquals("{\"licenseKey\":\"ABC-DEF\",\"agentName\":\"L2\"}", licences("hw-license-management"));
        // The same key reported by L2 reuses the existing resource under the same name and
        // reassigns it.
        assertTrue(send("GET", RESOURCES + "hw-license-management/" + hwName, null).body().contains("L2"), "reused");

        // an agent's leased request, forwarded here, goes on to the licence server, which refuses it
        Exception refused = assertThrows(Exception.class, () -> service(LicensingService.class).createNonce(new byte[] {1}));
        assertTrue(refused.getMessage().contains("refused"), refused.toString());
        JsonObject result = new JsonObject();
        // A leased activation result as posted back for an agent, with zero times, an Inactive
        // status and the problem text.
        for (String key : List.of("nextCheck", "expiration")) {
            result.addProperty(key, 0L);
        }
        result.addProperty("licenseKey", "ABCD-EFGH");
        result.addProperty("status", "Inactive");
        result.addProperty("sessionId", "");
        result.addProperty("problem", "refused");
        result.addProperty("agentServerId", l1.toEncodedString());
        service(LicensingService.class).postLeasedActivationResult(result.toString());
        String leasedName = JsonParser.parseString(send("GET", RESOURCES + "leased-license-management", null).body())
            .getAsJsonArray().get(0).getAsJsonObject().get("name").getAsString();
        // The Inactive result makes the health check named after that leased resource report
        // unhealthy.
        assertFalse(gateway.getHealthCheckRegistry().runHealthCheck("eam.leased-licenses.%s.status".formatted(leasedName)).isHealthy());
    }

    /**
     * Asserts exactly one resource of the type exists, which holds because only this test writes
     * licences, and returns its config as JSON text.
     */
    private static String licences(String type) throws Exception {
        var list = JsonParser.parseString(send("GET", RESOURCES + type, null).body()).getAsJsonArray();
        assertEquals(1, list.size(), list.toString());
        return list.get(0).getAsJsonObject().get("config").toString();
    }

    @Test
    void scriptConsoleRunsSystemEam() throws Exception {
        approvedAgent("S1", "Script G");
        // S1 never connected, so its row shows False and the connected filter returns no rows; an
        // unknown task reports its failure in errors rather than raising.
        String out = console("""
            print system.eam.isController()
            ds = system.eam.queryAgentStatus(groupIds=['Script G'])
            print ds.rowCount, ds.getValueAt(0, 'AgentName'), ds.getValueAt(0, 'IsConnected')
            print system.eam.queryAgentStatus(groupIds=['Script G'], isConnected=True).rowCount
            print system.eam.runTask('nope').errors
            """);
        assertEquals(List.of("True", "1 S1 False", "0", "[Task 'nope' threw exception: Resource for task 'nope' not found.]"),
            List.of(out.trim().split("\n")), out);
    }
}
