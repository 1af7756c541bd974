/*
 * Acts as the EAM gateway module's entry point. During setup it registers localization bundles,
 * the Enterprise navigation pages, database tables and schema features, configuration resource
 * handlers and type metas, task extension points and protobuf serializers. It then applies any
 * install-properties file and the current module settings. The module settings resource decides
 * which InstallTypeHook is active (controller, agent or setup); onSettingsChanged either updates
 * that hook in place or replaces it, and startup, shutdown and license changes are forwarded to
 * it. The `started` flag links the two phases, so a hook created during setup is only started once
 * startup() runs. getRecordMigrationStrategies supplies nested migrators that turn old
 * internal-database records into JSON config resources.
 */
package com.garvozo.eam.gateway.module;

import com.garvozo.catapult.util.FileUtil;
import com.garvozo.eam.SystemProps;
import com.garvozo.eam.gateway.EAMHelper;
import com.garvozo.eam.gateway.intents.AgentDisconnectRequest;
import com.garvozo.eam.gateway.metrics.AgentMetricsReport;
import com.garvozo.eam.gateway.module.agent.AgentHook;
import com.garvozo.eam.gateway.module.agent.AgentSettings;
import com.garvozo.eam.gateway.module.agent.config.AgentSettingsRecord;
import com.garvozo.eam.gateway.module.agent.config.AgentSetupItem;
import com.garvozo.eam.gateway.module.controller.AgentGroup;
import com.garvozo.eam.gateway.module.controller.AgentGroupRecord;
import com.garvozo.eam.gateway.module.controller.AgentManagement;
import com.garvozo.eam.gateway.module.controller.AgentRecord;
import com.garvozo.eam.gateway.module.controller.ControllerHook;
import com.garvozo.eam.gateway.module.controller.ControllerSettings;
import com.garvozo.eam.gateway.module.controller.ControllerSettingsRecord;
import com.garvozo.eam.gateway.module.controller.ControllerSetupItem;
import com.garvozo.eam.gateway.module.controller.EamHardwareLicense;
import com.garvozo.eam.gateway.module.controller.EamModuleCertificate;
import com.garvozo.eam.gateway.module.controller.EamModuleEula;
import com.garvozo.eam.gateway.module.controller.EventThresholds;
import com.garvozo.eam.gateway.module.controller.RemoteUpgrade;
import com.garvozo.eam.gateway.module.controller.agentstatus.AgentSystemInfo;
import com.garvozo.eam.gateway.module.controller.agentstatus.EventThresholdRecord;
import com.garvozo.eam.gateway.module.controller.agentstatus.HardwareLicense;
import com.garvozo.eam.gateway.module.web.api.v1.ApiRoutes;
import com.garvozo.eam.gateway.module.controller.web.licensing.LicenseRecord;
import com.garvozo.eam.gateway.module.setup.ExternalSetupItem;
import com.garvozo.eam.gateway.module.setup.SetupHook;
import com.garvozo.eam.gateway.protoserializers.AgentMetricsReportSerializer;
import com.garvozo.eam.gateway.protoserializers.AgentSystemInfoSerializer;
import com.garvozo.eam.gateway.protoserializers.HardwareLicenseSerializer;
import com.garvozo.eam.gateway.rpc.EAMScriptingFunctionsRpcImpl;
import com.garvozo.eam.gateway.tasks.AbstractEamTaskExtensionPoint;
import com.garvozo.eam.gateway.tasks.BasicEAMTaskSettingsRecord;
import com.garvozo.eam.gateway.tasks.GatewayTaskConfig;
import com.garvozo.eam.gateway.tasks.GatewayTaskRecord;
import com.garvozo.eam.gateway.tasks.TaskStatusEvent;
import com.garvozo.eam.gateway.tasks.TaskStatusEventRecord;
import com.garvozo.eam.gateway.tasks.impl.RestartServiceExtensionPoint;
import com.garvozo.eam.gateway.tasks.impl.UpdateLicenseExtensionPoint;
import com.garvozo.eam.gateway.tasks.impl.activatelicense.ActivateLicenseExtensionPoint;
import com.garvozo.eam.gateway.tasks.impl.activatelicense.ActivateLicenseSettingsRecord;
import com.garvozo.eam.gateway.tasks.impl.gatewaybackup.GatewayBackupExtensionPoint;
import com.garvozo.eam.gateway.tasks.impl.gatewaybackup.GatewayBackupSettingsRecord;
import com.garvozo.eam.gateway.tasks.impl.gatewayrestore.GatewayRestoreExtensionPoint;
import com.garvozo.eam.gateway.tasks.impl.gatewayrestore.RestoreBackupSettingsRecord;
import com.garvozo.eam.gateway.tasks.impl.installmodules.InstallModulesExtensionPoint;
import com.garvozo.eam.gateway.tasks.impl.installmodules.InstallModulesSettingsRecord;
import com.garvozo.eam.gateway.tasks.impl.installmodules.InternalCertificateRecord;
import com.garvozo.eam.gateway.tasks.impl.installmodules.InternalEulaRecord;
import com.garvozo.eam.gateway.tasks.impl.remoteupgrade.RemoteUpgradeExtensionPoint;
import com.garvozo.eam.gateway.tasks.impl.remoteupgrade.RemoteUpgradeRecord;
import com.garvozo.eam.gateway.tasks.impl.remoteupgrade.RemoteUpgradeStatus;
import com.garvozo.eam.gateway.tasks.impl.sendproject.SendProjectExtensionPoint;
import com.garvozo.eam.gateway.tasks.impl.sendresources.SendResourcesExtensionPoint;
import com.garvozo.eam.gateway.tasks.impl.sendtags.SendTagsExtensionPoint;
import com.garvozo.eam.gateway.tasks.impl.sendtags.SendTagsSettingsRecord;
import com.garvozo.eam.gateway.tasks.impl.unactivatelicense.UnactivateLicenseExtensionPoint;
import com.garvozo.eam.scripting.EAMScriptingFunctions;
import com.garvozo.eam.scripting.EAMScriptingProxy;
import com.garvozo.ignition.common.BundleUtil;
import com.garvozo.ignition.common.HexUtils;
import com.garvozo.ignition.common.JsonUtilities;
import com.garvozo.ignition.common.gson.Gson;
import com.garvozo.ignition.common.gson.GsonBuilder;
import com.garvozo.ignition.common.gson.JsonArray;
import com.garvozo.ignition.common.gson.JsonElement;
import com.garvozo.ignition.common.gson.JsonObject;
import com.garvozo.ignition.common.gson.JsonParser;
import com.garvozo.ignition.common.licensing.LicenseState;
import com.garvozo.ignition.common.model.PlatformEdition;
import com.garvozo.ignition.common.resourcecollection.PushException;
import com.garvozo.ignition.common.resourcecollection.ResourceBuilder;
import com.garvozo.ignition.common.resourcecollection.ResourceCollectionManifest;
import com.garvozo.ignition.common.resourcecollection.ResourceId;
import com.garvozo.ignition.common.script.ScriptManager;
import com.garvozo.ignition.common.script.hints.PropertiesFileDocProvider;
import com.garvozo.ignition.common.util.LoggerEx;
import com.garvozo.ignition.gateway.IgnitionGateway;
import com.garvozo.ignition.gateway.config.ExtensionPointConfig;
import com.garvozo.ignition.gateway.config.ImmutableExtensionPointCollection;
import com.garvozo.ignition.gateway.config.ResourceTypeMeta;
import com.garvozo.ignition.gateway.config.SingletonResourceHandler;
import com.garvozo.ignition.gateway.config.migration.DefaultRecordEncodingDelegate;
import com.garvozo.ignition.gateway.config.migration.ExtensionPointRecordMigrationStrategy;
import com.garvozo.ignition.gateway.config.migration.IdbMigrationStrategy;
import com.garvozo.ignition.gateway.config.migration.MigrationContext;
import com.garvozo.ignition.gateway.config.migration.NamedRecordMigrationStrategy;
import com.garvozo.ignition.gateway.config.migration.RecordEncodingContext;
import com.garvozo.ignition.gateway.config.migration.SingletonRecordMigrationStrategy;
import com.garvozo.ignition.gateway.dataroutes.RouteGroup;
import com.garvozo.ignition.gateway.gan.protoserializers.resource.ResourceCollectionManifestSerializer;
import com.garvozo.ignition.gateway.licensing.LicenseStateUpdateEvent;
import com.garvozo.ignition.gateway.licensing.LicenseStateUpdateListener;
import com.garvozo.ignition.gateway.localdb.DBInterface;
import com.garvozo.ignition.gateway.localdb.SchemaFeature;
import com.garvozo.ignition.gateway.localdb.SchemaUpdater;
import com.garvozo.ignition.gateway.localdb.persistence.PersistenceSession;
import com.garvozo.ignition.gateway.localdb.persistence.PersistentRecord;
import com.garvozo.ignition.gateway.localdb.persistence.RecordMeta;
import com.garvozo.ignition.gateway.model.AbstractGatewayModuleHook;
import com.garvozo.ignition.gateway.model.GatewayContext;
import com.garvozo.ignition.gateway.model.GatewayModule;
import com.garvozo.ignition.gateway.model.SystemPropsRegistry;
import com.garvozo.ignition.gateway.rpc.GatewayRpcImplementation;
import com.garvozo.ignition.gateway.secrets.Plaintext;
import com.garvozo.ignition.gateway.secrets.SecretConfig;
import com.garvozo.ignition.gateway.secrets.SystemEncryptionServiceException;
import com.garvozo.ignition.gateway.web.models.ConfigCategory;
import com.garvozo.ignition.gateway.web.systemjs.SystemJsModule;
import com.garvozo.metro.api.MessageQueue;
import com.garvozo.metro.api.MetroProtobufRegistry;
import com.garvozo.metro.api.ProtobufSerializable;
import com.garvozo.metro.api.ServerId;

import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Properties;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Future;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Function;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang3.StringUtils;
import org.jetbrains.annotations.NotNull;
import org.json.JSONException;
import org.json.JSONObject;

import simpleorm.dataset.SFieldMeta;
import simpleorm.dataset.SFieldReference;
import simpleorm.dataset.SQuery;
import simpleorm.dataset.SRecordInstance;
import simpleorm.dataset.SRecordMeta;
import simpleorm.dataset.SSelectMode;

/**
 * The hook is added as a license listener at the end of setup and removed in shutdown, so license
 * changes only reach the active install-type hook between those two calls.
 */
public class EAMGatewayHook extends AbstractGatewayModuleHook implements LicenseStateUpdateListener
{

    public static final String MODULE_ID = "com.garvozo.eam";
    public static final String MODULE_NAME_SHORT = "EAM";
    public static final String EAM_ROOT = "eam";
    public static final ConfigCategory EAM_CATEGORY = new ConfigCategory(EAM_ROOT, "eam.menu.root", 700);
    public static final String EAM_SERVICES_LOGGER = "EAM.Services";
    public static final String EAM_TASKS_LOGGER = "EAM.Tasks";
    public static final String EAM_SERIALIZERS_LOGGER = "EAM.Serializers";
    public static final String TAG_EXPORTS_JSON = "tag-exports";
    public static final String TAG_PATH = "path";
    public static final String TAG_CONFIG = "tag-config";
    public static final String EAM_MODULE_FILENAME = "Enterprise Administration-module.modl";
    public static final String EAM_GENERAL_QUEUE_NAME = "EAM";
    public static final String EAM_GENERAL_QUEUE_DISPLAY_NAME = "EAM";
    public static final String EAM_GENERAL_QUEUE_DESCR = "Handles EAM system messages and status updates";
    /**
     * Used as the prefix of migrated task type ids: EamTaskMigrator formats it as "eam_%s", so the
     * type "backup" becomes "eam_backup". The blob-conversion schema feature matches rows written
     * in this same form with 'eam_sendResource'.
     */
    public static final String TASK_OWNERID = "eam";
    /**
     * Looked up in the gateway data directory by processEamInstallFile. Once processed, the file
     * is copied to a hidden ".bak" file beside it and deleted, so a later setup does not apply it
     * again unless the delete fails.
     */
    public static final String EAM_INSTALL_FILE = "eam-install.properties";
    /**
     * Assigned in the constructor and never cleared. The static isController/isAgent methods
     * dereference it, so they require a hook to have been constructed.
     */
    private static EAMGatewayHook INSTANCE;
    public static final String SEND_TAGS_TASK_NAME = "ddMMyyyy_HHmmss_SSS";
    /**
     * Shared by the migrators to write each config.json and to parse ResourceId strings. Because
     * of setPrettyPrinting and serializeNulls, the output is indented and keeps members whose
     * value is null.
     */
    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().serializeNulls().create();
    /**
     * Returns null for every record. It is passed only to AgentSettingsEncodingDelegate as its
     * reference-name resolver; the other delegates use
     * DefaultRecordEncodingDelegate::getReferenceName.
     */
    private static final Function<SRecordInstance, String> getNullReferenceName = theRecord -> null;

    private final LoggerEx logger = LoggerEx.newBuilder().build("EAM");

    private GatewayContext context;
    /**
     * Holds the hook for the current install mode. It is replaced in onSettingsChanged and read by
     * the navigation enabled() lambdas and the static mode checks, so volatile makes a replacement
     * visible to those readers.
     */
    private volatile InstallTypeHook installTypeHook;
    /**
     * Maps a caller-chosen name to a running task future. Putting an existing name replaces the
     * stored future, and shutdown cancels each stored future with interruption but leaves the
     * entries in place.
     */
    private final Map<String, Future<?>> futuresMap = new ConcurrentHashMap<>();
    /**
     * A shared key/value scratch store for setup callers; shutdown empties it.
     */
    private final Map<String, Object> setupMap = new ConcurrentHashMap<>();
    /**
     * Starts at 0 on every construction of the hook and is not persisted, so intent ids begin
     * again at 0 after the module is reloaded.
     */
    private final AtomicInteger taskIdAcc = new AtomicInteger();
    /**
     * Set in startup() and cleared in shutdown(). onSettingsChanged reads it to decide whether a
     * newly created hook must be started at once or left for startup() to start.
     */
    private boolean started = false;

    /**
     * Created near the end of setup. initializeScriptManager, getRpcImplementation and getGroups
     * dereference it, so they depend on setup having completed.
     */
    private EAMScriptingFunctions rpc;

    /**
     * Built in addResourceHandlers. Its onChange callback is onSettingsChanged, which is how
     * changes to the module settings resource reach the install-type hook.
     */
    private SingletonResourceHandler<EamModuleSettings> moduleSettingsHandler;
    /**
     * Besides serving event thresholds, its null state tells onSettingsChanged that setup has not
     * yet reached the point where hooks may be created.
     */
    private EventThresholdHandler eventThresholdsHandler;
    /**
     * Built in configureTaskExtensionPoints and handed to every new ControllerHook. Setup calls
     * configureTaskExtensionPoints before the first explicit onSettingsChanged, so controller
     * hooks created on that path receive a non-null meta.
     */
    private ResourceTypeMeta<ExtensionPointConfig<GatewayTaskConfig, ?>> taskResourceTypeMeta;


    public EAMGatewayHook()
    {
        // Stores this instance in the static field, so getInstance returns the most recently
        // constructed hook.
        INSTANCE = this;
    }

    @Override
    public void setup( GatewayContext context )
    {
        // Both bundles are added before anything below that resolves localized keys, such as the
        // category name key of the task resource type.
        BundleUtil.get().addBundle(EAM_ROOT, this.getClass(), "EAMProperties");
        BundleUtil.get().addBundle("EAMScriptingFunctions", EAMScriptingFunctions.class, "EAMScriptingFunctions");

        this.context = context;

        //Ensure we're the approved eam implementation
        GatewayModule m = context.getModuleManager().getModule(MODULE_ID);
        // The module registered under MODULE_ID must exist and must own this exact hook object;
        // otherwise the whole JVM exits with status 0. The check comes before any registration, so
        // nothing is set up in that case.
        if (m == null || m.getHook() != this) {
            System.exit(0);
        }

        // One SystemJs module is shared by every page mounted below; each mount supplies a URL
        // path and a second name along with it.
        SystemJsModule jsModule = new SystemJsModule(MODULE_ID, "/res/eam/js/web-ui/eam.js");

        // Each page's enabled() lambda reads installTypeHook when it is called. Controller pages
        // therefore need a ControllerHook, "Agent Settings" needs an AgentHook, and "Configure"
        // appears only when neither is active, for example with a SetupHook. Switching mode
        // changes what is enabled without registering the pages again.
        context.getWebResourceManager().getNavigationModel().getNetwork().addCategory("enterprise", cat -> cat
            .label("Enterprise")
            .position(20)
            .addPage("Agents", page -> page
                .position(10)
                .title("Agents")
                .enabled(ctx -> getControllerHook() != null)
                .addTab("Agents", tab -> tab
                    .position(10)
                    .mount("/network/eam/agents", "Agents", jsModule))
                .addTab("Agent Groups", tab -> tab
                    .position(20)
                    .mount("/network/eam/groups", "Groups", jsModule))
            )
            .addPage("Configure", page -> page
                .position(20)
                .mount("/network/eam/configure", "Configure", jsModule)
                .enabled(ctx -> getControllerHook() == null && getAgentHook() == null)
            )
            .addPage("Controller Settings", page -> page
                .position(20)
                .mount("/network/eam/controller-settings", "ControllerSettings", jsModule)
                .enabled(ctx -> getControllerHook() != null)
            )
            .addPage("Agent Tasks", page -> page
                .position(10)
                .addTab("Available", tab -> tab
                    .position(10)
                    .mount("/network/eam/tasks/available", "AvailableTasks", jsModule)
                )
                .addTab("Running Scheduled", tab -> tab
                    .position(20)
                    .mount("/network/eam/tasks/running-scheduled", "RunningScheduledTasks", jsModule)
                )
                .addTab("History", tab -> tab
                    .position(30)
                    .mount("/network/eam/tasks/history", "TaskHistory", jsModule)
                )
                .enabled(ctx -> getControllerHook() != null)
            )
            .addPage("Agent Settings", page -> page
                .position(20)
                .mount("/network/eam/agent-settings", "AgentSettings", jsModule)
                .enabled(ctx -> getAgentHook() != null)
            )
            .addPage("Event Thresholds", page -> page
                .position(30)
                .mount("/network/eam/event-thresholds", "EventThresholds", jsModule)
                .enabled(ctx -> getControllerHook() != null)
            )
            .addPage("License Keys", page -> page
                .position(30)
                .title("License Keys")
                .enabled(ctx -> getControllerHook() != null)
                .addTab("Hardware Keys", tab -> tab
                    .position(10)
                    .mount("/network/eam/licenses/hardware", "HardwareLicenses", jsModule)
                    .customHeader(true)
                )
                .addTab("Leased Keys", tab -> tab
                    .position(20)
                    .mount("/network/eam/licenses/leased", "LeasedLicenses", jsModule)
                    .customHeader(true)
                )
            )
            .addPage("Remote Upgrades", page -> page
                .position( 40 )
                .title( "Remote Upgrades" )
                .enabled(ctx -> getControllerHook() != null)
                .mount( "/network/eam/remote-upgrades", "RemoteUpgrades", jsModule )
            )
        );

        // Table creation runs before the schema features, because the features update tables
        // created there. An SQLException from either step is logged rather than rethrown, so setup
        // continues with the resource handlers even when the database work failed.
        SchemaUpdater schemaUpdater = context.getSchemaUpdater();
        try {
            updatePersistentRecords(context, schemaUpdater);
            schemaUpdates(schemaUpdater);
        } catch (SQLException e) {
            logger.error("SQLException thrown when setting up EAM module", e);
        }

        // The handlers are created before the type metas are registered, and the event-threshold
        // handler is assigned last inside this call, which opens the guard in onSettingsChanged.
        addResourceHandlers();

        registerResourceMetas();

        // Must run before any hook is created, because ControllerHook is constructed with the task
        // resource type meta built here.
        configureTaskExtensionPoints();

        // May push new module settings through the settings handler, whose onChange also ends up
        // in onSettingsChanged.
        processEamInstallFile();

        // Applies the current settings resource directly, so an install-type hook exists even when
        // no change event fired. If the mode matches a hook already created, the hook only
        // receives updated settings.
        onSettingsChanged(moduleSettingsHandler.getResource());

        // Registered after a hook has been chosen, so license updates have a hook to forward to.
        context.getLicenseManager().addLicenseStateUpdateListener(MODULE_ID, this);

        // Created only here, after hook selection. Script-manager and RPC callbacks that use rpc
        // therefore rely on setup having reached this line.
        this.rpc = new EAMScriptingFunctionsRpcImpl(context);

        // Adds the module's message types to the gateway network protobuf factory once everything
        // else is set up.
        registerProtobufClasses();
    }

    /**
     * Creates or updates the tables in a fixed order. Each group rethrows with its own message, so
     * the first failure aborts the tables after it, and setup then also skips schemaUpdates.
     */
    private void updatePersistentRecords(GatewayContext context, SchemaUpdater schemaUpdater) throws SQLException {
        try {
            schemaUpdater.updatePersistentRecords(ControllerSettingsRecord.META);
        } catch (SQLException e ) {
            throw new SQLException("Could not create ControllerSettings table", e);
        }

        try {
            schemaUpdater.updatePersistentRecords(AgentSettingsRecord.META, AgentGroupRecord.META, AgentRecord.META);
        } catch (SQLException e) {
            throw new SQLException("Error updating agent tables", e);
        }

        try {
            schemaUpdater.updatePersistentRecords(LicenseRecord.META);
        } catch (SQLException e) {
            throw new SQLException("Could not create EamLicense table", e);
        }

        try {
            // After the table exists, the event thresholds are kept as a single row with id 0. If
            // find returns nothing, a new record with that id is created and saved, so later
            // readers and the singleton migration always find one row.
            schemaUpdater.updatePersistentRecords(EventThresholdRecord.META);
            // create default
            EventThresholdRecord rec = context.getLocalPersistenceInterface().find(EventThresholdRecord.META, 0L);
            if (rec == null) {
                rec = context.getLocalPersistenceInterface().createNew(EventThresholdRecord.META);
                rec.setLong(EventThresholdRecord.Id, 0L);
                context.getLocalPersistenceInterface().save(rec);
            }
        } catch (SQLException e) {
            throw new SQLException("Could not create EventThreshold table", e);
        }

        try {
            schemaUpdater.updatePersistentRecords(RemoteUpgradeRecord.META);
        } catch (SQLException e ) {
            throw new SQLException("Could not create RemoteUpgradeRecord table", e);
        }

        try {
            schemaUpdater.updatePersistentRecords(BasicEAMTaskSettingsRecord.META);
        } catch (SQLException e ) {
            throw new SQLException("Error updating EAM task settings table", e);
        }
    }

    /**
     * Builds two SchemaFeatures, each identified by its feature key, and applies them through the
     * schema updater under the module id. Any SQLException is wrapped with a single EAM-specific
     * message.
     */
    private void schemaUpdates(SchemaUpdater schemaUpdater) throws SQLException
    {
        // Read once, before the features are defined, so the retention feature's apply() can tell
        // an upgraded database from a new one.
        boolean freshInstall = schemaUpdater.isNewDatabase();
        SchemaFeature gwbkRetentionSettings = new SchemaFeature() {
                @Override
                public String getFeatureKey() {
                    return "eam-add-gwbk-retention-settings";
                }

                @Override
                public void apply(DBInterface db) throws SQLException {
                    // on an existing database, set the max retained backup count of the persisted controller settings to 0
                    if (!freshInstall) {
                        // The update has no WHERE clause, so on an existing database every
                        // controller settings row gets a max retained backup count of 0. A new
                        // database keeps whatever value the tables were created with.
                        db.runPrepUpdate(
                            "UPDATE %s SET %s = ?".formatted(
                                ControllerSettingsRecord.META.getTableName(),
                                ControllerSettingsRecord.MaxRetainedBackupCount.getColumnName()),
                            0);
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
                // Joins each send-resource task record with its settings row by profile id; every
                // row is expected to hold PROFILEID first and the JSON DATA string second.
                List<List<Object>> results = db.runQuery("select EAMTASKSETTINGS.PROFILEID, EAMTASKSETTINGS.DATA from GATEWAYTASKRECORD, EAMTASKSETTINGS where EAMTASKSETTINGS.PROFILEID = GATEWAYTASKRECORD.GATEWAYTASKRECORD_ID and GATEWAYTASKRECORD.TYPE = 'eam_sendResource'");
                for (List<Object> row : results) {
                    // Only non-empty rows that are ArrayList instances are converted. The casts
                    // assume an Integer id and a String DATA column; other types would throw
                    // ClassCastException out of apply().
                    if (!row.isEmpty() && row instanceof ArrayList<?> values) {
                        if (!values.isEmpty()) {
                            Integer profileId = (Integer) values.get(0);
                            String jsonStr = (String) values.get(1);
                            updateEamProjResourceTask(db, profileId, jsonStr);
                        }
                    }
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
     * Moves a task's "res" string out of the DATA JSON into BLOBDATA. For example, DATA
     * {"res":"[..]","resourceInfoKey":"k"} becomes BLOBDATA = UTF-8 bytes of "[..]" and DATA
     * {"res":"__BLOB__"}. A blank "res", or one already set to "__BLOB__", leaves the row
     * untouched, so rows that were converted before are skipped.
     */
    private void updateEamProjResourceTask(DBInterface db, Integer profileId, String jsonStr) throws SQLException {
        String query = "update EAMTASKSETTINGS set BLOBDATA=?, DATA=? where PROFILEID=?";
        try (PreparedStatement ps = db.getConnection().prepareStatement(query)) {
            JSONObject json = new JSONObject(jsonStr);
            // JSONObject.getString throws JSONException when "res" is missing or DATA is not a
            // JSON object; the catch below logs that and leaves the row as it was.
            String dataStr = json.getString("res");
            if (!StringUtils.isBlank(dataStr) && !"__BLOB__".equals(dataStr)) {
                byte[] blob = dataStr.getBytes(StandardCharsets.UTF_8);
                json.put("res", "__BLOB__");
                json.remove("resourceInfoKey");
                ps.setBytes(1, blob);
                ps.setString(2, json.toString());
                ps.setInt(3, profileId);
                ps.executeUpdate();
            }
        } catch (JSONException e) {
            // Only JSON problems are swallowed here; an SQLException from the prepared statement
            // propagates and fails the whole feature.
            logger.error(String.format("Could not parse DATA field for EAMTASKSETTINGS record with id '%d'", profileId), e);
        }
    }

    /**
     * Builds the module settings singleton handler with onSettingsChanged as its change callback
     * and starts it before the event-threshold handler exists. Any change event raised during that
     * startup hits the early return in onSettingsChanged.
     */
    private void addResourceHandlers() {
        moduleSettingsHandler = SingletonResourceHandler
            .newBuilder(EamResourceTypeMetas.MODULE_SETTINGS_META)
            .configurationManager( context.getConfigurationManager() )
            .onChange( this::onSettingsChanged )
            .build();

        moduleSettingsHandler.startup();

        eventThresholdsHandler = new EventThresholdHandler(context);
        eventThresholdsHandler.startup();
    }

    /**
     * Registers the nine configuration resource types the module owns. The task type is registered
     * separately in configureTaskExtensionPoints because its meta is built from the extension
     * points.
     */
    private void registerResourceMetas() {
        var registry = context.getConfigurationManager().getResourceTypeMetaRegistry();
        registry.register(EamResourceTypeMetas.MODULE_SETTINGS_META );
        registry.register(EamResourceTypeMetas.EVENT_THRESHOLDS_META );
        registry.register(EamResourceTypeMetas.AGENT_GROUP_META );
        registry.register(EamResourceTypeMetas.AGENT_MANAGEMENT_META );
        registry.register(EamResourceTypeMetas.REMOTE_UPGRADE_META);
        registry.register(EamResourceTypeMetas.EAM_HW_LICENSE_META);
        registry.register(EamResourceTypeMetas.EAM_LEASED_LICENSE_META);
        registry.register(EamResourceTypeMetas.MODULE_CERTIFICATE_META);
        registry.register(EamResourceTypeMetas.MODULE_EULA_META);
    }

    /**
     * Gathers the eleven task kinds under the shared task resource type, together with the module
     * manager.
     */
    private void configureTaskExtensionPoints() {
        var extensionPoints = ImmutableExtensionPointCollection.build(
            AbstractEamTaskExtensionPoint.RESOURCE_TYPE,
            context.getModuleManager(),
            new ActivateLicenseExtensionPoint(),
            new GatewayBackupExtensionPoint(),
            new GatewayRestoreExtensionPoint(),
            new InstallModulesExtensionPoint(),
            new RemoteUpgradeExtensionPoint(),
            new SendProjectExtensionPoint(),
            new SendResourcesExtensionPoint(),
            new SendTagsExtensionPoint(),
            new UnactivateLicenseExtensionPoint(),
            new RestartServiceExtensionPoint(),
            new UpdateLicenseExtensionPoint());

        // Describes task resources: the extension points decide each task's type-specific
        // settings, the route delegate places their REST routes under the given OpenAPI group and
        // tag, and the status delegate adds a per-instance health check named "scheduledTaskState"
        // with a message-key pattern.
        this.taskResourceTypeMeta = ResourceTypeMeta.newExtensionPointBuilder(GatewayTaskConfig.class)
            .extensionPointCollection(extensionPoints)
            .resourceType(AbstractEamTaskExtensionPoint.RESOURCE_TYPE)
            .categoryNameKey("eam.Resources.Task")
            .buildRouteDelegate(routes -> routes
                .openApiGroupName("EAM Module")
                .profileSchema(GatewayTaskConfig.class)
                .openApiTagName("eam-tasks"))
            .buildStatusDelegate(status -> status
                .instanceHealthCheck(
                    "scheduledTaskState",
                    "eam.tasks.scheduled.health.%s"))
            .build();
        context.getConfigurationManager().getResourceTypeMetaRegistry()
            .register(taskResourceTypeMeta);
    }

    /**
     * Loads eam-install.properties from the data folder, if present, backs it up and deletes it,
     * then applies the loaded properties.
     */
    @Deprecated(since = "8.3.0")
    private void processEamInstallFile() {
        // The install file is resolved inside the gateway data directory. When it is absent, the
        // Properties stay empty and initFromProperties returns without changing anything, because
        // no valid properties are counted.
        File eamInstallFile = context.getSystemManager().getDataDir().toPath().resolve(EAM_INSTALL_FILE).toFile();
        Properties installProps = new Properties();
        if (eamInstallFile.exists()) {
            try (FileReader reader = new FileReader(eamInstallFile, StandardCharsets.UTF_8) ) {
                installProps.load(reader);
            } catch (IOException e) {
                logger.error(String.format("Could not read %s ", eamInstallFile.getAbsolutePath()), e);
            }
            // After reading, keep a backup copy and delete the eam-install.properties file from the data folder
            File eamFinishedFile = context.getSystemManager().getDataDir().toPath().resolve(".eam-install.properties.bak").toFile();
            // The backup is written before the delete. FileUtils.copyFile replaces an existing
            // backup, and if the copy throws, the delete is skipped and the file is processed
            // again on the next setup.
            try {
                FileUtils.copyFile(eamInstallFile,eamFinishedFile);
                FileUtils.forceDelete(eamInstallFile);
            } catch (IOException e) {
                logger.error("Could not delete data/eam-install.properties. You should delete this file manually. Exception was: " + e.getMessage());
            }
            // Logged whenever the file existed, even if reading or deleting it failed above.
            logger.info(String.format("EAM installation file '%s' has been loaded.", eamInstallFile.getPath()));
        }
        initFromProperties(installProps);
    }

    /**
     * Marks the module as started before touching the hook, so a hook created later by
     * onSettingsChanged is started immediately. A hook created during setup is started here and
     * then given the activation state.
     */
    @Override
    public void startup(LicenseState activationState) {
        started = true;
        if (installTypeHook != null) {
            // The hook may have been set up before startup; onSettingsChanged() only starts it
            // once the module has started, so start it here.
            installTypeHook.startup();
            installTypeHook.licenseStateUpdated(activationState);
        }

        // Adds the module's system properties to the gateway registry on every startup.
        SystemPropsRegistry.add(SystemProps.get());
    }

    /**
     * Clears the started flag first, so a settings change arriving during shutdown creates a hook
     * without starting it. The listener is removed before the hook is shut down.
     */
    @Override
    public void shutdown() {
        started = false;
        context.getLicenseManager().removeLicenseStateUpdateListener(MODULE_ID, this);
        if (installTypeHook != null) {
            installTypeHook.shutdown();
        }
        // The hook reference is kept after its shutdown, so a later startup() starts the same
        // instance again. The setup store is emptied and each running future is cancelled with
        // interruption, while the futures map keeps its entries.
        setupMap.clear();
        futuresMap.forEach((key, future) -> future.cancel(true));
    }

    /**
     * Returns the migration strategies in a fixed order: settings singletons, agents and groups,
     * one migrator per task kind, event thresholds, remote upgrades, licenses, EULAs,
     * certificates, then task history.
     */
    @Override
    public List<IdbMigrationStrategy> getRecordMigrationStrategies() {
        var migrations = new ArrayList<IdbMigrationStrategy>();

        // The controller and agent settings records both migrate into the EamModuleSettings
        // resource type. Each delegate writes a complete document carrying its own install mode
        // and default settings for the other mode.
        migrations.add(new SingletonRecordMigrationStrategy(ControllerSettingsRecord.META, EamModuleSettings.resourceType, new ControllerSettingsEncodingDelegate()));
        migrations.add(new SingletonRecordMigrationStrategy(AgentSettingsRecord.META, EamModuleSettings.resourceType, new AgentSettingsEncodingDelegate()));
        migrations.add(new AgentRecordMigrator());
        migrations.add(new AgentGroupRecordMigrator());
        migrations.add(buildBackupTaskMigrator());
        migrations.add(buildRestoreGatewayBackupTaskMigrator());
        migrations.add(buildActivateLicenseMigrator());
        // buildBasicEamTaskMigrator is reused for six task kinds that all keep their settings in
        // BasicEAMTaskSettingsRecord; its type argument selects the renames applied to the Data
        // JSON.
        migrations.add(buildBasicEamTaskMigrator("updateLicense"));
        migrations.add(buildBasicEamTaskMigrator("unactivateLicense"));
        migrations.add(buildInstallModuleMigrator());
        migrations.add(buildSendTagsMigrator());
        migrations.add(buildBasicEamTaskMigrator("sendProject"));
        migrations.add(buildBasicEamTaskMigrator("sendResource"));
        migrations.add(buildBasicEamTaskMigrator("restart"));
        migrations.add(buildBasicEamTaskMigrator("remoteUpgrade"));
        // The event threshold row becomes one singleton resource. Flag and limit columns are
        // renamed to camel-case keys, and the two pipeline columns use custom encoders.
        migrations.add(new SingletonRecordMigrationStrategy(EventThresholdRecord.META, EventThresholds.resourceType, DefaultRecordEncodingDelegate
            .newBuilder()
            .withCustomFieldName(EventThresholdRecord.AlarmActivity, "alarmOnActivity")
            .withCustomFieldName(EventThresholdRecord.AlarmMetrics, "alarmOnMetrics")
            .withCustomFieldName(EventThresholdRecord.AlarmTasks, "alarmOnTasks")
            .withCustomFieldName(EventThresholdRecord.CPUWarning, "cpuWarning")
            .withCustomFieldName(EventThresholdRecord.CPUError, "cpuError")
            .withCustomFieldName(EventThresholdRecord.DBConnUtilWarning, "dbConnUtilWarning")
            .withCustomFieldName(EventThresholdRecord.DBConnUtilError, "dbConnUtilError")
            .withFieldEncoder(
                EventThresholdRecord.ActivePipeline,
                (theRecord, jsonObject) -> {
                    // A null pipeline name is written as an empty string, so "activePipeline" is
                    // always present as a string.
                    String s = theRecord.getString(EventThresholdRecord.ActivePipeline);
                    if (s == null) {
                        s = "";
                    }
                    jsonObject.addProperty("activePipeline", s);
                })
            .withFieldEncoder(
                EventThresholdRecord.AckPipeline,
                (theRecord, jsonObject) -> {
                    String s = theRecord.getString(EventThresholdRecord.AckPipeline);
                    if (s == null) {
                        s = "";
                    }
                    jsonObject.addProperty("ackPipeline", s);
                })
            .build())
            {
                @Override
                public @NotNull String getStrategyName() {
                    return "EAM Event Threshold Configuration Migrator";
                }
        });
        // The remaining migrators each convert one table into named resources, apart from the
        // last, which writes task history files instead of resources.
        migrations.add(new RemoteUpgradeMigrator());
        migrations.add(new EamLicenseMigrator());
        migrations.add(new EulaMigrator());
        migrations.add(new ModuleCertMigrator());
        migrations.add(new EamTaskHistoryMigrator());
        return migrations;
    }

    /**
     * Backup tasks keep their settings apart from renaming ForceBackup to "forceBackups".
     */
    private EamTaskMigrator buildBackupTaskMigrator() {
        return new EamTaskMigrator(
            "backup",
            GatewayBackupSettingsRecord.META,
            GatewayBackupSettingsRecord.Profile,
            DefaultRecordEncodingDelegate.newBuilder()
                .withCustomFieldName(GatewayBackupSettingsRecord.ForceBackup, "forceBackups")
                .build());
    }

    /**
     * The stored .gwbk path is not carried over. The old path is logged, and both path properties
     * are written as empty strings, so the migrated task needs a fresh upload before it can run.
     */
    private EamTaskMigrator buildRestoreGatewayBackupTaskMigrator() {
        return new EamTaskMigrator(
            "restoreBackup",
            RestoreBackupSettingsRecord.META,
            RestoreBackupSettingsRecord.Profile,
            DefaultRecordEncodingDelegate.newBuilder()
                .withFieldEncoder(
                    RestoreBackupSettingsRecord.GwbkPath,
                    (theRecord, json) -> {
                        String oldPath = theRecord.getString(RestoreBackupSettingsRecord.GwbkPath);
                        logger.error(String.format(
                            ".gwbk file '%s' for Restore Gateway Backup EAM task cannot be moved. You must update the task manually and re-upload the .gwbk file to run this task after conversion",
                            oldPath));
                        json.addProperty("uploadedGwbkpath", "");
                        json.addProperty("archivedGwbkpath", "");
                    })
            .build());
    }

    /**
     * Converts the activate-license settings: license keys become a JSON array of server/key
     * pairs, and each activation token is encrypted into an embedded secret.
     */
    private EamTaskMigrator buildActivateLicenseMigrator() {
        return new EamTaskMigrator(
            "activateLicense",
            ActivateLicenseSettingsRecord.META,
            ActivateLicenseSettingsRecord.Profile,
            DefaultRecordEncodingDelegate.newBuilder()
                .withFieldEncoder(
                    ActivateLicenseSettingsRecord.LicenseKeys,
                    (theRecord, json) -> {
                        // The stored keys are comma-separated "serverId=licenseKey" entries. For
                        // example, "gw1=K1,gw2=K2" yields
                        // [{"serverId":"gw1","licenseKey":"K1"},{"serverId":"gw2","licenseKey":"K2"}].
                        // A null value yields an empty array.
                        String tokenStr = theRecord.getString(ActivateLicenseSettingsRecord.LicenseKeys);
                        List<String> keyList = new ArrayList<>();
                        if (tokenStr != null) {
                            Collections.addAll(keyList, tokenStr.split(","));
                        }

                        JsonArray keysJson = new JsonArray();
                        for (String key : keyList) {
                            JsonObject keyObj = new JsonObject();
                            // elements[1] is read unconditionally, so each entry must contain at
                            // least one '='. With more than one, only the first two parts are
                            // used: "gw1=AB=C" gives licenseKey "AB".
                            String[] elements = key.split("=");
                            keyObj.addProperty("serverId", elements[0]);
                            keyObj.addProperty("licenseKey", elements[1]);
                            keysJson.add(keyObj);
                        }

                        json.add("licenseSettings", keysJson);
                    })
                .withFieldEncoder(
                    ActivateLicenseSettingsRecord.ActivationTokens,
                    (theRecord, json) -> {
                        // The tokens column holds a JSON array of objects. When it is blank, no
                        // "activationTokens" member is written at all.
                        String tokensStr = theRecord.getString(ActivateLicenseSettingsRecord.ActivationTokens);
                        if (StringUtils.isNotBlank(tokensStr)) {
                            var secretGson = new GsonBuilder()
                                .registerTypeHierarchyAdapter(SecretConfig.class, new SecretConfig.GsonAdapter())
                                .create();
                            // The cast requires the top-level value to be an array and each
                            // element to be an object; other shapes throw ClassCastException.
                            JsonArray tokenJson = (JsonArray) JsonParser.parseString(tokensStr);
                            for (int i = 0; i < tokenJson.size(); i++) {
                                JsonObject tokenObj = (JsonObject) tokenJson.get(i);
                                var activationToken = tokenObj.get("activationToken").getAsString(); // must be a string
                                // Each token string is encrypted by the gateway's system
                                // encryption service. The plaintext is cleared in the finally
                                // block whether encryption succeeds or not, and an encryption
                                // failure becomes an IllegalStateException.
                                var plaintext = Plaintext.fromString(activationToken, StandardCharsets.UTF_8);
                                JsonElement ciphertext;
                                try {
                                    ciphertext = IgnitionGateway
                                        .get()
                                        .getSystemEncryptionService()
                                        .encryptToJson(plaintext);
                                } catch (SystemEncryptionServiceException e) {
                                    throw new IllegalStateException("Unable to encrypt field 'activationToken'", e);
                                } finally {
                                    plaintext.clear();
                                }
                                // The ciphertext is wrapped as an embedded SecretConfig and
                                // serialized with the SecretConfig adapter, then replaces the
                                // plain string inside the same token object.
                                JsonElement secretAsJson = secretGson.toJsonTree(
                                    SecretConfig.embedded(ciphertext),
                                    SecretConfig.class);
                                tokenObj.add("activationToken", secretAsJson);
                            }
                            json.add("activationTokens", tokenJson);
                        }
                    })
                .build());
    }

    /**
     * Install-module tasks keep renamed path and restart flags, reduce the old module-info array
     * to one object, and drop the uploaded module files.
     */
    private EamTaskMigrator buildInstallModuleMigrator() {
        return new EamTaskMigrator(
            "installModules",
            InstallModulesSettingsRecord.META,
            InstallModulesSettingsRecord.Profile,
            DefaultRecordEncodingDelegate.newBuilder()
                .withCustomFieldName(InstallModulesSettingsRecord.ModulePaths, "modulePaths")
                .withCustomFieldName(InstallModulesSettingsRecord.RestartAgent, "restartAgent")
                .withFieldEncoder(
                    InstallModulesSettingsRecord.ModuleInfo,
                    (theRecord, json) -> {
                        String moduleInfoStr = theRecord.getString(InstallModulesSettingsRecord.ModuleInfo);
                        if (StringUtils.isNotBlank(moduleInfoStr)) {
                            JsonArray oldModuleInfo = JsonParser.parseString(moduleInfoStr).getAsJsonArray();
                            // Only the first element of the stored module-info array is used, so
                            // an empty array makes get(0) throw. Its nameKey and versionKey become
                            // {"name":..,"version":..} under "moduleInfo".
                            JsonObject firstObj = oldModuleInfo.get(0).getAsJsonObject();
                            JsonObject newModuleInfo = new JsonObject();
                            newModuleInfo.addProperty("name", firstObj.get("nameKey").getAsString());
                            newModuleInfo.addProperty("version", firstObj.get("versionKey").getAsString());
                            json.add("moduleInfo", newModuleInfo);
                        }
                    })
                .withFieldEncoder(
                    InstallModulesSettingsRecord.ModulePaths,
                    (theRecord, json) -> {
                        // The stored module paths are only logged. Both path arrays are written
                        // empty, so the .modl files must be uploaded again after migration.
                        String oldPathsStr = theRecord.getString(InstallModulesSettingsRecord.ModulePaths);
                        JsonArray archivedPaths = new JsonArray();
                        JsonArray uploadedPaths = new JsonArray();
                        logger.error(String.format(
                            ".modl file '%s' for Install Modules EAM task cannot be moved. You must update the task manually and re-upload the .modl file to run this task after conversion",
                            oldPathsStr));
                        json.add("archivedModulePaths", archivedPaths);
                        json.add("uploadedModulePaths", uploadedPaths);
                    })
                .build());
    }

    /**
     * Send-tags tasks get a default collision policy and a renamed controller-target flag.
     */
    private EamTaskMigrator buildSendTagsMigrator() {
        return new EamTaskMigrator(
            "sendTags",
            SendTagsSettingsRecord.META,
            SendTagsSettingsRecord.Profile,
            DefaultRecordEncodingDelegate.newBuilder()
                .withFieldEncoder(
                    SendTagsSettingsRecord.CollisionPolicy,
                    (theRecord, json) -> {
                        // Only a null policy is filled in, with "Overwrite". When a value is
                        // stored, this encoder adds nothing.
                        if (theRecord.getString(SendTagsSettingsRecord.CollisionPolicy) == null) {
                            json.addProperty("collisionPolicy", "Overwrite");
                        }
                    })
                .withCustomFieldName(SendTagsSettingsRecord.ControllerIsTarget, "controllerIsTargetKey")
                .build());
    }

    /**
     * Builds a task migrator whose settings live in the Data JSON and BlobData columns of
     * BasicEAMTaskSettingsRecord. The JSON members are flattened into the output and blob content
     * becomes "resources".
     */
    private EamTaskMigrator buildBasicEamTaskMigrator(String eamTaskType) {
        return new EamTaskMigrator(
            eamTaskType,
            BasicEAMTaskSettingsRecord.META,
            BasicEAMTaskSettingsRecord.Profile,
            DefaultRecordEncodingDelegate.newBuilder()
                .withFieldEncoder(
                    BasicEAMTaskSettingsRecord.Data,
                    (theRecord, json) -> {
                        // The Data column must hold a JSON object string; the cast fails on any
                        // other top-level value.
                        var val = (JsonObject) JsonParser.parseString(theRecord.getString(BasicEAMTaskSettingsRecord.Data));

                        // Send tasks rename their project keys and drop "res", whose content the
                        // blob-conversion schema feature already moved into BlobData. For example,
                        // {"src_proj":"A","target_proj":"B","res":"__BLOB__"} becomes
                        // {"sourceProject":"A","targetProject":"B"}.
                        if ("sendProject".equals(eamTaskType) || "sendResource".equals(eamTaskType)) {
                            if (val.has("src_proj")) {
                                var proj = val.remove("src_proj");
                                val.add("sourceProject", proj);
                            }
                            if (val.has("target_proj")) {
                                var proj = val.remove("target_proj");
                                val.add("targetProject", proj);
                            }
                            val.remove("res");
                        } else if ("remoteUpgrade".equals(eamTaskType)) {
                            if (val.has("tempFileInfo")) {
                                logger.error(
                                    "Upgrade zip file(s) for Remote Upgrade EAM task cannot be moved. You must update the task to re-upload the zip files to run this task after conversion");
                                val.add("tempFileInfo", new JsonArray());
                                val.add("customDoUpgradeModules", new JsonArray());
                            }
                        }

                        // Copies every remaining Data member to the top level of the settings JSON
                        // under its own key.
                        for (Map.Entry<String, JsonElement> entry : val.entrySet()) {
                            json.add(entry.getKey(), entry.getValue());
                        }
                    })
                .withFieldEncoder(
                    BasicEAMTaskSettingsRecord.BlobData,
                    (theRecord, json) -> {
                        // BlobData holds UTF-8 JSON. Null or blank content writes no "resources"
                        // member.
                        var bytes = theRecord.getBytes(BasicEAMTaskSettingsRecord.BlobData);
                        if (bytes != null) {
                            String jsonStr = new String(bytes, StandardCharsets.UTF_8);
                            if (StringUtils.isNotBlank(jsonStr)) {
                                // A JSON array is taken to contain strings, each a serialized
                                // ResourceId. Each string is parsed with GSON and re-emitted as a
                                // tree, so ["{..}"] becomes [{..}]. Any other JSON value is stored
                                // under "resources" unchanged.
                                JsonElement blobJson = JsonParser.parseString(jsonStr);
                                // array entries are serialized ResourceId strings; re-encode each one as a JSON object
                                if (blobJson instanceof JsonArray jsonArray) {
                                    JsonArray cleanBlobJson = new JsonArray();
                                    for (int i = 0; i < jsonArray.size(); i++) {
                                        var id = GSON.fromJson(jsonArray.get(i).getAsString(), ResourceId.class);
                                        var cleanJson = GSON.toJsonTree(id);
                                        cleanBlobJson.add(cleanJson);
                                    }
                                    json.add("resources", cleanBlobJson);
                                } else {
                                    json.add("resources", blobJson);
                                }
                            }
                        }
                    })
                .build());
    }

    /**
     * Returns whichever hook is current, which may be null before setup selects one.
     */
    public InstallTypeHook getInstallTypeHook() {
        return installTypeHook;
    }

    /**
     * Returns null unless the current hook is a controller, which is what the navigation enabled()
     * checks test.
     */
    public ControllerHook getControllerHook() {
        return installTypeHook instanceof ControllerHook ? (ControllerHook) installTypeHook : null;
    }

    public AgentHook getAgentHook() {
        return installTypeHook instanceof AgentHook ? (AgentHook) installTypeHook : null;
    }

    /**
     * Adds the system.eam script module only when the RPC implementation reports controller mode
     * at the time the script manager is initialized.
     */
    @Override
    public void initializeScriptManager(ScriptManager manager) {
        if ( rpc.isController()) {
            manager.addScriptModule("system.eam", new EAMScriptingProxy( rpc ), new PropertiesFileDocProvider() );
        }
    }

    /**
     * The RPC implementation is offered in every install mode; only scripting registration depends
     * on controller mode.
     */
    @Override
    public Optional<GatewayRpcImplementation> getRpcImplementation() {
        return Optional.of( GatewayRpcImplementation.of(EAMScriptingFunctions.SERIALIZER, rpc));
    }

    /**
     * Migrates each agent row into one agent-management resource, named from its server id and
     * enabled according to its Approved flag.
     */
    private static class AgentRecordMigrator extends NamedRecordMigrationStrategy
    {

        public AgentRecordMigrator() {
            super(AgentRecord.META, AgentManagement.resourceType, new AgentMgmtEncodingDelegate());
        }

        @Override
        protected String getName(PersistentRecord persistentRecord) {
            // The name is the descriptive form of the ServerId parsed from the stored string.
            String serverIdStr = persistentRecord.getString(AgentRecord.ServerId_2);
            final var serverId = ServerId.fromString( serverIdStr );
            return serverId.toDescriptiveString();
        }

        @Override
        protected boolean isEnabled(PersistentRecord persistentRecord) {
            // Approval is carried only as the resource's enabled state; AgentMgmtEncodingDelegate
            // leaves Approved out of the JSON.
            return persistentRecord.getBoolean(AgentRecord.Approved);
        }
    }

    /**
     * Agent groups migrate with default field encoding.
     */
    private static class AgentGroupRecordMigrator extends NamedRecordMigrationStrategy
    {
        public AgentGroupRecordMigrator()
        {
            super(AgentGroupRecord.META, AgentGroup.resourceType, DefaultRecordEncodingDelegate.newBuilder().build());
        }
    }

    /**
     * Migrates license rows into hardware-license resources. The agent id and reference columns
     * are ignored by the delegate and resolved into an agent name by encodeResource instead.
     */
    private static class EamLicenseMigrator extends NamedRecordMigrationStrategy
    {
        public EamLicenseMigrator() {
            super(LicenseRecord.META,
                null,
                null,
                null,
                EamHardwareLicense.resourceType,
                DefaultRecordEncodingDelegate.newBuilder()
                    .ignoreField(LicenseRecord.AgentId)
                    .ignoreField(LicenseRecord.AgentRef)
                    .build());
        }

        @Override
        protected void encodeResource(RecordEncodingContext recordContext, ResourceBuilder builder) {
            // config.json is built by hand and holds only licenseKey and, when resolvable,
            // agentName; other license columns are not written.
            JsonObject obj = new JsonObject();

            PersistenceSession session = recordContext.getMigrationContext().getPersistenceSession();
            // Fields are looked up by name on the first record meta, which is the license table
            // given to the constructor.
            SRecordMeta<? extends SRecordInstance> settingsMeta = getRecordMetas().get(0);
            SFieldMeta licenseKeyFld = settingsMeta.getField("LicenseKey");
            SFieldMeta agentIdFld = settingsMeta.getField("AgentId");

            String licenseKey = recordContext.getPersistentRecord().getString(licenseKeyFld);
            obj.addProperty("licenseKey", licenseKey);

            // An agent id of 0 or less skips the lookup. A positive id whose agent row no longer
            // exists also produces no "agentName".
            long agentId = recordContext.getPersistentRecord().getLong(agentIdFld);
            if (agentId > 0)
            {
                AgentRecord agentRecord = session.queryOne(new SQuery<>(AgentRecord.META).eq(AgentRecord.Id, agentId));
                if (agentRecord != null)
                {
                    ServerId agentServerId = agentRecord.getServerId();
                    obj.addProperty("agentName", agentServerId.toDescriptiveString());
                }
            }

            // The object passes through createDeterministicCopy and is then written with the
            // pretty-printing GSON.
            String json = GSON.toJson(JsonUtilities.createDeterministicCopy(obj));
            builder.putData("config.json", json);
        }

        @Override
        protected String getName(PersistentRecord persistentRecord) {
            // Each license resource gets a fresh random UUID as its name, so names differ on every
            // migration run.
            return UUID.randomUUID().toString();
        }

    }

    /**
     * Migrates one task kind: it pairs GatewayTaskRecord rows of type "eam_<kind>" with their
     * settings rows and writes one task resource per profile. Bookkeeping columns are ignored and
     * schedule columns are renamed; the filter accepts every record.
     */
    private static class EamTaskMigrator extends ExtensionPointRecordMigrationStrategy
    {
        /**
         * Counts case-insensitive task names already handed out by this migrator instance, so
         * duplicates get numbered suffixes.
         */
        private final HashMap<String, Integer> names = new HashMap<>();
        public EamTaskMigrator(final String eamTypeId, RecordMeta<?> childSettingsMeta, SFieldReference<?> childSettingsForeignKey, DefaultRecordEncodingDelegate childSettingsRecordEncodingDelegate) {
            super(String.format(TASK_OWNERID + "_%s", eamTypeId),
                GatewayTaskRecord.META,
                childSettingsMeta,
                GatewayTaskRecord.NAME,
                null,
                null,
                GatewayTaskRecord.Migrated,
                GatewayTaskRecord.Type,
                childSettingsForeignKey,
                AbstractEamTaskExtensionPoint.RESOURCE_TYPE,
                DefaultRecordEncodingDelegate.newBuilder()
                    .ignoreField(GatewayTaskRecord.Migrated)
                    .ignoreField(GatewayTaskRecord.PARENT_ID)
                    .ignoreField(GatewayTaskRecord.TASKID)
                    .ignoreField(GatewayTaskRecord.OWNERID)
                    .ignoreField(GatewayTaskRecord.FailData)
                    .ignoreField(GatewayTaskRecord.AttemptCount)
                    .ignoreField(GatewayTaskRecord.IS_FORCED)
                    .withCustomFieldName(GatewayTaskRecord.MODE, "scheduleMode")
                    .withCustomFieldName(GatewayTaskRecord.SCHEDULE, "scheduleDetails")
                    .withCustomFieldName(GatewayTaskRecord.IS_FORCED, "isForced")
                    .withCustomFieldName(GatewayTaskRecord.IS_SUSPENDED, "isSuspended")
                    .withCustomFieldName(GatewayTaskRecord.FailData, "failData")
                    .withCustomFieldName(GatewayTaskRecord.AttemptCount, "attemptCount")
                    .build(),
                childSettingsRecordEncodingDelegate,
                (rec) -> true, null);
        }

        @Override
        protected void encodeResource(RecordEncodingContext profileRecordContext, @Nullable RecordEncodingContext settingsRecordContext, ResourceBuilder builder) {

            JsonObject obj = new JsonObject();

            // The profile is encoded first, and its "name" member is removed because the resource
            // name comes from getName().
            var profileJson = (JsonObject) this.profileRecordEncoder.encodeRecord(profileRecordContext);
            profileJson.remove("name"); // the name is supplied through getName()
            obj.add("profile", profileJson);

            PersistenceSession session = profileRecordContext.getMigrationContext().getPersistenceSession();
            // Index 1 is the child settings meta; index 0 is the task record meta. The target
            // fields are looked up by their column names.
            var childSettingsMeta = getRecordMetas().get(1);
            SFieldMeta targetAgentsFld = childSettingsMeta.getField("targetGateways");
            SFieldMeta targetGroupsFld = childSettingsMeta.getField("targetGroups");
            String targetAgentsStr = null;
            String targetGroupsStr = null;

            // Type-specific settings and the raw target id strings are read only when both a
            // settings row and a settings encoder are present.
            if (settingsRecordContext != null) {

                if (settingsRecordEncoder != null) {
                    var typeSpecificSettings = settingsRecordEncoder.encodeRecord(settingsRecordContext);
                    obj.add("settings", typeSpecificSettings);
                    targetAgentsStr = settingsRecordContext.getPersistentRecord().getString(targetAgentsFld);
                    targetGroupsStr = settingsRecordContext.getPersistentRecord().getString(targetGroupsFld);
                }
            }

            var targetAgents = new JsonArray();
            var targetGroups = new JsonArray();

            // Comma-separated agent ids are resolved to encoded ServerId strings by scanning every
            // agent row. Ids with no row are dropped, so "3,7" with agent 7 deleted yields one
            // entry. The result follows query order, and a non-numeric id throws
            // NumberFormatException.
            if (StringUtils.isNotBlank(targetAgentsStr)) {
                List<Long> taskGateways = Arrays.stream(targetAgentsStr.split(",")).map(Long::parseLong).toList();
                List<AgentRecord> agents = session.query(new SQuery<>(AgentRecord.META));
                for (var agent : agents) {
                    if (taskGateways.contains(agent.getId())) {
                        targetAgents.add(agent.getServerId().toEncodedString());
                    }
                }
            }

            // Group ids are resolved the same way, except that each match contributes the group's
            // name.
            if (StringUtils.isNotBlank(targetGroupsStr)) {
                List<Long> taskGroups = Arrays.stream(targetGroupsStr.split(",")).map(Long::parseLong).toList();
                List<AgentGroupRecord> agentGroups = session.query(new SQuery<>(AgentGroupRecord.META));
                for (var group : agentGroups) {
                    if (taskGroups.contains(group.getId())) {
                        targetGroups.add(group.getName());
                    }
                }
            }

            // The resolved arrays replace any targetGateways or targetGroups the settings encoder
            // wrote, and a nested "profile" copy from the settings row is removed.
            var settings = obj.getAsJsonObject("settings");
            settings.add("targetGateways", targetAgents);
            settings.add("targetGroups", targetGroups);
            settings.remove("profile");

            String json = GSON.toJson(JsonUtilities.createDeterministicCopy(obj));
            builder.putData("config.json", json);
        }

        @Override
        protected String getName(PersistentRecord persistentRecord) {
            // The first occurrence of a name, compared case-insensitively, is kept as is; later
            // ones get " 1", " 2" and so on. For example, "Backup", "backup", "BACKUP" become
            // "Backup", "backup 1", "BACKUP 2".
            String name = persistentRecord.getString(GatewayTaskRecord.NAME);
            String lcName = name.toLowerCase();
            if (names.containsKey(lcName)) {
                String updatedName = String.format("%s %s", name, names.get(lcName));
                names.replace(lcName, names.get(lcName) + 1);
                name = updatedName;
            } else {
                names.put(lcName, 1);
            }
            return name;
        }

        @Override
        public @NotNull String getStrategyName() {
            return "EAM Task Configuration Migrator";
        }
    }

    /**
     * Migrates each remote-upgrade row into a resource named after its server id. The zip folder
     * column is dropped, and the timestamp, status and server id get custom encoders.
     */
    private static class RemoteUpgradeMigrator extends NamedRecordMigrationStrategy {

        public RemoteUpgradeMigrator() {
            super(RemoteUpgradeRecord.META,
                RemoteUpgradeRecord.ServerIdFld,
                null,
                null,
                RemoteUpgrade.resourceType,
                DefaultRecordEncodingDelegate.newBuilder()
                    .ignoreField(RemoteUpgradeRecord.UpgradeZipFolder)
                    .withFieldEncoder(
                        RemoteUpgradeRecord.StatusTimestampFld,
                        (theRecord, json) -> {
                            Timestamp timestamp = theRecord.getTimestamp(RemoteUpgradeRecord.StatusTimestampFld);
                            // The timestamp is written as epoch milliseconds.
                            json.addProperty("statusTimestamp", timestamp.getTime());
                        })
                    .withFieldEncoder(
                        RemoteUpgradeRecord.UpgradeStatusFld,
                        (theRecord, json) -> {
                            // The status enum is written as its constant name.
                            RemoteUpgradeStatus status = (RemoteUpgradeStatus) theRecord.getEnum(RemoteUpgradeRecord.UpgradeStatusFld);
                            json.addProperty("upgradeStatus", status.name());
                        })
                    .withFieldEncoder(
                        RemoteUpgradeRecord.ServerIdFld,
                        (theRecord, json) -> {
                            ServerId serverId = ServerId.fromString(theRecord.getString(RemoteUpgradeRecord.ServerIdFld));
                            if (serverId != null) {
                                json.addProperty("serverId", serverId.toString());
                                // The role is written by name only when it is redundant; a
                                // non-redundant role is written as "". Nothing is written when the
                                // server id does not parse.
                                json.addProperty("role", serverId.getRole().isRedundant() ? serverId.getRole().name() : "");
                            }
                        })
                    .build());
        }

        @Override
        protected String getName(PersistentRecord persistentRecord) {
            // use a descriptive name
            ServerId serverId = ServerId.fromString( persistentRecord.getString( RemoteUpgradeRecord.ServerIdFld ) );
            // Uses the descriptive form of the same server id as the resource name.
            return serverId.toDescriptiveString();
        }

        @Override
        public @NotNull String getStrategyName() {
            return "EAM Remote Upgrade Configuration Migrator";
        }
    }

    /**
     * Migrates each EULA record, keyed by module id, into a module-EULA resource with camel-case
     * field names.
     */
    private static class EulaMigrator extends NamedRecordMigrationStrategy {

        private final HashMap<String, Integer> names = new HashMap<>();
        public EulaMigrator() {
            super(InternalEulaRecord.META,
                InternalEulaRecord.ModuleId,
                null,
                null,
                EamModuleEula.resourceType,
                DefaultRecordEncodingDelegate.newBuilder()
                    .withCustomFieldName(InternalEulaRecord.ModuleId, "moduleId")
                    .withCustomFieldName(InternalEulaRecord.Crc, "crc")
                    .build());
        }

        @Override
        protected String getName(PersistentRecord persistentRecord) {
            // The name is the lowercased module id, and duplicates get numbered suffixes: module
            // ids "Abc" and "abc" become "abc" and "abc 1".
            String moduleId = persistentRecord.getString(InternalEulaRecord.ModuleId).toLowerCase();
            String lcName = moduleId.toLowerCase();
            if (names.containsKey(lcName)) {
                String updatedName = String.format("%s %s", moduleId, names.get(lcName));
                names.replace(lcName, names.get(lcName) + 1);
                moduleId = updatedName;
            } else {
                names.put(lcName, 1);
            }
            return moduleId;
        }
    }

    /**
     * Migrates each trusted module certificate into a certificate resource.
     */
    private static class ModuleCertMigrator extends NamedRecordMigrationStrategy {

        public ModuleCertMigrator() {
            super(InternalCertificateRecord.META,
                InternalCertificateRecord.SubjectName,
                null,
                null,
                EamModuleCertificate.resourceType,
                DefaultRecordEncodingDelegate.newBuilder().build());
        }

        @Override
        protected String getName(PersistentRecord persistentRecord) {
            // The name joins the subject, with illegal filename characters stripped, and the hex
            // thumbprint using "_", so certificates sharing a subject still get distinct names.
            byte[] bytes = persistentRecord.getBytes(InternalCertificateRecord.Thumbprint);
            String subject = FileUtil.stripIllegalCharacters(persistentRecord.getString(InternalCertificateRecord.SubjectName));
            return String.format("%s_%s", subject, HexUtils.convert(bytes));
        }

        @Override
        public @NotNull String getStrategyName() {
            return "Module Certificates Migrator";
        }
    }

    /**
     * Instead of producing resources, this strategy writes every stored task status event to its
     * own history file under the module's transient directory.
     */
    private static class EamTaskHistoryMigrator implements IdbMigrationStrategy {

        private static final LoggerEx log = LoggerEx.newBuilder().build("EAM.Tasks.Migration");

        @Override
        public MigrationResult migrate(MigrationContext context) {
            // Reads every TaskStatusEventRecord row and migrates each one's event in query order.
            List<TaskStatusEventRecord> records = context.getPersistenceSession().query(new SQuery<>(TaskStatusEventRecord.META, SSelectMode.SALL));

            records.stream()
                .map(TaskStatusEventRecord::getEvent)
                .forEach((task) -> migrateTaskStatusEvent(task, context));

            // Returns no resources, only the table names this strategy covers.
            return new MigrationResult(Collections.emptyList(), getTableNames());
        }

        /**
         * Gives each event a random task id and writes it to eam-tasks/history/<taskId>.tsk.
         */
        private void migrateTaskStatusEvent(TaskStatusEvent event, MigrationContext context) {
            JsonObject json = event.toJson();
            String taskId = UUID.randomUUID().toString();
            json.addProperty("taskId", taskId);

            Path tasksDir = context.getSystemManager().getModuleTransientDir(EAMGatewayHook.MODULE_ID).resolve("eam-tasks");
            Path taskFile = tasksDir.resolve("history").resolve("%s.tsk".formatted(taskId));
            // Directory creation failures are only logged; the file write is still attempted, and
            // its IOException is logged in turn.
            if (Files.notExists(tasksDir)) {
                if (!tasksDir.toFile().mkdirs()) {
                    log.error("Unable to create EAM task directory");
                }
            }

            Path historyDir = tasksDir.resolve("history");
            if (Files.notExists(historyDir)) {
                if (!historyDir.toFile().mkdirs()) {
                    log.error("Unable to create EAM task history directory");
                }
            }

            // Each history file holds a JSON array containing the single migrated event.
            JsonArray jsonArray = new JsonArray();
            jsonArray.add(json);

            try {
                FileUtils.writeStringToFile(
                    taskFile.toFile(),
                    jsonArray.toString(),
                    StandardCharsets.UTF_8);
            }
            catch (IOException e) {
                log.error("Error migrating EAM task history", e);
            }
        }

        @Override
        public List<SRecordMeta<? extends SRecordInstance>> getRecordMetas() {
            return List.of(TaskStatusEventRecord.META);
        }

        @Override
        public @NotNull String getStrategyName() {
            return "EAM Task History Migrator";
        }
    }

    /**
     * Web resources for this module mount under the "eam" alias.
     */
    @Override
    public Optional<String> getMountPathAlias() {
        return Optional.of( EAM_ROOT );
    }

    @Override
    public Optional<String> getMountedResourceFolder() {
        return Optional.of("mounted");
    }

    /**
     * All REST routes of the module are mounted by ApiRoutes onto the group provided.
     */
    @Override
    public void mountRouteHandlers( RouteGroup routes ) {
        new ApiRoutes( routes ).mount();
    }

    /**
     * Keeps installTypeHook in line with the settings. If the mode matches the current hook, that
     * hook only receives new settings; otherwise the old hook is shut down and a new controller,
     * agent or setup hook is created, set up, and started if the module has started.
     */
    public void onSettingsChanged( EamModuleSettings settings )
    {
        // This returns early while the settings handler is starting in addResourceHandlers; setup
        // applies the settings explicitly afterwards.
        if ( eventThresholdsHandler == null ) {
            // don't try to do any work before our event thresholds handler has initialized
            return;
        }

        boolean updated = false;
        // Controller to controller: the existing hook is updated in place and no new hook is
        // created.
        if ( settings.isController()  &&
            installTypeHook != null &&
            installTypeHook instanceof ControllerHook ch
        ) {
            ch.updateSettings( settings.getControllerSettings() );
            updated = true;
        }
        // Agent to agent works the same way. A mode change, such as controller to agent, fails
        // both checks and falls through to replacement.
        if ( settings.isAgent() &&
            installTypeHook instanceof AgentHook ah
        ) {
            ah.updateSettings(settings.getAgentSettings());
            updated = true;
        }
        if ( !updated ) {
            // The controller id is taken from the old agent hook before it is shut down. It is
            // used only when the new mode is neither controller nor agent.
            final var controller = installTypeHook instanceof AgentHook ah ? ah.getControllerId() : null;

            if ( installTypeHook != null ) {
                installTypeHook.shutdown();
                installTypeHook = null;
            }

            // A new ControllerHook receives the task resource type meta built in setup, and
            // project scripting is restarted.
            if ( settings.isController() ) {
                installTypeHook = new ControllerHook( settings.getControllerSettings(), taskResourceTypeMeta );
                // restart project scripting
                IgnitionGateway.get().getProjectManager().restartScripting();
            }
            else if ( settings.isAgent() ) {
                installTypeHook = new AgentHook( settings.getAgentSettings() );
            }
            else {
                // Neither mode is selected, so a SetupHook takes over.
                installTypeHook = new SetupHook();

                if ( controller != null ) {
                    // queue up the disconnectAgent intent
                    final var server = context.getGatewayNetworkManager().getServerIfKnown(controller);
                    // The disconnect intent is posted only when the gateway network knows the old
                    // controller. It goes to that server's EAM queue, or to the server itself when
                    // that queue does not exist.
                    if (server != null) {
                        MessageQueue q = server.getQueue(EAM_GENERAL_QUEUE_NAME).orElse( server );
                        EAMHelper.queuePost("AGENT_DISCONNECT", AgentDisconnectRequest.class, q, null );
                    }
                }
            }
            // Every new hook is set up with the gateway context. It is started now only if
            // startup() has already run; otherwise startup() starts it later.
            if (installTypeHook != null) {
                logger.debugf("Setting up install type '%s'", installTypeHook.getInstallType());
                installTypeHook.setup(context);

                if (started) {
                    installTypeHook.startup();
                }
            }
        }
    }

    /**
     * Forwards the new license state to the current hook, if there is one.
     */
    @Override
    public void licenseStateUpdated(LicenseStateUpdateEvent e) {
        logger.debugf("License state updated to '%s'", e.getLicenseState());
        if (installTypeHook != null) {
            installTypeHook.licenseStateUpdated(e.getLicenseState());
        }
    }

    public GatewayContext getContext() {
        return context;
    }

    public static EAMGatewayHook getInstance() {
        return INSTANCE;
    }

    /**
     * Both static checks read the hook of the last constructed instance and return false while no
     * hook has been selected.
     */
    public static boolean isController() {
        return INSTANCE.getInstallTypeHook() instanceof ControllerHook;
    }

    public static boolean isAgent() {
        return INSTANCE.getInstallTypeHook() instanceof AgentHook;
    }

    /**
     * Returns empty unless the stored settings are in agent mode, whatever the agent section
     * contains.
     */
    public Optional<AgentSettings> getAgentSettings() {
        EamModuleSettings settings = moduleSettingsHandler.getResource();
        if (settings.isAgent()) {
            return Optional.of(settings.getAgentSettings());
        }
        return Optional.empty();
    }

    /**
     * setAgentSettings returns a new settings object, and that object is pushed. The install mode
     * is unchanged, so on a non-agent install the agent section is stored but getAgentSettings
     * still returns empty.
     */
    public void saveAgentSettings(AgentSettings agentSettings) throws PushException
    {
        EamModuleSettings settings = moduleSettingsHandler.getResource();
        settings = settings.setAgentSettings(agentSettings);
        moduleSettingsHandler.updateResource(settings);
    }

    /**
     * Applies the install selection from an eam-install.properties file to the module settings,
     * switching the module to agent or controller mode.
     *
     * @param installProps the props to be parsed from an eam-install.properties file.
     */
    @Deprecated(since = "8.3.0")
    private void initFromProperties(Properties installProps)
    {
        // The current settings are read before parsing and handed to the setup items; each is
        // empty unless the module is already in that mode.
        var agentSettingsOpt = getAgentSettings();
        var controllerSettingsOpt = getControllerSettings();
        var setupItem = new ExternalSetupItem(installProps);
        // No recognized properties, including the empty set used when no file exists, leaves the
        // settings untouched.
        if (setupItem.getValidPropsCount() == 0) {
            return;
        }


        // Mode and agent settings are combined into one object and pushed in a single update. A
        // PushException is logged, and the module keeps its previous settings.
        if ("Agent".equals(setupItem.getInstallSelection())) {
            AgentSetupItem agentSetup = setupItem.getAgentSetup();
            AgentSettings initResource = agentSetup.toAgentSettings(agentSettingsOpt);
            try {
                var updated = moduleSettingsHandler.getResource()
                    .setMode(EamModuleSettings.InstallMode.Agent);
                updated = updated.setAgentSettings(initResource);
                moduleSettingsHandler.updateResource(updated);
            } catch (PushException e) {
                logger.error("Could not update agent settings from properties file", e);
            }
        }
        else if ("Controller".equals(setupItem.getInstallSelection())) {
            // The controller path mirrors the agent path, setting the controller mode and
            // controller settings in a single update.
            ControllerSetupItem controllerSetup = setupItem.getControllerSetup();
            ControllerSettings initResource = controllerSetup.toControllerSettings(controllerSettingsOpt);
            try {
                var updated = moduleSettingsHandler.getResource()
                    .setMode(EamModuleSettings.InstallMode.Controller);
                updated = updated.setControllerSettings(initResource);
                moduleSettingsHandler.updateResource(updated);
            } catch (PushException e) {
                logger.error("Could not update controller settings from properties file", e);
            }
        }
        else {
            // Any other selection value changes nothing and is only logged.
            logger.error(String.format("Neither '%s' nor '%s' was not chosen as an install selection, you must configure the EAM module manually", "Agent", "Controller"));
        }
    }

    /**
     * Uses the gateway network manager's protobuf factory as the registry for this module's
     * serializers.
     */
    @Override
    protected MetroProtobufRegistry getMetroProtobufRegistry()
    {
        return context.getGatewayNetworkManager().getProtobufFactory();
    }

    /**
     * Registers serializers for agent system info, metrics reports, resource collection manifests
     * and hardware licenses. The manifest serializer is cast to ProtobufSerializable to fit the
     * register call.
     */
    @Override
    protected void registerProtobufClasses()
    {
        MetroProtobufRegistry factory = getMetroProtobufRegistry();
        factory.register(new AgentSystemInfoSerializer(), AgentSystemInfo.class);
        factory.register(new AgentMetricsReportSerializer(), AgentMetricsReport.class);
        factory.register((ProtobufSerializable) new ResourceCollectionManifestSerializer(), ResourceCollectionManifest.class);
        factory.register(new HardwareLicenseSerializer(), HardwareLicense.class);
    }

    /**
     * Putting a name that is already stored replaces the earlier future, which then is no longer
     * cancelled at shutdown.
     */
    public void addRunningFuture(String name, Future<?> future) {
        futuresMap.put(name, future);
    }

    public Optional<Future<?>> getRunningFuture(String name) {
        return Optional.ofNullable(futuresMap.get(name));
    }

    public void removeRunningFuture(String name) {
        futuresMap.remove(name);
    }

    /**
     * Values stay until removed, cleared, or the module shuts down; putting the same key replaces
     * the value.
     */
    public void storeSetupItem(String key, Object value) {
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

    /**
     * Grab the controller settings. Always empty on Edge platforms or when the module is not in controller mode.
     * @return the controller settings.
     */
    public Optional<ControllerSettings> getControllerSettings() {
        // The edge edition returns empty before the settings resource is even read.
        if (PlatformEdition.isEdge()) {
            return Optional.empty();
        }

        EamModuleSettings settings = moduleSettingsHandler.getResource();
        if (!settings.isController()) {
            return Optional.empty();
        }
        return Optional.of(settings.getControllerSettings());
    }

    @Nonnull
    public List<String> getGroups() {
        // A null list from the RPC layer becomes an empty LinkedList, so callers never receive
        // null.
        List<String> ret = rpc.getGroups();
        // never return null, fall back to an empty list
        return ret == null ? new LinkedList<>() : ret;
    }

    /**
     * Returns the current value and then increments it: the first call gives 0, the next 1. After
     * Integer.MAX_VALUE the counter wraps to negative values.
     */
    public Integer getNextIntentId() {
        return taskIdAcc.getAndIncrement();
    }

    public EventThresholdHandler getEventThresholdsHandler() {
        return eventThresholdsHandler;
    }

    /**
     * Turns the controller settings row into a full module settings document:
     * {"controllerSettings": row fields, "agentSettings": defaults, "installMode": "Controller"}.
     */
    private static class ControllerSettingsEncodingDelegate extends DefaultRecordEncodingDelegate {

        private static final Map<SFieldMeta, String> customNames = new HashMap<>();

        static {
            // The default datasource column is written under the key "datasource".
            customNames.put(ControllerSettingsRecord.DefaultDatasource, "datasource");
        }

        public ControllerSettingsEncodingDelegate() {
            super(customNames,
                Collections.emptySet(),
                Collections.emptySet(),
                Collections.emptyMap(),
                DefaultRecordEncodingDelegate::getReferenceName);
        }

        /**
         * A plain Gson instance, so null members of the default agent settings are left out of the
         * tree.
         */
        private final Gson gson = new Gson();

        // wrap the controller settings together with default agent settings and the install mode
        @Override
        public JsonElement encodeRecord(RecordEncodingContext context) {
            // The row's own encoding becomes the controllerSettings member, and a freshly
            // constructed AgentSettings supplies the agent section.
            JsonElement controllerJson = super.encodeRecord(context);

            EamModuleSettings.InstallMode installMode = EamModuleSettings.InstallMode.Controller;
            AgentSettings defaultAgentSettings = new AgentSettings();

            JsonElement agentJson = gson.toJsonTree(defaultAgentSettings);

            JsonObject json = new JsonObject();
            json.add("controllerSettings", controllerJson);
            json.add("agentSettings", agentJson);
            json.addProperty("installMode", installMode.name());

            return json;
        }
    }

    /**
     * The mirror of the controller delegate. The agent row becomes agentSettings, default
     * ControllerSettings fill the controller section, and installMode is "Agent". Reference fields
     * resolve to null names.
     */
    private static class AgentSettingsEncodingDelegate extends DefaultRecordEncodingDelegate {

        private static final Map<SFieldMeta, String> customNames = new HashMap<>();

        static {
            // The stored network server id column is written under the key "controllerServerId".
            customNames.put(AgentSettingsRecord.GanServerId, "controllerServerId");
        }

        public AgentSettingsEncodingDelegate() {
            super(customNames,
                    Collections.emptySet(),
                    Collections.emptySet(),
                    Collections.emptyMap(),
                    EAMGatewayHook.getNullReferenceName);
        }

        private final Gson gson = new Gson();

        // wrap the agent settings together with default controller settings and the install mode
        @Override
        public JsonElement encodeRecord(RecordEncodingContext context) {
            JsonElement agentJson = super.encodeRecord(context);

            EamModuleSettings.InstallMode installMode = EamModuleSettings.InstallMode.Agent;
            ControllerSettings defaultControllerSettings = new ControllerSettings();

            JsonElement controllerJson = gson.toJsonTree(defaultControllerSettings);

            JsonObject json = new JsonObject();
            json.add("controllerSettings", controllerJson);
            json.add("agentSettings", agentJson);
            json.addProperty("installMode", installMode.name());

            return json;
        }
    }

    /**
     * Encodes agent rows for agent-management resources. The group column is renamed to
     * "groupName", and Approved is left out because it becomes the enabled state.
     */
    private static class AgentMgmtEncodingDelegate extends DefaultRecordEncodingDelegate {
        private static final Map<SFieldMeta, String> customNames = new HashMap<>();
        // the approval flag is not carried into the migrated resource
        private static final Set<SFieldMeta> ignoredNames = Set.of(AgentRecord.Approved);
        static {
            customNames.put(AgentRecord.Group, "groupName");
        }

        public AgentMgmtEncodingDelegate() {
            super(customNames,
                Collections.emptySet(),
                ignoredNames,
                Collections.emptyMap(),
                DefaultRecordEncodingDelegate::getReferenceName);
        }

        @Override
        public JsonElement encodeRecord(RecordEncodingContext context) {
            // The default encoding runs first. The raw server id string is then added as
            // "serverId", replacing any member of that name the default produced.
            JsonObject jsonObject = (JsonObject) super.encodeRecord(context);
            // copy the raw server id string from the record
            String serverIdStr = context.getPersistentRecord().getString(AgentRecord.ServerId_2);
            jsonObject.addProperty("serverId", serverIdStr);
            return jsonObject;
        }
    }
}
