/*
 * Runs a controller gateway inside the test JVM and an agent gateway as a child process on a
 * second free port, then approves the agent over HTTP. Each test drives one kind of task: it
 * creates the task through the task resource route and polls the task history until entries
 * appear. The tests share the static temporary folder, ports, controller and agent process, so the
 * numbered order matters. The restore test uses the backup archived by the backup test, and
 * restart counts in the agent log add up across tests. The helpers at the end wrap the HTTP calls
 * and polling, with a 90-second limit.
 */
package com.garvozo.eam.gateway.tasks;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.stream.IntStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

import com.garvozo.eam.gateway.module.AgentProcess;
import com.garvozo.eam.gateway.module.EAMGatewayHook;
import com.garvozo.eam.gateway.module.controller.agentstatus.Agent;
import com.garvozo.eam.scripting.EAMScriptingProxy;
import com.garvozo.ignition.common.Dataset;
import com.garvozo.ignition.common.gson.JsonArray;
import com.garvozo.ignition.common.gson.JsonElement;
import com.garvozo.ignition.common.gson.JsonObject;
import com.garvozo.ignition.common.gson.JsonParser;
import com.garvozo.ignition.common.tags.config.CollisionPolicy;
import com.garvozo.ignition.common.tags.paths.BasicTagPath;
import com.garvozo.ignition.gateway.host.StandInGateway;
import com.garvozo.metro.api.ServerId;
import com.garvozo.metro.api.ServerState;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;
import org.junit.jupiter.api.io.TempDir;

/**
 * A controller in this JVM and an approved agent in a second stand-in gateway process, both at
 * platform 8.3.0; each task is created through the config route and followed in the task history.
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class TaskRunTest {
    /**
     * A single client serves every call to the controller and the agent.
     */
    private static final HttpClient HTTP = HttpClient.newHttpClient();
    /**
     * Resource route for task definitions: POST creates one (201 expected), GET by name reads it,
     * and a one-shot task answers 404 once it has been removed.
     */
    private static final String TASKS = "/data/api/v1/resources/com.garvozo.eam/eam-tasks";
    /**
     * Prefix of the module's own API, used for history, scheduling, uploads, retries and
     * agent-management queries.
     */
    private static final String API = "/data/eam/api/v1/";
    /**
     * The agent's server id in the string form that the routes and task settings use; awaitRunning
     * parses it with ServerId.fromString.
     */
    private static final String AGENT = "_0:0:Agent";
    /**
     * Template for one view resource in project P: the first %s is the resource path and the
     * second is the JSON entries of its files, left empty for Shared.
     */
    private static final String VIEW = "{\"collection\":\"P\",\"module\":\"com.garvozo.perspective\",\"type\":\"views\",\"path\":\"%s\","
        + "\"attributes\":{},\"files\":{%s}}";

    /**
     * Static, so one folder holds both gateways' data for all tests and each test sees what
     * earlier ones left there.
     */
    @TempDir
    static Path dir;
    static StandInGateway controller;
    static Process agent;
    static int port;
    static int agentPort;

    @BeforeAll
    static void start() throws Exception {
        // port is for the controller; agentPort is for the agent's own web server, which the tag
        // test calls directly.
        port = AgentProcess.freePort();
        agentPort = AgentProcess.freePort();
        Path data = Files.createDirectories(dir.resolve("ctrl/data"));
        // The install file makes this gateway the controller, with a LocalH2 datasource.
        Files.writeString(data.resolve("eam-install.properties"), "setup.installSelection=Controller\ncontroller.datasource=LocalH2\n");
        Files.createDirectories(data.resolve("projects"));
        // Project P has the views Main, Shared and Shared/Panel; the project test and the resource
        // test send it to the agent.
        Files.writeString(data.resolve("projects/P.json"), "{\"manifests\":[{\"name\":\"P\",\"title\":\"P\",\"description\":\"\","
            + "\"enabled\":true,\"inheritable\":false,\"parent\":null}],\"resources\":[" + VIEW.formatted("Main", "\"view.json\":\"e30=\"")
            + "," + VIEW.formatted("Shared", "") + "," + VIEW.formatted("Shared/Panel", "\"view.json\":\"e30=\"") + "]}");
        Path home = Files.createDirectories(dir.resolve("agent/data")).getParent();
        // The agent's install file names Ctrl as its controller, which matches the controller
        // gateway's name.
        Files.writeString(home.resolve("data/eam-install.properties"),
            "setup.installSelection=Agent\nagent.controllerServerName=Ctrl\nagent.sendStatsInterval=1\n");
        // An empty native wrapper library under lib; the upgrade zip in the upgrade test carries a
        // file of the same name.
        Files.createDirectories(home.resolve("lib"));
        Files.writeString(home.resolve("lib/libwrapper-linux-x86-64.so"), "");

        // The property applies only to the controller in this JVM. The agent runs in a separate
        // JVM, so it receives the same value as a -D option. stop clears the property again.
        System.setProperty("platform.version", "8.3.0");
        controller = new StandInGateway("Ctrl", data.toFile(), port, List.of());
        controller.start(EAMGatewayHook::new);
        // java.io.tmpdir points into agent/tmp, where the upgrade test later looks for the sent
        // zip.
        agent = AgentProcess.start("Agent", home.resolve("data"), agentPort, port, home.toFile(), home.resolve("agent.log"),
            "-Dplatform.version=8.3.0", "-Djava.io.tmpdir=" + Files.createDirectories(home.resolve("tmp")));
        // The agent process is destroyed even if the JVM exits without reaching stop.
        Runtime.getRuntime().addShutdownHook(new Thread(agent::destroy));
        // The agent first shows up in the quarantine list. Approving it returns an empty body, and
        // no task is created until awaitRunning sees the agent up.
        await(() -> send("GET", API + "quarantined-agents", null).contains(AGENT));
        assertEquals("", send("POST", API + "approve-agent/" + AGENT, null));
        awaitRunning();
    }

    @AfterAll
    static void stop() throws Exception {
        // The null checks cover a start that failed before assigning, and waitFor lets the agent
        // process end before the shared temporary folder is removed.
        if (agent != null) {
            agent.destroy();
            agent.waitFor();
        }
        if (controller != null) {
            controller.stop();
        }
        System.clearProperty("platform.version");
    }

    @Test
    @Order(1)
    void backupIsArchivedPerAgentWithItsManifest() throws Exception {
        // A backup aimed at Default Group, which the retry test shows the agent belongs to, with
        // one backup at a time.
        task("backup", "eam_backup", "Immediate", null, "{\"targetGroups\":[\"Default Group\"],\"concurrentBackups\":1}");
        assertEquals("Success", level(awaitHistory("backup", 1).get(0)));
        // Queries agent events from the epoch to a minute ahead and expects exactly one row in the
        // task category. This is the first task of the run.
        Dataset events = EAMGatewayHook.getInstance().getControllerHook().getAgentEventManager()
            .queryEvents(null, new Date(0), new Date(System.currentTimeMillis() + 60_000), 0, 0);
        assertEquals(1, IntStream.range(0, events.getRowCount()).filter(r -> "task".equals(events.getValueAt(r, "event_category"))).count());
        // archived-backups lists the agent's backups, and filePath is relative to archiveRoot.
        JsonObject archived = JsonParser.parseString(send("GET", API + "storage/archived-backups?serverids=" + AGENT, null))
            .getAsJsonArray().get(0).getAsJsonObject();
        File gwbk = new File(archiveRoot(), archived.get("filePath").getAsString());
        // The manifest is stored beside the backup file, and the backup is a zip holding
        // backupinfo.xml and the module's settings resource.
        assertTrue(new File(gwbk.getParentFile(), "manifest.xml").exists());
        try (ZipFile zip = new ZipFile(gwbk)) {
            assertTrue(zip.getEntry("backupinfo.xml") != null);
            assertTrue(zip.getEntry("config/resources/core/com.garvozo.eam/module-settings/config.json") != null);
        }
    }

    @Test
    @Order(2)
    void anUploadedBackupIsRestoredOnTheAgentWhichComesBack() throws Exception {
        // Reuses the backup archived by the first test, so this test depends on that one having
        // run.
        File gwbk = new File(archiveRoot(), JsonParser.parseString(send("GET", API + "storage/archived-backups?serverids=" + AGENT, null))
            .getAsJsonArray().get(0).getAsJsonObject().get("filePath").getAsString());
        // Uploads the raw backup bytes. The answer gives the stored location, which the restore
        // task then refers to.
        String stored = JsonParser.parseString(send("POST", API + "eam-tasks/store-gwbk", Files.readAllBytes(gwbk.toPath())))
            .getAsJsonObject().get("gwbkFile").getAsString();
        // A project file created after the backup was taken; its absence after the restore shows
        // that the backup's data replaced the agent's.
        Path marker = Files.writeString(Files.createDirectories(dir.resolve("agent/data/projects")).resolve("Marker.json"), "{}");

        task("restore", "eam_restoreBackup", "Immediate", null,
            "{\"uploadedGwbkpath\":\"" + stored + "\",\"targetGateways\":[\"" + AGENT + "\"]}");
        assertEquals("Success", level(awaitHistory("restore", 1).get(0)));
        // One restart since the first start; awaitRestarted counts the run messages in the agent
        // log.
        awaitRestarted(1);
        assertFalse(Files.exists(marker));
        assertTrue(Files.readString(dir.resolve("agent/data/init.properties")).contains("SystemName=Agent"));
    }

    @Test
    @Order(3)
    void restartRestartsTheAgent() throws Exception {
        task("restart", "eam_restart", "Immediate", null, "{\"targetGateways\":[\"" + AGENT + "\"]}");
        assertEquals("Success", level(awaitHistory("restart", 1).get(0)));
        // There have been two restarts so far: the restore's and this one.
        awaitRestarted(2);
    }

    @Test
    @Order(4)
    void anUploadedModuleIsInstalledOnTheAgent() throws Exception {
        // A minimal module archive whose module.xml names a licence file, so storing it reports
        // that a EULA must be accepted.
        byte[] modl = zip(Map.of("module.xml", "<modules><module><id>com.example.hello</id><name>Hello</name><version>1.2.3</version>"
            + "<requiredIgnitionVersion>8.1.0</requiredIgnitionVersion><license>license.html</license></module></modules>",
            "license.html", "<p>terms</p>"));
        JsonObject stored = JsonParser.parseString(send("POST", API + "eam-tasks/store-module?filename=Hello.modl", modl)).getAsJsonObject();
        assertTrue(stored.get("needsEulaAcceptance").getAsBoolean());
        // Walks this process's open file descriptors through Linux's /proc view and fails if any
        // of them still points at the stored module.
        for (File fd : new File("/proc/self/fd").listFiles()) {
            assertFalse(fd.getCanonicalPath().endsWith("/Hello.modl"), "the uploaded module is left open");
        }
        // Accepts the EULA for the module id at the file path that the store call returned, before
        // the install task uses that module.
        send("POST", API + "eam-tasks/module-eula?moduleId=com.example.hello&filePath=" + stored.get("moduleEulaFile").getAsString(), null);

        task("modules", "eam_installModules", "Immediate", null, "{\"uploadedModulePaths\":[\"" + stored.get("modlFile").getAsString()
            + "\"],\"restartAgent\":false,\"targetGateways\":[\"" + AGENT + "\"]}");
        assertEquals("Success", level(awaitHistory("modules", 1).get(0)));
        assertTrue(send("GET", API + "agent-management/modules?serverid=" + AGENT, null).contains("\"Hello\""));
        // The module is installed without a restart and is already listed and present in the
        // agent's modules folder.
        assertTrue(Files.exists(dir.resolve("agent/data/modules/Hello.modl")));

        // A module path that was never stored makes the task end Failed.
        task("no module", "eam_installModules", "Immediate", null,
            "{\"uploadedModulePaths\":[\"gone/X.modl\"],\"targetGateways\":[\"" + AGENT + "\"]}");
        assertEquals("Failed", level(awaitHistory("no module", 1).get(0)));
    }

    @Test
    @Order(5)
    void aProjectAndChosenResourcesReachTheAgent() throws Exception {
        task("project", "eam_sendProject", "Immediate", null, "{\"sourceProject\":\"P\",\"targetGateways\":[\"" + AGENT + "\"]}");
        // Sends only Shared/Panel into a project Q on the agent; the parts array and the module
        // and type ids together form the resource path.
        task("resources", "eam_sendResource", "Immediate", null, "{\"sourceProject\":\"P\",\"targetProject\":\"Q\",\"resources\":[{"
            + "\"resourcePath\":{\"path\":{\"parts\":[\"Shared\",\"Panel\"]},\"resourceType\":{\"moduleId\":\"com.garvozo.perspective\","
            + "\"typeId\":\"views\"}}}],\"targetGateways\":[\"" + AGENT + "\"]}");
        assertEquals("Success", level(awaitHistory("project", 1).get(0)));
        assertEquals("Success", level(awaitHistory("resources", 1).get(0)));
        assertTrue(send("GET", API + "agent-management/project-resources?project=P&serverid=" + AGENT, null).contains("views/Main"));
        String q = send("GET", API + "agent-management/project-resources?project=Q&serverid=" + AGENT, null);
        // Q holds the chosen view but not Main, whereas P was sent whole.
        assertTrue(q.contains("views/Shared/Panel") && !q.contains("views/Main"), q);
        // Uses request rather than send, because send fails on any status of 300 or more.
        assertEquals(404, request("GET", API + "agent-management/project-resources?project=Nope&serverid=" + AGENT, null).statusCode());
    }

    @Test
    @Order(6)
    void tagsAreImportedOnTheAgentWithTheCollisionPolicy() throws Exception {
        // Creates folder Line with tag Speed on the controller's default provider and waits for
        // the import to finish.
        controller.getTagManager().getTagProvider("default").importTagsAsync(new BasicTagPath("default"),
            "{\"tags\":[{\"name\":\"Line\",\"tagType\":\"Folder\",\"tags\":[{\"name\":\"Speed\",\"tagType\":\"AtomicTag\",\"dataType\":\"Int4\"}]}]}",
            "json", CollisionPolicy.Overwrite).get();
        String settings = "{\"targetTagProvider\":\"default\",\"tagPaths\":\"[default]Line\",\"collisionPolicy\":\"Abort\","
            + "\"targetGateways\":[\"" + AGENT + "\"]}";
        task("tags", "eam_sendTags", "Immediate", null, settings);
        assertEquals("Success", level(awaitHistory("tags", 1).get(0)));
        // Calls the agent's own port directly to check that Speed arrived.
        assertTrue(HTTP.send(HttpRequest.newBuilder(URI.create("http://127.0.0.1:" + agentPort + "/system/rpc")).build(),
            HttpResponse.BodyHandlers.ofString()).body().contains("\"Speed\""));
        // Sending the same tags again meets the existing Line on the agent, and under the Abort
        // policy the run ends Failed.
        task("tags again", "eam_sendTags", "Immediate", null, settings);
        assertEquals("Failed", level(awaitHistory("tags again", 1).get(0)));
    }

    @Test
    @Order(7)
    void licenceTasksEndAsTheRefusingLicenceServerLeavesThem() throws Exception {
        // The activation is refused, and the refusal shows in the history detail.
        task("activate", "eam_activateLicense", "Immediate", null,
            "{\"licenseSettings\":[{\"licenseKey\":\"ABC-123\",\"serverId\":\"" + AGENT + "\"}],\"targetGateways\":[\"" + AGENT + "\"]}");
        JsonObject activate = awaitHistory("activate", 1).get(0);
        assertEquals("Failed", level(activate));
        assertTrue(activate.get("detail").getAsString().contains("refused"), activate.toString());
        task("update", "eam_updateLicense", "Immediate", null, "{\"targetGateways\":[\"" + AGENT + "\"]}");
        assertEquals("Success", level(awaitHistory("update", 1).get(0)));
        task("unactivate", "eam_unactivateLicense", "Immediate", null,
            "{\"taskSettings\":[{\"agentServerId\":\"" + AGENT + "\",\"licenseKeys\":[\"ABC123\"]}],\"targetGateways\":[\"" + AGENT + "\"]}");
        // Unactivating a key ends Failed, and no licence folder appears for the agent in the
        // archive.
        assertEquals("Failed", level(awaitHistory("unactivate", 1).get(0)));
        assertFalse(new File(archiveRoot(), "Agent/license").exists());
        task("no key", "eam_activateLicense", "Immediate", null,
            "{\"licenseSettings\":[{\"licenseKey\":\"BAD\",\"serverId\":\"" + AGENT + "\"}],\"targetGateways\":[\"" + AGENT + "\"]}");
        assertEquals("Failed", level(awaitHistory("no key", 1).get(0)));
    }

    @Test
    @Order(8)
    void anUpgradeZipIsSentAndTheAgentMarkedReadyToUpgrade() throws Exception {
        // An upgrade zip whose install-info names version 8.3.1. The store call answers with that
        // version, an architecture and the stored file path.
        byte[] upgrade = zip(Map.of("lib/install-info.txt", "gateway.version=8.3.1\n", "lib/libwrapper-linux-x86-64.so", ""));
        JsonObject stored = JsonParser.parseString(send("POST", API + "eam-tasks/store-upgrade-zip", upgrade)).getAsJsonObject();
        assertEquals("8.3.1", stored.get("version").getAsString());
        String arch = stored.get("arch").getAsString();
        // The agent's upgrade info reports the same architecture, and the task's tempFileInfo and
        // installData are keyed by it.
        assertTrue(send("GET", API + "agent-management/upgrade-info?serverids=" + AGENT, null).contains("\"arch\":\"" + arch + "\""));

        task("upgrade", "eam_remoteUpgrade", "Immediate", null, "{\"tempFileInfo\":[{\"arch\":\"" + arch + "\",\"filePath\":\""
            + stored.get("filePath").getAsString() + "\",\"version\":\"8.3.1\"}],\"installData\":[{\"arch\":\"" + arch
            + "\",\"servers\":[{\"serverId\":\"" + AGENT + "\",\"modules\":[]}]}],\"targetGateways\":[\"" + AGENT + "\"]}");
        assertEquals("Success", level(awaitHistory("upgrade", 1).get(0)));
        // After the task, the agent's remote-upgrade state is ReadyToUpgrade and the zip sits in
        // the agent's temporary folder.
        assertTrue(send("GET", "/data/api/v1/resources/com.garvozo.eam/remote-upgrade/Agent", null).contains("\"ReadyToUpgrade\""));
        assertTrue(Files.exists(dir.resolve("agent/tmp/eam/upgrade.zip")));
    }

    @Test
    @Order(9)
    void aDisconnectedAgentFailsAtOnceAndARetryRunsOnlyTheFailedAgents() throws Exception {
        // Adds an agent named Ghost to Default Group; no gateway is running behind it.
        send("POST", "/data/api/v1/resources/com.garvozo.eam/agent-management",
            "{\"name\":\"Ghost\",\"config\":{\"serverId\":\"_0:0:Ghost\",\"groupName\":\"Default Group\"}}");
        task("both", "eam_updateLicense", "Immediate", null, "{\"targetGroups\":[\"Default Group\"]}");
        // A group task writes one history entry per agent: Agent succeeds and Ghost fails.
        List<JsonObject> first = awaitHistory("both", 2);
        assertEquals(List.of("Agent:Success", "Ghost:Failed"), first.stream().map(e -> e.get("target").getAsString() + ":" + level(e)).sorted().toList());
        // The retry list records only Ghost as failed.
        assertTrue(send("GET", API + "eam-tasks/retry", null).contains("\"failedServerIds\":[\"_0:0:Ghost\"]"));

        // A forced retry is logged under the task name with (forced) appended.
        send("POST", API + "eam-tasks/force/eam/both?retry=true", null);
        List<JsonObject> retried = awaitHistory("both (forced)", 1);
        // The pause gives any further entry time to appear, so a count of one afterwards shows
        // that only Ghost was run again.
        Thread.sleep(500);
        assertEquals(1, history("both (forced)").size());
        assertEquals("Ghost", retried.get(0).get("target").getAsString());
        // The detail counts attempts, so the retry's detail starts with Attempt 2.
        assertTrue(retried.get(0).get("detail").getAsString().startsWith("Attempt 2:"), retried.get(0).toString());
        // The retry record is cleared under the forced name, with the space encoded as %20, and
        // then Ghost is removed.
        assertEquals("", send("DELETE", API + "eam-tasks/clear-retry/both%20(forced)", null));
        send("DELETE", "/data/api/v1/resources/com.garvozo.eam/agent-management/Ghost", null);
    }

    @Test
    @Order(10)
    void delayedAndTimedTasksRunOnceAndAreRemoved() throws Exception {
        String target = "{\"targetGateways\":[\"" + AGENT + "\"]}";
        // AtDelay takes an amount and a unit separated by a semicolon; AtTime takes epoch
        // milliseconds, here 1.5 seconds ahead.
        task("delayed", "eam_updateLicense", "AtDelay", "2;seconds", target);
        task("timed", "eam_updateLicense", "AtTime", Long.toString(System.currentTimeMillis() + 1500), target);
        String scheduled = send("GET", API + "eam-tasks/scheduled/false", null);
        assertTrue(scheduled.contains("\"delayed\"") && scheduled.contains("\"timed\""), scheduled);
        assertTrue(history("delayed").isEmpty());
        long start = System.currentTimeMillis();
        awaitHistory("delayed", 1);
        // The delayed entry appears more than a second after this point, in line with its
        // two-second delay.
        assertTrue(System.currentTimeMillis() - start > 1000);
        awaitHistory("timed", 1);
        // Once run, both one-shot tasks are removed, so reading either by name answers 404.
        await(() -> request("GET", TASKS + "/delayed", null).statusCode() == 404
            && request("GET", TASKS + "/timed", null).statusCode() == 404);
    }

    @Test
    @Order(11)
    void aCronTaskIsSuspendedResumedForcedAndCancelled() throws Exception {
        task("nightly", "eam_updateLicense", "Scheduled", "0 2 * * *", "{\"targetGateways\":[\"" + AGENT + "\"]}");
        assertEquals("Scheduled", scheduledState("nightly"));
        send("POST", API + "eam-tasks/suspend/nightly", null);
        assertEquals("Suspended", scheduledState("nightly"));
        // The suspension is also stored in the task resource as isSuspended.
        assertTrue(send("GET", TASKS + "/nightly", null).contains("\"isSuspended\":true"));
        send("POST", API + "eam-tasks/resume/nightly", null);
        assertEquals("Scheduled", scheduledState("nightly"));

        // Forcing runs the task at once under the (forced) name and leaves its schedule in place.
        send("POST", API + "eam-tasks/force/eam/nightly", null);
        assertEquals("Success", level(awaitHistory("nightly (forced)", 1).get(0)));
        assertEquals("Scheduled", scheduledState("nightly"));
        send("POST", API + "eam-tasks/cancel/nightly", null);
        assertEquals(null, scheduledState("nightly"));
    }

    @Test
    @Order(12)
    void anOnDemandTaskRunsOnlyWhenForcedAndNoTargetsIsRefused() throws Exception {
        // An OnDemand task never appears in the scheduled list.
        task("by hand", "eam_updateLicense", "OnDemand", null, "{\"targetGateways\":[\"" + AGENT + "\"]}");
        assertEquals(null, scheduledState("by hand"));
        // The system.eam script module runs a task by name; this run returns no errors and is
        // logged as forced.
        EAMScriptingProxy eam = (EAMScriptingProxy) controller.getScriptManager().getScriptModules().get("system.eam");
        assertEquals(List.of(), eam.runTask("by hand").getErrors());
        assertEquals("Success", level(awaitHistory("by hand (forced)", 1).get(0)));
        assertTrue(send("GET", TASKS + "/by%20hand", null).contains("OnDemand"));
        // An unknown task name comes back with errors rather than throwing.
        assertFalse(eam.runTask("no such task").getErrors().isEmpty());

        task("refused", "eam_activateLicense", "OnDemand", null,
            "{\"licenseSettings\":[{\"licenseKey\":\"ABC-123\",\"serverId\":\"" + AGENT + "\"}],\"targetGateways\":[\"" + AGENT + "\"]}");
        send("POST", API + "eam-tasks/force/eam/refused", null);
        awaitHistory("refused (forced)", 1);
        // After the first forced run has failed, a plain force is answered 409, and only
        // retry=true runs the task again.
        assertEquals(409, request("POST", API + "eam-tasks/force/eam/refused", null).statusCode());
        send("POST", API + "eam-tasks/force/eam/refused?retry=true", null);
        // Taking get(0) as Attempt 2 relies on the history listing newer entries first.
        assertTrue(awaitHistory("refused (forced)", 2).get(0).get("detail").getAsString().startsWith("Attempt 2:"));

        // A task without targetGateways is rejected with 400, and the response body names the
        // missing field.
        HttpResponse<String> refused = request("POST", TASKS, "{\"name\":\"nowhere\",\"config\":{\"profile\":{\"type\":\"eam_backup\","
            + "\"isSuspended\":false,\"scheduleMode\":\"Immediate\"},\"settings\":{}}}");
        assertEquals(400, refused.statusCode());
        assertTrue(refused.body().contains("targetGateways"), refused.body());
    }

    /**
     * Builds a body of the name plus a config holding profile and settings. A null details string
     * becomes JSON null, and creation must answer 201.
     */
    private static void task(String name, String type, String mode, String details, String settings) throws Exception {
        JsonObject profile = new JsonObject();
        profile.addProperty("type", type);
        profile.addProperty("isSuspended", false);
        profile.addProperty("scheduleMode", mode);
        profile.addProperty("scheduleDetails", details);
        JsonObject config = new JsonObject();
        config.add("profile", profile);
        config.add("settings", JsonParser.parseString(settings));
        JsonObject body = new JsonObject();
        body.addProperty("name", name);
        body.add("config", config);
        HttpResponse<String> created = request("POST", TASKS, body.toString());
        assertEquals(201, created.statusCode(), created.body());
    }

    /**
     * Fetches the whole history and keeps only entries whose taskName matches exactly, so both
     * does not pick up both (forced).
     */
    private static List<JsonObject> history(String taskName) throws Exception {
        List<JsonObject> events = new ArrayList<>();
        for (JsonElement e : JsonParser.parseString(send("GET", API + "eam-tasks/history", null)).getAsJsonObject().getAsJsonArray("items")) {
            if (e.getAsJsonObject().get("taskName").getAsString().equals(taskName)) {
                events.add(e.getAsJsonObject());
            }
        }
        return events;
    }

    /**
     * Waits for at least count entries and then reads again, so the list may hold more than count.
     */
    private static List<JsonObject> awaitHistory(String taskName, int count) throws Exception {
        await(() -> history(taskName).size() >= count);
        return history(taskName);
    }

    private static String level(JsonObject event) {
        return event.get("level").getAsString();
    }

    /**
     * Returns the taskState of the named entry in the scheduled list, or null when the task is not
     * listed.
     */
    private static String scheduledState(String name) throws Exception {
        JsonArray items = JsonParser.parseString(send("GET", API + "eam-tasks/scheduled/false", null)).getAsJsonObject().getAsJsonArray("items");
        for (JsonElement e : items) {
            if (e.getAsJsonObject().get("name").getAsString().equals(name)) {
                return e.getAsJsonObject().get("taskState").getAsString();
            }
        }
        return null;
    }

    /**
     * The controller's archive folder under its data folder; archived filePath values are relative
     * to it.
     */
    private static File archiveRoot() {
        return dir.resolve("ctrl/data/var/com.garvozo.eam/eam_archive").toFile();
    }

    /** Until the controller has seen the agent connected and running for a few seconds (what a task checks first). */
    private static void awaitRunning() throws Exception {
        ServerId id = ServerId.fromString(AGENT);
        // upSince is an array so that the lambda can update it. It holds the time of the first
        // poll in the current unbroken up stretch. A poll where the agent is not running or not
        // connected resets it to Long.MAX_VALUE, which makes the difference negative. The wait
        // therefore ends only after about 2.5 s of polls that all saw the agent up. Example: up
        // from 1000 ms onward, it ends at the first poll after 3500 ms.
        long[] upSince = {Long.MAX_VALUE};
        await(() -> {
            Agent a = EAMGatewayHook.getInstance().getControllerHook().getAgentModel().getAgent(id, false);
            boolean up = a != null && a.isRunning() && controller.getGatewayNetworkManager().getServerState(id) == ServerState.Connected;
            upSince[0] = up ? Math.min(upSince[0], System.currentTimeMillis()) : Long.MAX_VALUE;
            return System.currentTimeMillis() - upSince[0] > 2500;
        });
    }

    private static void awaitRestarted(int times) throws Exception {
        Path log = dir.resolve("agent/agent.log");
        // Each start logs the running message once, so after times restarts there are times+1
        // messages and, with text after the last one, times+2 pieces. For times 1, the first start
        // plus one restart gives 3 pieces, which is more than 2.
        await(() -> Files.readString(log).split("Gateway 'Agent' running").length > times + 1);
        awaitRunning();
    }

    /**
     * Writes each map entry as a zip entry holding its UTF-8 text. Closing the stream finishes the
     * zip before the bytes are taken.
     */
    private static byte[] zip(Map<String, String> entries) throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
            for (Map.Entry<String, String> e : entries.entrySet()) {
                zip.putNextEntry(new ZipEntry(e.getKey()));
                zip.write(e.getValue().getBytes(StandardCharsets.UTF_8));
            }
        }
        return bytes.toByteArray();
    }

    /**
     * Fails the test on any status of 300 or more, reporting method, path, status and body, and
     * otherwise returns the body.
     */
    private static String send(String method, String path, Object body) throws Exception {
        HttpResponse<String> resp = request(method, path, body);
        assertTrue(resp.statusCode() < 300, method + " " + path + ": " + resp.statusCode() + " " + resp.body());
        return resp.body();
    }

    /**
     * A null body sends nothing, a byte array is sent as it is, and anything else is cast to
     * String. The content type is octet-stream in every case.
     */
    private static HttpResponse<String> request(String method, String path, Object body) throws Exception {
        HttpRequest.BodyPublisher publisher = body == null ? HttpRequest.BodyPublishers.noBody()
            : body instanceof byte[] b ? HttpRequest.BodyPublishers.ofByteArray(b) : HttpRequest.BodyPublishers.ofString((String) body);
        return HTTP.send(HttpRequest.newBuilder(URI.create("http://127.0.0.1:" + port + path)).method(method, publisher)
            .header("Content-Type", "application/octet-stream").build(), HttpResponse.BodyHandlers.ofString());
    }

    /**
     * Works like a boolean supplier but may throw, so checks can make HTTP calls and read files.
     */
    private interface Check {
        boolean ok() throws Exception;
    }

    /**
     * Polls every 100 ms until the check holds and fails with "timed out" after 90 seconds.
     */
    private static void await(Check check) throws Exception {
        long end = System.currentTimeMillis() + 90_000;
        while (!check.ok()) {
            assertTrue(System.currentTimeMillis() < end, "timed out");
            Thread.sleep(100);
        }
    }
}
