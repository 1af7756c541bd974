/*
 * Decides from stored settings records whether this gateway runs as a controller, as an agent or
 * in setup mode, and hands lifecycle calls, config panels and license changes to the matching
 * InstallTypeHook. setup first registers bundles and migrates tables and schema features. It then
 * applies an optional install properties file from the data directory and builds the install-type
 * hook through onSettingsChanged. A record listener reruns onSettingsChanged whenever controller
 * or agent settings change. The nested RPCHandler serves the scripting module and client RPC, and
 * most of its functions only work while the active hook is a ControllerHook. The static INSTANCE
 * gives other code the context, the named futures and the setup items.
 */
package com.garvozo.eam.gateway.module;

import com.garvozo.eam.BasicAgentInfo;
import com.garvozo.eam.gateway.module.agent.AgentHook;
import com.garvozo.eam.gateway.module.agent.config.AgentSettingsRecord;
import com.garvozo.eam.gateway.module.controller.AgentGroupRecord;
import com.garvozo.eam.gateway.module.controller.AgentRecord;
import com.garvozo.eam.gateway.module.controller.ControllerHook;
import com.garvozo.eam.gateway.module.controller.ControllerSettingsRecord;
import com.garvozo.eam.gateway.module.controller.agentstatus.Agent;
import com.garvozo.eam.gateway.module.controller.agentstatus.AgentFilter;
import com.garvozo.eam.gateway.module.controller.agentstatus.AgentProperty;
import com.garvozo.eam.gateway.module.controller.agentstatus.EventThresholdRecord;
import com.garvozo.eam.gateway.module.controller.web.AgentStatusRoutes;
import com.garvozo.eam.gateway.module.controller.web.EAMOverviewContributor;
import com.garvozo.eam.gateway.module.controller.web.TaskStatusRoutes;
import com.garvozo.eam.gateway.module.controller.web.licensing.LicenseRecord;
import com.garvozo.eam.gateway.module.setup.ExternalSetupItem;
import com.garvozo.eam.gateway.module.setup.SetupHook;
import com.garvozo.eam.gateway.tasks.BasicEAMTaskSettingsRecord;
import com.garvozo.eam.gateway.tasks.impl.remoteupgrade.RemoteUpgradeRecord;
import com.garvozo.eam.gateway.tasks.impl.sendtags.SendTagsSettingsRecord;
import com.garvozo.eam.scripting.EAMScriptingFunctions;
import com.garvozo.eam.scripting.EAMScriptingProxy;
import com.garvozo.ignition.common.BasicDataset;
import com.garvozo.ignition.common.BundleUtil;
import com.garvozo.ignition.common.ComparisonOperator;
import com.garvozo.ignition.common.Dataset;
import com.garvozo.ignition.common.FormatUtil;
import com.garvozo.ignition.common.alarming.query.conditions.BooleanCondition;
import com.garvozo.ignition.common.alarming.query.conditions.OrCondition;
import com.garvozo.ignition.common.alarming.query.conditions.StringCondition;
import com.garvozo.ignition.common.config.Property;
import com.garvozo.ignition.common.config.PropertySet;
import com.garvozo.ignition.common.licensing.LicenseState;
import com.garvozo.ignition.common.messages.UIResponse;
import com.garvozo.ignition.common.model.PlatformEdition;
import com.garvozo.ignition.common.model.Version;
import com.garvozo.ignition.common.script.ScriptManager;
import com.garvozo.ignition.common.script.builtin.KeywordArgs;
import com.garvozo.ignition.common.script.builtin.PyArgumentMap;
import com.garvozo.ignition.common.script.hints.NoHint;
import com.garvozo.ignition.common.script.hints.PropertiesFileDocProvider;
import com.garvozo.ignition.common.script.hints.ScriptFunction;
import com.garvozo.ignition.common.tags.model.TagPath;
import com.garvozo.ignition.common.util.LoggerEx;
import com.garvozo.ignition.gateway.IgnitionGateway;
import com.garvozo.ignition.gateway.clientcomm.ClientProtected;
import com.garvozo.ignition.gateway.clientcomm.ClientReqSession;
import com.garvozo.ignition.gateway.dataroutes.RouteGroup;
import com.garvozo.ignition.gateway.licensing.LicenseStateUpdateEvent;
import com.garvozo.ignition.gateway.licensing.LicenseStateUpdateListener;
import com.garvozo.ignition.gateway.localdb.DBInterface;
import com.garvozo.ignition.gateway.localdb.SchemaFeature;
import com.garvozo.ignition.gateway.localdb.SchemaUpdater;
import com.garvozo.ignition.gateway.localdb.persistence.PersistenceInterface;
import com.garvozo.ignition.gateway.localdb.persistence.PersistentRecord;
import com.garvozo.ignition.gateway.localdb.persistence.RecordListenerAdapter;
import com.garvozo.ignition.gateway.model.AbstractGatewayModuleHook;
import com.garvozo.ignition.gateway.model.GatewayContext;
import com.garvozo.ignition.gateway.model.GatewayModule;
import com.garvozo.ignition.gateway.tasks.AbstractTaskPage;
import com.garvozo.ignition.gateway.tasks.GatewayTaskRecord;
import com.garvozo.ignition.gateway.tasks.ScheduleMode;
import com.garvozo.ignition.gateway.tasks.TaskStatusEventRecord;
import com.garvozo.ignition.gateway.web.components.AbstractNamedTab;
import com.garvozo.ignition.gateway.web.models.ConfigCategory;
import com.garvozo.ignition.gateway.web.models.IConfigTab;
import com.garvozo.ignition.gateway.web.models.INamedTab;
import com.garvozo.ignition.gateway.web.models.KeyValue;
import com.garvozo.ignition.gateway.web.pages.BasicReactPanel;
import com.garvozo.ignition.gateway.web.pages.status.overviewmeta.OverviewContributor;
import com.garvozo.metro.api.ServerId;

import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.Properties;
import java.util.Random;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Future;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.stream.Collectors;

import javax.annotation.Nonnull;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.io.FileUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.time.DateUtils;
import org.apache.wicket.markup.html.WebMarkupContainer;
import org.json.JSONException;
import org.json.JSONObject;
import org.python.core.PyObject;

import simpleorm.dataset.SQuery;
import simpleorm.dataset.SQueryMode;

/**
 * Gateway module hook for the EAM module. Manages the controller, agent or setup install type.
 */
public class EAMGatewayHook extends AbstractGatewayModuleHook implements LicenseStateUpdateListener {


    /**
     * Used to find this module in the module manager, to register the license listener and as the
     * owner key of the schema features applied in schemaUpdates.
     */
    public static final String MODULE_ID = "com.garvozo.eam";
    public static final String MODULE_NAME_SHORT = "EAM";
    /**
     * The same value serves as the bundle prefix, the mount path alias, the config category id and
     * the ClientProtected id on runTask.
     */
    public static final String EAM_ROOT = "eam";

    public static final String EAM_ROOT_LOGGER = "EAM";
    public static final String EAM_ROOT_PROPKEY = "eam.menu.root";
    public static final String EAM_SERVICES_LOGGER = EAM_ROOT_LOGGER + ".Services";
    public static final String EAM_TASKS_LOGGER = EAM_ROOT_LOGGER + ".Tasks";
    public static final String EAM_SCRIPTING_LOGGER = EAM_ROOT_LOGGER + ".ScriptingFunctions";

    public static final String TAG_EXPORTS_JSON = "tag-exports";
    public static final String TAG_PATH = "path";
    public static final String TAG_CONFIG = "tag-config";

    // === Module constants ================
    public static final String EAM_MODULE_FILENAME = "Enterprise Administration-module.modl";

    /*
    EAM General queue properties
     */
    public static final String EAM_GENERAL_QUEUE_NAME = "EAM";
    public static final String EAM_GENERAL_QUEUE_DISPLAY_NAME = "EAM";
    public static final String EAM_GENERAL_QUEUE_DESCR = "Handles EAM system messages and status updates";
    public static final String TASK_OWNERID = "eam";

    //EAM Install file
    public static final String EAM_INSTALL_FILE = "eam-install.properties";

    /**
     * Thrown as an IllegalStateException by the script-facing functions that need a
     * ControllerHook; the internal variants return null instead.
     */
    private static final String EAM_FUNCTION_INCOMPATIBLE_MSG = "Function can only be called on Controller!";

    /**
     * Assigned in the constructor, so getInstance returns the most recently constructed hook,
     * including before setup has supplied a context.
     */
    private static EAMGatewayHook INSTANCE;

    /**
     * Written to the Type column of every GatewayTaskRecord that initSendTags creates, both the
     * immediate task and the saved on-demand copy.
     */
    private static final String SEND_TAGS_EXTENSION_POINT = "eam_sendTags";

    private final LoggerEx logger;
    private GatewayContext context;
    /**
     * Read from RPC calls, license callbacks and record listener callbacks, and replaced wholesale
     * by onSettingsChanged; it is volatile so every reader sees the latest hook.
     */
    private volatile InstallTypeHook installTypeHook;
    /**
     * Named futures registered by other code through addRunningFuture; shutdown cancels each one
     * with interruption.
     */
    private final Map<String, Future<?>> futuresMap = new ConcurrentHashMap<>();
    /**
     * Scratch key/value store shared through the setup-item methods below; shutdown empties it.
     */
    private final Map<String, Object> setupMap = new ConcurrentHashMap<>();
    /**
     * Backs getNextIntentId; the first value handed out is 0.
     */
    private final AtomicInteger taskIdAcc = new AtomicInteger();

    /**
     * Tells onSettingsChanged whether the gateway has already called startup, so that a hook
     * created afterwards can be started at once.
     */
    private boolean started = false;

    private final RPCHandler rpc;
    private final Random random;

    public EAMGatewayHook() {
        this.rpc = new RPCHandler();
        // Seeded with the current time and used only for the numeric suffix in send-tags task
        // names.
        this.random = new Random(new Date().getTime());
        INSTANCE = this;
        this.logger = LoggerEx.newBuilder().build(EAM_ROOT_LOGGER);
    }

    /*
    BEGIN GatewayHook interface methods
     */

    @Override
    public void setup(GatewayContext context) {
        // The EAM_ROOT bundle carries the UI keys such as EAM_ROOT_PROPKEY and the status tab
        // titles; the second bundle supplies scripting documentation under the docBundlePrefix
        // used in RPCHandler.
        BundleUtil.get().addBundle(EAM_ROOT, getClass(), "EAMProperties");
        BundleUtil.get().addBundle("EAMScriptingFunctions", EAMScriptingFunctions.class, "EAMScriptingFunctions");

        this.context = context;

        // Looks up the module entry registered under MODULE_ID so the next check can compare its
        // hook with this instance.
        GatewayModule fdsModule = context.getModuleManager().getModule(MODULE_ID);

        // Exit if this hook is not the one registered for the module
        if (fdsModule == null || fdsModule.getHook() != this) {
            // System.exit stops the whole Java process with status 0, so nothing below runs in
            // that case.
            System.exit(0);
        }

        // The tables must exist before schemaUpdates runs, because its features read and write
        // EAMTASKSETTINGS and the controller settings table. A SQLException from either step is
        // only logged, and setup continues with the listeners and the install file.
        SchemaUpdater schemaUpdater = context.getSchemaUpdater();
        try {
            updatePersistentRecords(context, schemaUpdater);
            schemaUpdates(schemaUpdater);
        } catch (SQLException e) {
            logger.error("SQLException thrown when setting up EAM module", e);
        }

        // The listener is registered before the install file is applied, so record events from
        // those saves can reach onSettingsChanged. The explicit call below builds a hook even if
        // no event fires.
        ControllerSettingsRecord.META.addRecordListener(settingsListener);
        AgentSettingsRecord.META.addRecordListener(settingsListener);

        processEamInstallFile();
        // Runs after the install file is processed, so the agent tables already exist and the
        // default group is added only on a gateway with no groups.
        createDefaultGroupIfNecessary();

        // Builds the first install-type hook: controller if controller settings exist, else agent
        // if agent settings exist, else setup.
        onSettingsChanged();

        // Registered last, so license events only arrive once a hook is in place.
        context.getLicenseManager().addLicenseStateUpdateListener(MODULE_ID, this);
    }

    /**
     * Brings each group of persistent record tables up to date in a fixed order. The first failure
     * is wrapped with a message naming the table and thrown, which skips the remaining groups;
     * setup catches and logs it.
     */
    private void updatePersistentRecords(GatewayContext context, SchemaUpdater schemaUpdater)
        throws SQLException {
        try {
            schemaUpdater.updatePersistentRecords(
                ControllerSettingsRecord.META);
        } catch (SQLException e) {
            throw new SQLException("Could not create ControllerSettings table", e);
        }

        try {
            schemaUpdater.updatePersistentRecords(
                AgentSettingsRecord.META,
                AgentGroupRecord.META,
                AgentRecord.META);
        } catch (SQLException e) {
            throw new SQLException("Error updating agent tables", e);
        }
        try {
            schemaUpdater.updatePersistentRecords(
                LicenseRecord.META);
        } catch (SQLException e) {
            throw new SQLException("Could not create EamLicense table", e);
        }
        try {
            schemaUpdater.updatePersistentRecords(
                EventThresholdRecord.META);
            // Makes sure one EventThresholdRecord row with id 0 exists, creating it with default
            // values the first time the table is set up.
            EventThresholdRecord rec = (EventThresholdRecord) context.getLocalPersistenceInterface()
                .find(EventThresholdRecord.META, 0L);
            if (rec == null) {
                rec = (EventThresholdRecord) context.getLocalPersistenceInterface()
                    .createNew(EventThresholdRecord.META);
                rec.setLong(EventThresholdRecord.Id, 0L);
                context.getLocalPersistenceInterface().save(rec);
            }
        } catch (SQLException e) {
            throw new SQLException("Could not create EventThreshold table", e);
        }

        try {
            schemaUpdater.updatePersistentRecords(
                RemoteUpgradeRecord.META);
        } catch (SQLException e) {
            throw new SQLException("Could not create RemoteUpgradeRecord table", e);
        }
        try {
            schemaUpdater.updatePersistentRecords(
                BasicEAMTaskSettingsRecord.META
            );
        } catch (SQLException e) {
            throw new SQLException("Error updating EAM task settings table", e);
        }
    }

    /**
     * Hands two schema features, each identified by its feature key, to the schema updater under
     * MODULE_ID. A failure in either is rethrown with a general message.
     */
    private void schemaUpdates(SchemaUpdater schemaUpdater) throws SQLException {
        // Captured once, before the features run, so the anonymous class below can tell a new
        // database from an upgraded one.
        boolean freshInstall = schemaUpdater.isNewDatabase();
        SchemaFeature gwbkRetentionSettings = new SchemaFeature() {
            @Override
            public String getFeatureKey() {
                return "eam-add-gwbk-retention-settings";
            }

            @Override
            public void apply(DBInterface db) throws SQLException {
                // Only on an existing database: sets MaxRetainedBackupCount to 0 on every
                // controller settings row. A new database keeps the column's default.
                if (!freshInstall) {
                    db.runPrepUpdate(String.format("UPDATE %s SET %s = ?",
                        ControllerSettingsRecord.META.getTableName(),
                        ControllerSettingsRecord.MaxRetainedBackupCount.getColumnName()), 0);
                }
            }
        };

        SchemaFeature blobConvert = new SchemaFeature() {
            @Override
            public String getFeatureKey() {
                return "eam-convert-proj-resources-to-blob";
            }

            @Override
            public void apply(DBInterface db) throws SQLException {
                // Joins task settings to gateway task records of type eam_sendResource and returns
                // each profile id with its JSON DATA text.
                List<List<Object>> results = db.runQuery(
                    "select EAMTASKSETTINGS.PROFILEID, EAMTASKSETTINGS.DATA from GATEWAYTASKRECORD, EAMTASKSETTINGS " +
                        "where EAMTASKSETTINGS.PROFILEID = GATEWAYTASKRECORD.GATEWAYTASKRECORD_ID " +
                        "and GATEWAYTASKRECORD.TYPE = 'eam_sendResource'");

                for (List<Object> row : results) {
                    // Skips empty rows and rows that are not an ArrayList; the pattern variable
                    // values is the same row typed as a list.
                    if (row.isEmpty() || !(row instanceof ArrayList<?> values) || values.isEmpty()) {
                        continue;
                    }
                    // The casts expect the first column as an Integer and the second as a String;
                    // a different type would raise ClassCastException.
                    Integer profileId = (Integer) values.get(0);
                    String jsonStr = (String) values.get(1);
                    updateEamProjResourceTask(db, profileId, jsonStr);
                }
            }
        };

        try {
            schemaUpdater.updateSchema(MODULE_ID, List.of(gwbkRetentionSettings, blobConvert));
        } catch (SQLException e) {
            throw new SQLException("Error applying EAM schema updates", e);
        }
    }

    /**
     * Moves the "res" string out of the JSON DATA column into BLOBDATA as UTF-8 bytes, sets res to
     * the marker "__BLOB__" and drops resourceInfoKey. For example, DATA
     * {"res":"abc","resourceInfoKey":"k"} becomes BLOBDATA of 3 bytes plus DATA
     * {"res":"__BLOB__"}. Rows that already hold the marker are skipped, so a second pass changes
     * nothing. A JSONException, including the one getString throws for a missing "res" key, is
     * logged and the row is left as it was.
     */
    private void updateEamProjResourceTask(DBInterface db, Integer profileId, String jsonStr) throws SQLException {
        try (PreparedStatement ps = db.getConnection().prepareStatement(
            "update EAMTASKSETTINGS set BLOBDATA=?, DATA=? where PROFILEID=?")) {
            JSONObject json = new JSONObject(jsonStr);
            String dataStr = json.getString("res");
            // Returning here still closes the prepared statement through try-with-resources.
            if (StringUtils.isBlank(dataStr) || "__BLOB__".equals(dataStr)) {
                // We have blob in DATA JSON or no resource info at all.
                // Nothing to do.
                return;
            }

            // Encoded as UTF-8 so the bytes match the text the JSON held.
            byte[] blob = dataStr.getBytes(StandardCharsets.UTF_8);
            // Set value for key: res = __BLOB__
            json.put("res", "__BLOB__");
            // Remove value for key: resourceInfoKey
            json.remove("resourceInfoKey");

            ps.setBytes(1, blob);
            ps.setString(2, json.toString());
            ps.setInt(3, profileId);
            ps.executeUpdate();
        } catch (JSONException e) {
            logger.error(String.format("Could not parse DATA field for EAMTASKSETTINGS record with id '%d'", profileId), e);
        }
    }

    /**
     * Applies the one-shot install file from the data directory. If present, it is read as UTF-8
     * properties, copied to a hidden .bak file and deleted, so a restart does not apply it again.
     * The loaded properties, empty when there is no file, are then passed to initFromProperties.
     */
    private void processEamInstallFile() {
        final File eamInstallFile = context.getSystemManager().getDataDir().toPath()
            .resolve(EAM_INSTALL_FILE).toFile();
        final Properties installProps = new Properties();
        if (eamInstallFile.exists()) {
            try (final FileReader reader = new FileReader(eamInstallFile, StandardCharsets.UTF_8)) {
                installProps.load(reader);
            } catch (IOException e) {
                // After a read error the properties may be empty or partly filled; copying,
                // deleting and applying still go ahead.
                logger.error(String.format("Could not read %s ", eamInstallFile.getAbsolutePath()), e);
            }

            final File eamFinishedFile = context.getSystemManager().getDataDir().toPath()
                .resolve(".eam-install.properties.bak").toFile();
            try {
                // Copy comes before delete, so a failed copy also skips the delete and leaves the
                // original in place to be read again on the next setup.
                FileUtils.copyFile(eamInstallFile, eamFinishedFile);
                FileUtils.forceDelete(eamInstallFile);
            } catch (IOException e) {
                logger.error(
                    "Could not delete data/eam-install.properties. You should delete this file manually. Exception was: "
                        + e.getMessage());
            }

            // Logged whenever the file existed, even if reading or deleting it failed above.
            logger.info(String.format("EAM installation file '%s' has been loaded.", eamInstallFile.getPath()));
        }
        this.initFromProperties(installProps);
    }

    @Override
    public void startup(LicenseState activationState) {
        this.started = true;

        if (installTypeHook != null) {
            installTypeHook.startup();
            installTypeHook.licenseStateUpdated(activationState);
        }
    }

    @Override
    public void shutdown() {
        this.started = false;

        context.getLicenseManager().removeLicenseStateUpdateListener(MODULE_ID, this);

        ControllerSettingsRecord.META.removeRecordListener(settingsListener);
        AgentSettingsRecord.META.removeRecordListener(settingsListener);

        if (installTypeHook != null) {
            installTypeHook.shutdown();
        }

        setupMap.clear();
        futuresMap.forEach((key, future) -> future.cancel(true));
    }

    public InstallTypeHook getInstallTypeHook() {
        return this.installTypeHook;
    }

    /**
     * Returns null unless the active hook is a ControllerHook; RPCHandler.isController relies on
     * this.
     */
    public ControllerHook getControllerHook() {
        return installTypeHook instanceof ControllerHook ? (ControllerHook) installTypeHook : null;
    }

    /**
     * Returns null unless the active hook is an AgentHook.
     */
    public AgentHook getAgentHook() {
        return installTypeHook instanceof AgentHook ? (AgentHook) installTypeHook : null;
    }

    @Override
    public void initializeScriptManager(ScriptManager manager) {
        if (rpc.isController()) {
            manager.addScriptModule("system.eam", new EAMScriptingProxy(rpc), new PropertiesFileDocProvider());
        }
    }

    @Override
    public Object getRPCHandler(ClientReqSession session, String projectName) {
        return rpc;
    }

    /**
     * Inner class, so it reads the hook's context, random and logger directly. Script-facing
     * functions throw IllegalStateException off a controller; the internal ones return null or an
     * empty result.
     */
    protected class RPCHandler implements EAMScriptingFunctions {

        protected LoggerEx scriptLogger = LoggerEx.newBuilder().build(EAM_SCRIPTING_LOGGER);

        /**
         * The list order sets the column order and column types of the queryAgentStatus dataset:
         * ten columns, from Name to Version.
         */
        private final List<Property<?>> statusProperties =
            Arrays.asList(
                AgentProperty.Name,
                AgentProperty.NodeRole,
                AgentProperty.Group,
                AgentProperty.LastCommunication,
                AgentProperty.IsConnected,
                AgentProperty.IsRunning,
                AgentProperty.RunningState,
                AgentProperty.RunningStateInt,
                AgentProperty.LicenseKey,
                AgentProperty.Version
            );

        @Override
        @ScriptFunction(docBundlePrefix = "EAMScriptingFunctions")
        public List<String> getGroups() throws Exception {
            if (!isController()) {
                throw new IllegalStateException(EAM_FUNCTION_INCOMPATIBLE_MSG);
            }
            List<String> ret = context.getPersistenceInterface()
                .query(new SQuery<>(AgentGroupRecord.META))
                .stream()
                .map(AgentGroupRecord::getName)
                .collect(Collectors.toList());
            scriptLogger.debugf("Query for group names returning: %s", ret);
            return ret;
        }

        /**
         * Returns the agents keyed by group name, optionally filtered by running state and redundant backup status.
         */
        @Override
        @NoHint
        public HashMap<String, List<BasicAgentInfo>> getGroupsAgentsInternal(
            Boolean isRunning,
            Boolean excludeRedundantBackup) {

            // Returns null instead of throwing, unlike the script-facing functions.
            if (getInstallTypeHook().getInstallType() != InstallType.Controller) {
                // This method is only available on controller.
                return null;
            }

            // A null argument adds no condition. Passing false for excludeRedundantBackup does not
            // just skip the exclusion; it adds IS_NOT_REDUNDANT_BACKUP with a false condition.
            AgentFilter filter = new AgentFilter();

            if (isRunning != null) {
                filter.and(AgentFilter.RUNNING, new BooleanCondition(isRunning));
            }
            if (excludeRedundantBackup != null) {
                filter.and(AgentFilter.IS_NOT_REDUNDANT_BACKUP, new BooleanCondition(excludeRedundantBackup));
            }

            List<Agent> agents = getControllerHook().getAgentModel().queryAgents(filter);
            HashMap<String, List<BasicAgentInfo>> agentMap = new HashMap<>();
            for (Agent agent : agents) {
                String groupName = agent.getProperty(AgentProperty.Group);
                // Builds one list per group name as agents are seen; groups with no matching
                // agents have no key in the result.
                List<BasicAgentInfo> group = agentMap.getOrDefault(groupName, new ArrayList<>());
                String versionStr = agent.getProperty(AgentProperty.Version);

                if (versionStr.equals("(Dev Version)")) {// dev builds report a version string that is mapped to "dev"
                    versionStr = "dev";
                }
                // Parses the reported version, with the dev label already mapped, into the Version
                // stored on BasicAgentInfo.
                Version version = Version.parse(versionStr);
                BasicAgentInfo agentInfo = BasicAgentInfo.getBuilder()
                    .setAgentGroup(groupName)
                    .setServerId(agent.getServerId().toEncodedString())
                    .setName(agent.getServerId().getServerName())
                    .setPlatformVersion(version)
                    .setPlatformEdition(agent.getProperty(AgentProperty.PlatformEdition))
                    .build();

                group.add(agentInfo);
                agentMap.put(groupName, group);
            }

            return agentMap;
        }

        @Override
        @NoHint
        public String initSendTags(String targetProvider, List<String> agentServerIds, List<TagPath> tags,
            boolean saveTask, boolean targetController) throws Exception {

            if (getInstallTypeHook().getInstallType() != InstallType.Controller) {
                // This method is only available on controller.
                return null;
            }

            PersistenceInterface pi = getInstance().getContext().getPersistenceInterface();
            // Ids are parsed into ServerIds; an id that matches no AgentRecord is dropped in the
            // loop below without an error.
            List<ServerId> agents = agentServerIds.stream()
                .map(ServerId::fromString)
                .collect(Collectors.toList());
            // Every task created here, immediate or saved, shares this task id.
            String taskId = "sendTags";

            // Create the proper profile record for the task
            GatewayTaskRecord gwTask = pi.createNew(GatewayTaskRecord.META);
            // Random suffix for the task name; for example, nextInt returning -42 gives "Send Tags
            // [42]". The name is the handle returned to the caller.
            gwTask.setName(String.format("Send Tags [%d]", Math.abs(random.nextInt())));
            gwTask.setMode(ScheduleMode.Immediate);
            gwTask.setOwnerId(TASK_OWNERID);
            gwTask.setTaskId(taskId);
            gwTask.setString(GatewayTaskRecord.Type, SEND_TAGS_EXTENSION_POINT);
            // Saved first so that it has an id, which the settings record below stores as its
            // ProfileId.
            pi.save(gwTask);

            Long gwRecordId = gwTask.getId();

            SendTagsSettingsRecord sendTagsRecord =
                pi.createNew(SendTagsSettingsRecord.META);
            sendTagsRecord.setLong(SendTagsSettingsRecord.ProfileId, gwRecordId);

            // Convert the server id's to profile records
            List<AgentRecord> agentRecords =
                pi.query(new SQuery<>(AgentRecord.META, SQueryMode.SREAD_ONLY));
            List<Long> confirmedAgentIds = new ArrayList<>();
            for (AgentRecord record : agentRecords) {
                if (agents.contains(record.getServerId())) {
                    confirmedAgentIds.add(record.getId());
                }
            }

            // Set the tags string to send
            StringBuilder buffer = new StringBuilder();
            // Joins full tag paths with a trailing comma; paths P1 and P2 give "P1,P2,", and an
            // empty list gives "".
            tags.forEach(tag -> buffer.append(tag.toStringFull()).append(","));
            sendTagsRecord.setTagPaths(buffer.toString());
            sendTagsRecord.setTargetTagProvider(targetProvider);
            sendTagsRecord.setAgents(confirmedAgentIds);
            sendTagsRecord.setControllerIsTarget(targetController);
            pi.save(sendTagsRecord);

            try {
                // Notification comes only after both records are saved, so whatever reacts to the
                // new task can already find its settings by ProfileId.
                pi.notifyRecordAdded(gwTask);
            } catch (Exception e) {
                logger.error("Could not create a new SendTags GatewayTask:" + e.getMessage());
                // On failure the saved records stay in place; only the return value signals the
                // error.
                return null;
            }

            // If the selection is to save the task, create an on-demand task
            if (saveTask) {
                GatewayTaskRecord gwTaskSave = pi.createNew(GatewayTaskRecord.META);
                gwTaskSave.setName(gwTask.getName());
                gwTaskSave.setMode(ScheduleMode.OnDemand);
                gwTaskSave.setOwnerId(gwTask.getOwnerId());
                gwTaskSave.setTaskId(gwTask.getTaskId());
                gwTaskSave.setString(GatewayTaskRecord.Type, SEND_TAGS_EXTENSION_POINT);
                pi.save(gwTaskSave);

                Long gwRecordIdSave = gwTaskSave.getId();

                SendTagsSettingsRecord sendTagsRecordSave =
                    pi.createNew(SendTagsSettingsRecord.META);
                sendTagsRecordSave.setLong(SendTagsSettingsRecord.ProfileId, gwRecordIdSave);
                sendTagsRecordSave.setTagPaths(sendTagsRecord.getTagPaths());
                sendTagsRecordSave.setTargetTagProvider(targetProvider);
                sendTagsRecordSave.setAgents(confirmedAgentIds);
                sendTagsRecordSave.setControllerIsTarget(targetController);
                pi.save(sendTagsRecordSave);

                try {
                    pi.notifyRecordAdded(gwTaskSave);
                } catch (Exception e) {
                    // A failure here is only logged; the caller still gets the immediate task's
                    // name.
                    logger.error("Could not create an on-demand SendTags GatewayTask:" + e.getMessage());
                }

            }
            return gwTask.getName();
        }

        /**
         * Maps each event target to its level name, with ": detail" added when a detail exists;
         * for example, ERROR with detail "timeout" gives "ERROR: timeout". When several records
         * share a target, the last one in query order wins.
         */
        private HashMap<String, String> getCurrentResults(String taskName) {
            HashMap<String, String> responses = new HashMap<>();
            PersistenceInterface pi = getInstance().getContext().getPersistenceInterface();
            List<TaskStatusEventRecord> records =
                pi.query(
                    new SQuery<TaskStatusEventRecord>(TaskStatusEventRecord.META, SQueryMode.SREAD_ONLY)
                        .eq(TaskStatusEventRecord.TaskName, taskName));

            for (TaskStatusEventRecord record : records) {
                String msg = record.getEvent().getLevel().name();
                if (record.getEvent().getDetail() != null) {
                    msg += ": " + record.getEvent().getDetail();
                }
                responses.put(record.getEvent().getTarget(), msg);
            }
            return responses;
        }

        @Override
        public HashMap<String, String> getSendTagsResults(String taskName) {
            // Reports only statuses recorded so far for tasks with this name.
            return getCurrentResults(taskName);
        }

        @Override
        public HashMap<String, String> cancelSendTags(String taskName) {
            PersistenceInterface pi = getInstance().getContext().getPersistenceInterface();
            // Finds every task record with this name, which can include the saved on-demand copy
            // made by initSendTags.
            List<GatewayTaskRecord> records = pi.query(new SQuery<>(GatewayTaskRecord.META).eq(GatewayTaskRecord.NAME, taskName));
            for (GatewayTaskRecord record : records) {
                // The task is deleted first, then whatever statuses were recorded so far are
                // returned. A saved on-demand task sharing the name is kept.
                if (records.size() == 1 || record.getMode() != ScheduleMode.OnDemand) {
                    // With an immediate task and its saved copy (2 records), only the immediate
                    // one is deleted; a single record is deleted whatever its mode.
                    context.getTaskManager().deleteTask(record.getId());
                }
            }
            return getCurrentResults(taskName);
        }


        @ScriptFunction(docBundlePrefix = "EAMScriptingFunctions")
        @KeywordArgs(names = {"groupIds", "agentIds", "isConnected"}, types = {String[].class, String[].class, Boolean.class})
        public Dataset queryAgentStatus(PyObject[] pyArgs, String[] keywords) {
            if (!isController()) {
                throw new IllegalStateException(EAM_FUNCTION_INCOMPATIBLE_MSG);
            }

            PyArgumentMap args = PyArgumentMap.interpretPyArgs(pyArgs, keywords, RPCHandler.class, "queryAgentStatus");

            String[] groupIds = args.getStringArray("groupIds");
            String[] agentIds = args.getStringArray("agentIds");
            Boolean isConnected = args.getBooleanArg("isConnected");

            // Delegate the rest.
            return queryAgentStatus(groupIds, agentIds, isConnected);
        }

        /**
         * Builds a dataset with one row per agent matching the id, group and connection filters,
         * and columns taken from statusProperties.
         */
        public Dataset queryAgentStatus(
            String[] groupIds,
            String[] agentIds,
            Boolean connectionLevel) {

            if (!isController()) {
                throw new IllegalStateException(EAM_FUNCTION_INCOMPATIBLE_MSG);
            }

            long start = System.currentTimeMillis();

            // With no agent or group ids, an empty filter is used, so every agent matches unless a
            // connection condition is added.
            Optional<AgentFilter> baseFilter = createFilter(agentIds, groupIds);
            AgentFilter filter = baseFilter.orElseGet(AgentFilter::new);
            if (connectionLevel != null) {
                filter.and(AgentFilter.CONNECTED, new BooleanCondition(connectionLevel));
            }

            List<Agent> agents = getFilteredAgents(filter);
            List<String> columns = new ArrayList<>();
            List<Class<?>> types = new ArrayList<>();
            statusProperties.forEach(
                p -> {
                    columns.add(p.getName());
                    types.add(p.getType());
                });
            // Column-major layout, first index column and second agent: 3 agents give 10 arrays of
            // length 3. rows[0].length is therefore the agent count used in the log line.
            Object[][] rows = new Object[columns.size()][agents.size()];

            for (int i = 0; i < agents.size(); i++) {
                Agent agent = agents.get(i);
                PropertySet props = agent.getProperties(statusProperties);

                for (int c = 0; c < statusProperties.size(); c++) {
                    // getOrDefault supplies the property's default when an agent has no value for
                    // it.
                    rows[c][i] = props.getOrDefault(statusProperties.get(c));
                }
            }
            scriptLogger.debugf("Agent status query completed in %s with %d results.",
                FormatUtil.formatDurationSince(start), rows[0].length);
            return new BasicDataset(columns, types, rows);
        }

        @ScriptFunction(docBundlePrefix = "EAMScriptingFunctions")
        @KeywordArgs(names = {"groupIds", "agentIds", "startDate", "endDate", "limit"},
            types = {String[].class, String[].class, Date.class, Date.class, Integer.class})
        public Dataset queryAgentHistory(PyObject[] pyArgs, String[] keywords) {

            if (!isController()) {
                throw new IllegalStateException(EAM_FUNCTION_INCOMPATIBLE_MSG);
            }

            PyArgumentMap args = PyArgumentMap.interpretPyArgs(pyArgs, keywords, RPCHandler.class, "queryAgentHistory");

            String[] groupIds = args.getStringArray("groupIds");
            String[] agentIds = args.getStringArray("agentIds");
            Date startTime = args.getDateArg("startDate");
            Date endTime = args.getDateArg("endDate");
            Integer limit = args.getIntArg("limit", null);

            try {
                return queryAgentHistory(groupIds, agentIds, startTime, endTime, limit, null, null);
            } catch (Exception e) {
                logger.error("Error executing agent event history query.", e);
            }

            return null;
        }

        /**
         * Missing arguments get defaults: the last 8 hours up to now, a limit of 100 and a minimum
         * level of 0. Called at 12:00 with no dates, it covers 04:00 to 12:00.
         */
        public Dataset queryAgentHistory(
            String[] groupIds,
            String[] agentIds,
            Date startTime,
            Date endTime,
            Integer limit,
            String eventType,
            Integer eventLevel) throws Exception {

            if (!isController()) {
                throw new IllegalStateException(EAM_FUNCTION_INCOMPATIBLE_MSG);
            }

            if (startTime == null) {
                startTime = DateUtils.addHours(new Date(), -8);
            }
            if (endTime == null) {
                endTime = new Date();
            }
            if (limit == null) {
                limit = 100;
            }
            if (eventType == null) {
                eventType = "%";
            }
            if (eventLevel == null) {
                eventLevel = 0;
            }

            scriptLogger.debugf(
                "Executing agent history query [groupids=%s, agentids=%s, startTime=%s, endTime=%s, limit=%s, eventType=%s, eventLevel>=%d]",
                Arrays.toString(groupIds),
                Arrays.toString(agentIds),
                startTime,
                endTime,
                limit,
                eventType,
                eventLevel
            );
            // Null when no agent or group ids are given, which is different from an empty list
            // when the filter matched no agents.
            var agents =
                createFilter(agentIds, groupIds)
                    .map(this::getFilteredAgents)
                    .orElse(null);

            return getControllerHook()
                .getAgentEventManager()
                .queryEvents(agents, startTime, endTime, limit, eventLevel);
        }

        /**
         * Guarded with the EAM_ROOT client permission id. The name must match exactly one task
         * record; that record is duplicated and the duplicate is announced so it runs. Every
         * outcome is reported in the UIResponse instead of being thrown.
         */
        @ClientProtected(id = EAMGatewayHook.EAM_ROOT)
        public UIResponse runTask(String taskname) {

            UIResponse ui = new UIResponse(Locale.getDefault());

            if (getInstallTypeHook().getInstallType() != InstallType.Controller) {
                // This method is only available on controller.
                ui.error("runTask only available in controller");
            } else {
                PersistenceInterface pi = getInstance().getContext().getPersistenceInterface();
                List<GatewayTaskRecord> gwTasks = pi.query(
                    new SQuery<>(GatewayTaskRecord.META).eq(GatewayTaskRecord.NAME, taskname));

                if (CollectionUtils.isEmpty(gwTasks)) {
                    ui.error(String.format("Task name '%s' was not found.", taskname));
                } else if (gwTasks.size() > 1) {
                    ui.error(String.format("Task name '%s' was not unique.", taskname));
                } else {
                    try {
                        // Runs a duplicate record rather than the found task itself.
                        GatewayTaskRecord dupTask = AbstractTaskPage.duplicateTask(pi, gwTasks.get(0));
                        pi.notifyRecordAdded(dupTask);
                        ui.info("Task %s found and scheduled for immediate run", dupTask.getName());
                    } catch (Exception e) {
                        ui.error("Error running task: %s", e.getLocalizedMessage());
                    }
                }
            }

            return ui;
        }

        @Override
        public boolean isController() {
            // True only while the active hook is a ControllerHook.
            return getControllerHook() != null;
        }

        /**
         * Each non-empty id array becomes an OR of LIKE conditions, and the two groups are
         * combined with and. For example, agentIds {"plant%","l1"} with groupIds {"North"} matches
         * agents whose name is like plant% or l1 and whose group is like North. Null or empty
         * arrays add nothing, and Optional.empty means neither was given.
         */
        private Optional<AgentFilter> createFilter(String[] agentIds, String[] groupIds) {
            boolean hasCondition = false;
            AgentFilter filter = new AgentFilter();

            if (agentIds != null && agentIds.length > 0) {
                hasCondition = true;
                filter.and(
                    AgentFilter.AGENTNAME,
                    new OrCondition(
                        Arrays.stream(agentIds)
                            .map(s -> new StringCondition(s, ComparisonOperator.Like))
                            .collect(Collectors.toList())));
            }
            if (groupIds != null && groupIds.length > 0) {
                hasCondition = true;
                filter.and(
                    AgentFilter.GROUPNAME,
                    new OrCondition(
                        Arrays.stream(groupIds)
                            .map(s -> new StringCondition(s, ComparisonOperator.Like))
                            .collect(Collectors.toList())));
            }

            return hasCondition ? Optional.of(filter) : Optional.empty();
        }

        private List<Agent> getFilteredAgents(AgentFilter filter) {
            // Off a controller the result is an empty list rather than an exception.
            return getInstallTypeHook().getInstallType() == InstallType.Controller ?
                getControllerHook().getAgentModel().queryAgents(filter) : Collections.emptyList();
        }

        public String getControllerName() {
            AgentHook agentHook = getAgentHook();
            // A controller reports its own server name, an agent reports the server name of its
            // controller id, and setup mode gives null.
            return isController() ? context.getGatewayAreaNetworkManager().getServerAddress().getServerName() :
                agentHook != null ? agentHook.getControllerId().getServerName() : null;
        }
    }

    @Override
    public Optional<String> getMountPathAlias() {
        return Optional.of(EAM_ROOT);
    }

    @Override
    public Optional<String> getMountedResourceFolder() {
        return Optional.of("mounted");
    }

    @Override
    public void mountRouteHandlers(RouteGroup routes) {
        // Both route groups are mounted whatever the install type.
        new TaskStatusRoutes(context, routes).mountRoutes();
        new AgentStatusRoutes(context, routes).mountRoutes();
    }

    public GatewayContext getContext() {
        return context;
    }

    public static EAMGatewayHook getInstance() {
        return INSTANCE;
    }

    /**
     * Applies the install file's choice. "Agent" deletes any controller settings, then updates or
     * creates the agent settings from the file. "Controller" does the reverse. Any other value
     * only logs an error. Only the first record returned by getAgentSettings or
     * getControllerSettings is touched.
     */
    private void initFromProperties(Properties installProps) {
        PersistenceInterface pi = context.getPersistenceInterface();
        Optional<AgentSettingsRecord> agentSettings = getAgentSettings();
        Optional<ControllerSettingsRecord> controllerSettings = getControllerSettings();

        ExternalSetupItem setupItem = new ExternalSetupItem(installProps);
        if (setupItem.getValidPropsCount() == 0) {
            // No config props to read from file.
            return;
        }

        if ("Agent".equals(setupItem.getInstallSelection())) {
            // remove controller config if any
            if (controllerSettings.isPresent()) {
                ControllerSettingsRecord controllerRecord = controllerSettings.get();
                // deleteRecord marks the record, and the following save writes the deletion.
                controllerRecord.deleteRecord();
                pi.save(controllerRecord);
            }
            // Either update an existing record or create a new one.
            AgentSettingsRecord agentRecord = agentSettings.orElseGet(
                () -> pi.createNew(AgentSettingsRecord.META));
            agentRecord.fromPojo(setupItem.getAgentSetup());
            pi.save(agentRecord);
        } else if ("Controller".equals(setupItem.getInstallSelection())) {
            // remove agent config if any
            if (agentSettings.isPresent()) {
                AgentSettingsRecord agentRecord = agentSettings.get();
                agentRecord.deleteRecord();
                pi.save(agentRecord);
            }
            // Either update an existing record or create a new one.
            ControllerSettingsRecord controllerRecord = controllerSettings.orElseGet(
                () -> pi.createNew(ControllerSettingsRecord.META));
            controllerRecord.fromPojo(setupItem.getControllerSetup());
            pi.save(controllerRecord);
        } else {
            logger.error(String.format(
                "Neither '%s' nor '%s' was not chosen as an install selection, you must configure the EAM module manually",
                "Agent", "Controller"));
        }
    }

    /**
     * Adds "Default Group" only when no group record exists at all.
     */
    private void createDefaultGroupIfNecessary() {
        List<AgentGroupRecord> agentGroupRecords = context.getPersistenceInterface()
            .query(new SQuery<>(AgentGroupRecord.META));
        if (agentGroupRecords.isEmpty()) {
            AgentGroupRecord defaultGroup = context.getPersistenceInterface()
                .createNew(AgentGroupRecord.META);
            defaultGroup.setString(AgentGroupRecord.Name, "Default Group");
            context.getPersistenceInterface().save(defaultGroup);
        }
    }

    /**
     * We always rely on the GatewayHook being an update listener so we can manage settings changes.
     */
    private final RecordListenerAdapter settingsListener = new RecordListenerAdapter() {
        @Override
        public void recordAdded(PersistentRecord record) {
            onSettingsChanged();
        }

        @Override
        public void recordUpdated(PersistentRecord record) {
            onSettingsChanged();
        }

        @Override
        public void recordDeleted(KeyValue key) {
            onSettingsChanged();
        }
    };

    /**
     * Passes changed settings to the running hook when its type still has settings; otherwise the
     * hook is shut down and replaced. Controller settings take precedence over agent settings. A
     * running AgentHook keeps getting agent updates even after controller settings appear, so the
     * switch happens only once the agent settings are gone, as initFromProperties does. Example:
     * agent running, agent row deleted and controller row added → not updated → AgentHook shut
     * down, ControllerHook created, scripting restarted.
     */
    public void onSettingsChanged() {
        Optional<ControllerSettingsRecord> controllerSettings = getControllerSettings();
        Optional<AgentSettingsRecord> agentSettings = getAgentSettings();

        // Check to see if we should just pass on the changes
        boolean updated = false;
        if (controllerSettings.isPresent() && installTypeHook != null &&
            installTypeHook.getInstallType() == InstallType.Controller) {
            installTypeHook.updateSettings(controllerSettings.get());
            updated = true;
        }
        if (agentSettings.isPresent() && installTypeHook != null &&
            installTypeHook.getInstallType() == InstallType.Agent) {
            installTypeHook.updateSettings(agentSettings.get());
            updated = true;
        }

        // Nope! We need to nuke the hooks and create new ones
        if (!updated) {
            if (installTypeHook != null) {
                installTypeHook.shutdown();
                installTypeHook = null;
            }

            if (controllerSettings.isPresent()) {
                installTypeHook = new ControllerHook(controllerSettings.get());
                // Restarting scripting lets initializeScriptManager run again and register
                // system.eam now that a controller hook exists.
                IgnitionGateway.get().getProjectManager().restartScripting();
            } else {
                if (agentSettings.isPresent()) {
                    installTypeHook = new AgentHook(agentSettings.get());
                } else {
                    // Always make sure we have an install type!
                    installTypeHook = new SetupHook();
                }
            }

            if (installTypeHook != null) {
                logger.debugf("Setting up install type '%s'", installTypeHook.getInstallType());
                installTypeHook.setup(context);
                // Before startup the hook is only set up; startup() will start it later.
                if (started) {
                    installTypeHook.startup();
                }
            }

            // Refresh the nav menu only when the module manager provides updateMenuVersion
            try {
                // getMethod throws NoSuchMethodException when the module manager lacks
                // updateMenuVersion, and the empty catch then skips the menu refresh.
                var c = context.getModuleManager().getClass();
                c.getMethod("updateMenuVersion");
                context.getModuleManager().updateMenuVersion();
            } catch (NoSuchMethodException e1) {
            }

        }
    }


    /**
     * Tasks status tab: loads the React bundle at the given path and renders its taskstatus
     * component; the search terms let the status page search find it.
     */
    private static final INamedTab TASKS_STATUS_PAGE = new AbstractNamedTab("tasks", "sys", "eam.status.Tasks.Title"){
        @Override
        public WebMarkupContainer getPanel(String panelId) {
            return new BasicReactPanel(panelId, "/res/eam/js/taskstatus.js", "taskstatus");
        }

        @Override
        public Iterable<String> getSearchTerms() {
            return Arrays.asList("eam tasks", "agent tasks");
        }
    };

    /**
     * Agents status tab, built the same way with the agentstatus component.
     */
    private static final INamedTab AGENTS_STATUS_PAGE = new AbstractNamedTab("agents", "con", "eam.status.Agents.Title") {
        @Override
        public WebMarkupContainer getPanel(String panelId) {
            return new BasicReactPanel(panelId, "/res/eam/js/agentstatus.js", "agentstatus");
        }

        @Override
        public Iterable<String> getSearchTerms() {
            return Arrays.asList("eam agents", "eam groups", "eam logs");
        }
    };

    @Override
    public List<? extends INamedTab> getStatusPanels() {
        // Chosen from the stored controller settings rather than the active hook type; without
        // them no status panels are offered (null).
        Optional<ControllerSettingsRecord> optControllerSettings = getControllerSettings();
        if (optControllerSettings.isPresent()) {
            List<INamedTab> statusPanels = new ArrayList<>(2);
            statusPanels.add(TASKS_STATUS_PAGE);
            statusPanels.add(AGENTS_STATUS_PAGE);
            return statusPanels;
        }
        return null;
    }

    private final OverviewContributor overviewContributor = new EAMOverviewContributor();

    @Override
    public Optional<OverviewContributor> getStatusOverviewContributor() {
        // The same contributor is offered whatever the install type.
        return Optional.of(overviewContributor);
    }

    /**
     * Uses EAM_ROOT as the id and EAM_ROOT_PROPKEY as the title key.
     */
    public static final ConfigCategory EAM_CATEGORY = new ConfigCategory(EAM_ROOT, EAM_ROOT_PROPKEY, 700);

    @Override
    public List<ConfigCategory> getConfigCategories() {
        return Collections.singletonList(EAM_CATEGORY);
    }

    @Override
    public List<? extends IConfigTab> getConfigPanels() {
        // The active hook decides which config panels appear; before the first hook exists, null
        // is returned.
        if (installTypeHook != null) {
            return installTypeHook.getConfigPanels();
        }
        return null;
    }


    @Override
    public void licenseStateUpdated(LicenseStateUpdateEvent e) {
        // Forwards each license change to whichever hook is active at that moment.
        logger.debugf("License state updated to '%s'", e.getLicenseState());

        if (installTypeHook != null) {
            installTypeHook.licenseStateUpdated(e.getLicenseState());
        }
    }

    /*
    END GatewayHook interface methods
     */

    /*
    BEGIN State methods
     */

    public void addRunningFuture(String name, Future<?> future) {
        // Putting a name that is already present replaces the earlier future without cancelling
        // it.
        futuresMap.put(name, future);
    }

    public Optional<Future<?>> getRunningFuture(String name) {
        return Optional.ofNullable(futuresMap.get(name));
    }

    public void removeRunningFuture(String name) {
        // Removes the entry only; the future itself is not cancelled.
        futuresMap.remove(name);
    }

    public void storeSetupItem(String key, Object value) {
        // Stored values stay until removed, cleared or the module shuts down.
        setupMap.put(key, value);
    }

    public Optional<Object> getSetupItem(String key) {
        return Optional.ofNullable(setupMap.get(key));
    }

    public void removeSetupItem(String key) {
        setupMap.remove(key);
    }

    public void clearSetupItems() {
        setupMap.clear();
    }

    /*
    END State methods
     */

    public Optional<ControllerSettingsRecord> getControllerSettings() {
        // Reads through getInstance() rather than this.context; that is the same context whenever
        // INSTANCE is this hook.
        ControllerSettingsRecord controllerSettingsRecord = null;

        // Existing comment aside, on edge this always returns empty, so onSettingsChanged can
        // never build a ControllerHook there.
        if (!PlatformEdition.isEdge()) { // edge only has agent profile
            List<ControllerSettingsRecord> controllerSettingsRecords = getInstance().getContext()
                .getPersistenceInterface()
                .query(new SQuery<>(ControllerSettingsRecord.META));
            if (!controllerSettingsRecords.isEmpty()) {
                // Only the first row is used if several exist.
                controllerSettingsRecord = controllerSettingsRecords.get(0);
            }
        }
        return Optional.ofNullable(controllerSettingsRecord);
    }

    public Optional<AgentSettingsRecord> getAgentSettings() {
        // Returns the first agent settings row, or empty when the table has none; unlike
        // controller settings, it has no edition check.
        AgentSettingsRecord agentSettingsRecord = null;
        List<AgentSettingsRecord> agentSettingsRecords =
            getInstance().getContext().getPersistenceInterface()
                .query(new SQuery<>(AgentSettingsRecord.META));

        if (!agentSettingsRecords.isEmpty()) {
            agentSettingsRecord = agentSettingsRecords.get(0);
        }
        return Optional.ofNullable(agentSettingsRecord);
    }

    /**
     * Never returns null, but the IllegalStateException from rpc.getGroups on a non-controller
     * propagates to the caller.
     */
    public @Nonnull List<String> getGroups() throws Exception {
        List<String> ret = rpc.getGroups();
        return ret == null ? new LinkedList<>() : ret;
    }

    /**
     * Hands out 0, 1, 2, … atomically across threads; after Integer.MAX_VALUE the counter wraps to
     * negative values.
     */
    public Integer getNextIntentId() {
        return taskIdAcc.getAndIncrement();
    }

    /**
     * Uses reflection to learn whether GatewayContext has a public getEdgeSystemProperties method.
     * getMethod either returns a Method or throws, so the result is true exactly when the method
     * exists.
     */
    public static boolean edgeSysPropsAvailable()
    {
        boolean methodAvailable = false;
        try
        {
            final Method m = GatewayContext.class.getMethod("getEdgeSystemProperties");
            if(m != null) methodAvailable = true;
        }
        catch (NoSuchMethodException e)
        {
            return methodAvailable;
        }

        return methodAvailable;
    }

}
