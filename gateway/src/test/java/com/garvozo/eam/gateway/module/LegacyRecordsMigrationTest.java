/*
 * Seeds the gateway's internal H2 configuration database with older persistent records before any
 * gateway starts. It then starts a StandInGateway on that data directory and reads back, over the
 * resources REST API and through the hook, the resources the gateway made from those records. One
 * test covers an agent's settings. The other covers a controller with groups, agents, a licence,
 * thresholds, a backup task with history, a module EULA and a certificate. Each test writes and
 * closes the database first, then calls start, which picks a free port and starts the hook.
 */
package com.garvozo.eam.gateway.module;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.garvozo.eam.gateway.module.agent.AgentHook;
import com.garvozo.eam.gateway.module.agent.config.AgentSettingsRecord;
import com.garvozo.eam.gateway.module.controller.AgentGroupRecord;
import com.garvozo.eam.gateway.module.controller.AgentRecord;
import com.garvozo.eam.gateway.module.controller.ControllerSettingsRecord;
import com.garvozo.eam.gateway.module.controller.EamModuleEula;
import com.garvozo.eam.gateway.module.controller.agentstatus.EventThresholdRecord;
import com.garvozo.eam.gateway.module.controller.web.licensing.LicenseRecord;
import com.garvozo.eam.gateway.tasks.AbstractEamTaskExtensionPoint;
import com.garvozo.eam.gateway.tasks.GatewayBackupTaskSettings;
import com.garvozo.eam.gateway.tasks.GatewayTaskRecord;
import com.garvozo.eam.gateway.tasks.ScheduleMode;
import com.garvozo.eam.gateway.tasks.TaskStatusEvent;
import com.garvozo.eam.gateway.tasks.TaskStatusEventRecord;
import com.garvozo.eam.gateway.tasks.impl.gatewaybackup.GatewayBackupSettingsRecord;
import com.garvozo.eam.gateway.tasks.impl.installmodules.InternalCertificateRecord;
import com.garvozo.eam.gateway.tasks.impl.installmodules.InternalEulaRecord;
import com.garvozo.ignition.common.gson.JsonElement;
import com.garvozo.ignition.common.gson.JsonObject;
import com.garvozo.ignition.common.gson.JsonParser;
import com.garvozo.ignition.gateway.IgnitionGateway;
import com.garvozo.ignition.gateway.config.ConfigurationManager;
import com.garvozo.ignition.gateway.config.ExtensionPointConfig;
import com.garvozo.ignition.gateway.datasource.records.DatasourceRecord;
import com.garvozo.ignition.gateway.host.StandInGateway;
import com.garvozo.ignition.gateway.localdb.DBInterface;
import com.garvozo.ignition.gateway.localdb.SchemaUpdater;
import com.garvozo.ignition.gateway.localdb.persistence.PersistenceInterface;
import com.garvozo.metro.api.ServerId;

import java.net.ServerSocket;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.stream.Stream;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** A controller whose internal database still holds the older records comes up with the resources made from them. */
class LegacyRecordsMigrationTest {
    private static final HttpClient HTTP = HttpClient.newHttpClient();

    @TempDir
    Path data;

    private int port;

    /**
     * Expects a JSON object; get underneath fails the test on any status other than 200.
     */
    private JsonObject resource(String typeAndName) throws Exception {
        return get(typeAndName).getAsJsonObject();
    }

    /**
     * typeAndName is a resource type under the module's resource path, optionally followed by a
     * resource name; the assertion message carries the body so a failure shows the server's
     * answer.
     */
    private JsonElement get(String typeAndName) throws Exception {
        HttpResponse<String> r = HTTP.send(HttpRequest.newBuilder(URI.create("http://127.0.0.1:" + port
            + "/data/api/v1/resources/com.garvozo.eam/" + typeAndName)).build(), HttpResponse.BodyHandlers.ofString());
        assertEquals(200, r.statusCode(), typeAndName + ": " + r.body());
        return JsonParser.parseString(r.body());
    }

    @Test
    void olderAgentSettingsMakeAnAgent() throws Exception {
        // The database file lies under data/db/config, inside the same data directory the gateway
        // is later given.
        try (DBInterface db = new DBInterface("jdbc:h2:" + data.resolve("db/config"))) {
            // Creates the table for this record type so a row can be saved before the gateway
            // exists.
            new SchemaUpdater(db).updatePersistentRecords(AgentSettingsRecord.META);
            PersistenceInterface p = new PersistenceInterface(db);
            AgentSettingsRecord settings = p.createNew(AgentSettingsRecord.META);
            settings.setString(AgentSettingsRecord.GanServerId, "Ctrl");
            settings.setInt(AgentSettingsRecord.SendStatsInterval, 15);
            p.save(settings);
        }
        StandInGateway gateway = start("Agent1");
        try {
            // No install properties file is written in this test, yet it expects the agent hook
            // from the older settings record alone.
            assertTrue(EAMGatewayHook.getInstance().getInstallTypeHook() instanceof AgentHook);
            JsonObject agent = resource("module-settings").getAsJsonObject("config").getAsJsonObject("agentSettings");
            // The older GanServerId column is expected to show up as controllerServerId.
            assertEquals("Ctrl", agent.get("controllerServerId").getAsString());
            assertEquals(15, agent.get("sendStatsInterval").getAsInt());
        } finally {
            gateway.stop();
        }
    }

    private StandInGateway start(String name) throws Exception {
        // Binding port 0 picks a free port, which is released at once so the gateway can bind it.
        try (ServerSocket s = new ServerSocket(0)) {
            port = s.getLocalPort();
        }
        StandInGateway gateway = new StandInGateway(name, data.toFile(), port, List.of());
        gateway.start(EAMGatewayHook::new);
        return gateway;
    }

    @Test
    void olderRecordsBecomeResources() throws Exception {
        try (DBInterface db = new DBInterface("jdbc:h2:" + data.resolve("db/config"))) {
            // One table per older record type, including DatasourceRecord because the controller
            // settings reference a datasource row.
            new SchemaUpdater(db).updatePersistentRecords(DatasourceRecord.META, ControllerSettingsRecord.META,
                AgentGroupRecord.META, AgentRecord.META, LicenseRecord.META, EventThresholdRecord.META, GatewayTaskRecord.META,
                GatewayBackupSettingsRecord.META, TaskStatusEventRecord.META, InternalEulaRecord.META, InternalCertificateRecord.META);
            PersistenceInterface p = new PersistenceInterface(db);
            DatasourceRecord datasource = p.createNew(DatasourceRecord.META);
            datasource.setString(DatasourceRecord.Name, "LocalH2");
            p.save(datasource);
            ControllerSettingsRecord settings = p.createNew(ControllerSettingsRecord.META);
            settings.setString(ControllerSettingsRecord.EventTableName, "old_events");
            settings.setReference(ControllerSettingsRecord.DefaultDatasource, datasource);
            p.save(settings);
            AgentGroupRecord group = p.createNew(AgentGroupRecord.META);
            group.setString(AgentGroupRecord.Name, "Plant G");
            p.save(group);
            // Ends up holding agent A: the first pass saves A as approved and keeps it, and the
            // second saves B unapproved and leaves this unchanged.
            AgentRecord approved = null;
            for (String name : List.of("_0:0:A", "_0:0:B")) {
                AgentRecord agent = p.createNew(AgentRecord.META);
                agent.setString(AgentRecord.Name, name);
                agent.setBoolean(AgentRecord.Approved, approved == null);
                agent.setReference(AgentRecord.Group, group);
                p.save(agent);
                approved = approved == null ? agent : approved;
            }
            LicenseRecord licence = p.createNew(LicenseRecord.META);
            licence.setString(LicenseRecord.LicenseKey, "ABC-DEF");
            // Links the licence to A by A's numeric record id.
            licence.setLong(LicenseRecord.AgentId, approved.getLong(AgentRecord.Id));
            p.save(licence);
            EventThresholdRecord thresholds = p.createNew(EventThresholdRecord.META);
            thresholds.setInt(EventThresholdRecord.CPUWarning, 55);
            p.save(thresholds);
            GatewayTaskRecord task = p.createNew(GatewayTaskRecord.META);
            task.setString(GatewayTaskRecord.NAME, "Nightly");
            task.setString(GatewayTaskRecord.Type, "eam_backup");
            task.setEnum(GatewayTaskRecord.MODE, ScheduleMode.OnDemand);
            task.setBoolean(GatewayTaskRecord.IS_SUSPENDED, false);
            p.save(task);
            GatewayBackupSettingsRecord backup = p.createNew(GatewayBackupSettingsRecord.META);
            backup.setReference(GatewayBackupSettingsRecord.Profile, task);
            // Targets are stored as numeric id strings: A's record id and the group's record id.
            backup.setString(GatewayBackupSettingsRecord.TargetGateways, String.valueOf(approved.getLong(AgentRecord.Id)));
            backup.setString(GatewayBackupSettingsRecord.TargetGroups, String.valueOf(group.getLong(AgentGroupRecord.Id)));
            backup.setBoolean(GatewayBackupSettingsRecord.ForceBackup, true);
            p.save(backup);
            // One history entry for Nightly targeting A; the test later expects exactly one .tsk
            // file from it.
            TaskStatusEventRecord history = p.createNew(TaskStatusEventRecord.META);
            history.setString(TaskStatusEventRecord.TaskName, "Nightly");
            history.setLong(TaskStatusEventRecord.Timestamp, 1L);
            history.setEnum(TaskStatusEventRecord.Level, TaskStatusEvent.Level.Success);
            history.setString(TaskStatusEventRecord.Target, "_0:0:A");
            p.save(history);
            InternalEulaRecord eula = p.createNew(InternalEulaRecord.META);
            eula.setString(InternalEulaRecord.ModuleId, "com.maker.mod");
            eula.setLong(InternalEulaRecord.Crc, 7L);
            p.save(eula);
            InternalCertificateRecord certificate = p.createNew(InternalCertificateRecord.META);
            certificate.setBytes(InternalCertificateRecord.Thumbprint, new byte[] {1, 2});
            certificate.setString(InternalCertificateRecord.SubjectName, "CN=Maker");
            p.save(certificate);
        }
        StandInGateway gateway = start("Ctrl");
        try {
            // No install properties are written here either; the controller role is expected to
            // follow from the older records.
            assertTrue(EAMGatewayHook.isController());
            JsonObject controller = resource("module-settings").getAsJsonObject("config").getAsJsonObject("controllerSettings");
            assertEquals("old_events", controller.get("eventTableName").getAsString());
            // The datasource reference is expected back as the datasource's name, not its row id.
            assertEquals("LocalH2", controller.get("datasource").getAsString());
            // Only checks that the group resource exists (resource asserts 200); the space in the
            // name is URL-encoded.
            resource("agent-group/Plant%20G");
            // Agent resources are named by the part of the server id after "_0:0:", while
            // config.serverId keeps the full id.
            JsonObject a = resource("agent-management/A");
            assertEquals("_0:0:A", a.getAsJsonObject("config").get("serverId").getAsString());
            assertEquals("Plant G", a.getAsJsonObject("config").get("groupName").getAsString());
            // A's Approved true becomes enabled true; B's false becomes enabled false, and B is
            // also expected back in quarantine.
            assertTrue(a.get("enabled").getAsBoolean());
            assertEquals(false, resource("agent-management/B").get("enabled").getAsBoolean());
            assertTrue(EAMGatewayHook.getInstance().getControllerHook().getAgentModel()
                .isAgentQuarantined(ServerId.fromString("_0:0:B")), "an unapproved agent waits for approval again");
            // The licence's numeric agent id is expected resolved to the name "A"; the list is an
            // array and element 0 is the single licence saved above.
            assertEquals(JsonParser.parseString("{\"licenseKey\":\"ABC-DEF\",\"agentName\":\"A\"}"),
                get("hw-license-management").getAsJsonArray().get(0).getAsJsonObject().get("config"));
            assertEquals(55, resource("event-thresholds").getAsJsonObject("config").get("cpuWarning").getAsInt());
            JsonObject backupTask = resource("eam-tasks/Nightly").getAsJsonObject("config");
            assertEquals("eam_backup", backupTask.getAsJsonObject("profile").get("type").getAsString());
            // The numeric targets are expected back as A's full server id and the group's name,
            // each in a JSON array.
            assertEquals("[\"_0:0:A\"]", backupTask.getAsJsonObject("settings").get("targetGateways").toString());
            assertEquals("[\"Plant G\"]", backupTask.getAsJsonObject("settings").get("targetGroups").toString());
            // forceBackups is checked by decoding the stored task resource through its registered
            // codec into typed settings, rather than from the REST JSON.
            ConfigurationManager config = IgnitionGateway.get().getConfigurationManager();
            ExtensionPointConfig<?, ?> decodedTask = (ExtensionPointConfig<?, ?>) config.getResourceTypeMetaRegistry()
                .get(AbstractEamTaskExtensionPoint.RESOURCE_TYPE).orElseThrow().getCodec()
                .decode(config.getResource(AbstractEamTaskExtensionPoint.RESOURCE_TYPE.subPath("Nightly")).orElseThrow());
            assertTrue(((GatewayBackupTaskSettings) decodedTask.settings().orElseThrow()).getForceBackups());
            // The EULA is read through the controller hook's handler, taking its first resource.
            EamModuleEula eula = EAMGatewayHook.getInstance().getControllerHook().getModuleEulaHandler()
                .getResources().get(0).config();
            assertEquals("com.maker.mod", eula.getModuleId());
            assertEquals(7L, eula.getCrc());
            assertEquals("CN=Maker", get("module-certificates").getAsJsonArray().get(0).getAsJsonObject()
                .getAsJsonObject("config").get("subjectName").getAsString());
            // Task history is expected as files under the module's var directory; Files.list is
            // closed by the try, and only names ending in .tsk are counted.
            try (Stream<Path> files = Files.list(data.resolve("var/com.garvozo.eam/eam-tasks/history"))) {
                assertEquals(1, files.filter(f -> f.toString().endsWith(".tsk")).count());
            }
        } finally {
            gateway.stop();
        }
    }
}
