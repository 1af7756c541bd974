/*
 * Exposes the module's HTTP API. It covers listing, approving, quarantining and upgrading agents,
 * controlling scheduled tasks, browsing archived modules and backups, and staging uploaded module,
 * backup and upgrade files in temporary folders. mount() registers every route on the supplied
 * RouteGroup, binding a handler method reference, a permission level and OpenAPI metadata, with
 * the example payloads built by private helpers here. Most handlers first require a controller
 * hook from EAMGatewayHook and answer 403 without one. They then read path or query parameters,
 * call the agent model, task manager, Archiver or gateway network services, and return an object
 * the route framework renders. The staging endpoints work as a sequence: an upload writes into a
 * fresh temp folder and returns a relative path, and later calls resolve that path with
 * SecurePathUtils to read, accept or delete the staged files.
 */
package com.garvozo.eam.gateway.module.web.api.v1;

import com.garvozo.catapult.util.FileUtil;
import com.garvozo.eam.gateway.EAMHelper;
import com.garvozo.eam.gateway.events.EventInstance;
import com.garvozo.eam.gateway.module.EAMGatewayHook;
import com.garvozo.eam.gateway.module.controller.AgentManagement;
import com.garvozo.eam.gateway.module.controller.ControllerHook;
import com.garvozo.eam.gateway.module.controller.EamModuleCertificate;
import com.garvozo.eam.gateway.module.controller.EamModuleEula;
import com.garvozo.eam.gateway.module.controller.RemoteUpgrade;
import com.garvozo.eam.gateway.module.controller.agentstatus.Agent;
import com.garvozo.eam.gateway.module.controller.agentstatus.AgentFilter;
import com.garvozo.eam.gateway.module.controller.agentstatus.AgentImpl;
import com.garvozo.eam.gateway.module.controller.agentstatus.AgentModel;
import com.garvozo.eam.gateway.module.controller.agentstatus.AgentProperty;
import com.garvozo.eam.gateway.module.controller.util.ArchivedFile;
import com.garvozo.eam.gateway.module.controller.util.Archiver;
import com.garvozo.eam.gateway.services.BackupService;
import com.garvozo.eam.gateway.services.InfoService;
import com.garvozo.eam.gateway.services.Manifest;
import com.garvozo.eam.gateway.services.UpgradeService;
import com.garvozo.eam.gateway.tasks.RetryTaskData;
import com.garvozo.eam.gateway.tasks.ScheduledTaskStatus;
import com.garvozo.eam.gateway.tasks.TaskManagerImpl;
import com.garvozo.eam.gateway.tasks.TaskStatusEvent;
import com.garvozo.eam.gateway.tasks.api.TaskState;
import com.garvozo.eam.gateway.tasks.impl.remoteupgrade.ArchitectureGroup;
import com.garvozo.eam.upgrader.ArchType;
import com.garvozo.ignition.common.ComparisonOperator;
import com.garvozo.ignition.common.HexUtils;
import com.garvozo.ignition.common.JsonUtilities;
import com.garvozo.ignition.common.alarming.query.conditions.StringCondition;
import com.garvozo.ignition.common.gson.Gson;
import com.garvozo.ignition.common.gson.GsonBuilder;
import com.garvozo.ignition.common.gson.JsonArray;
import com.garvozo.ignition.common.gson.JsonElement;
import com.garvozo.ignition.common.gson.JsonObject;
import com.garvozo.ignition.common.gson.JsonParseException;
import com.garvozo.ignition.common.gson.JsonParser;
import com.garvozo.ignition.common.gson.JsonPrimitive;
import com.garvozo.ignition.common.jsonschema.JsonType;
import com.garvozo.ignition.common.model.Version;
import com.garvozo.ignition.common.modules.ModuleInfo;
import com.garvozo.ignition.common.project.ProjectManifest;
import com.garvozo.ignition.common.resourcecollection.PushException;
import com.garvozo.ignition.common.resourcecollection.ResourceCollectionManifest;
import com.garvozo.ignition.common.resourcecollection.ResourceCollectionNotFoundException;
import com.garvozo.ignition.common.resourcecollection.RuntimeResourceCollection;
import com.garvozo.ignition.common.resourcecollection.json.ProjectEncoder;
import com.garvozo.ignition.common.util.LoggerEx;
import com.garvozo.ignition.common.util.SecurePathUtils;
import com.garvozo.ignition.common.util.SecurityUtils;
import com.garvozo.ignition.gateway.config.DecodedResource;
import com.garvozo.ignition.gateway.config.NamedResourceHandler;
import com.garvozo.ignition.gateway.dataroutes.HttpMethod;
import com.garvozo.ignition.gateway.dataroutes.PermissionType;
import com.garvozo.ignition.gateway.dataroutes.RequestContext;
import com.garvozo.ignition.gateway.dataroutes.RouteGroup;
import com.garvozo.ignition.gateway.dataroutes.openapi.SchemaUtil;
import com.garvozo.ignition.gateway.dataroutes.openapi.annotations.ListType;
import com.garvozo.ignition.gateway.dataroutes.openapi.annotations.NonSecret;
import com.garvozo.ignition.gateway.gan.GatewayNetworkManager;
import com.garvozo.ignition.gateway.model.GatewayContext;
import com.garvozo.ignition.gateway.modules.ModuleCertificate;
import com.garvozo.ignition.gateway.modules.ModuleUtil;
import com.garvozo.ignition.gateway.util.GatewayUtils;
import com.garvozo.metro.api.ServerId;
import com.garvozo.metro.api.ServerState;
import com.garvozo.metro.api.ServiceManager;
import com.garvozo.metro.api.services.Service;
import com.garvozo.metro.api.services.ServiceState;
import com.garvozo.metro.utils.IOUtils;
import com.garvozo.metro.utils.StringUtils;

import jakarta.servlet.http.HttpServletResponse;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.InvalidParameterException;
import java.security.cert.CertificateEncodingException;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.zip.CRC32;
import java.util.zip.ZipFile;

import org.apache.commons.io.FileUtils;
import org.jspecify.annotations.Nullable;

/**
 * Holds no request state beyond the RouteGroup and a logger. Each handler takes the RequestContext
 * and HttpServletResponse, so concurrent requests share only the static GSON instance and the
 * singletons reached through EAMGatewayHook and Archiver.
 */
public class ApiRoutes {

    /**
     * OpenAPI group name. mount() registers it together with the task and storage tags before any
     * route is added.
     */
    public static final String API_GROUP = "EAM Module";
    public static final String TASK_TAG = "eam-tasks";
    public static final String AGENT_MGMT_TAG = "agent-management";
    public static final String STORAGE_TAG = "storage";

    public static final String PARAM_NAME = "name";
    public static final String PARAM_OWNER = "owner";
    public static final String PARAM_RETRY = "retry";
    /**
     * Must equal the ":serverid" segment used in route paths, because handlers read path
     * parameters through req.getParameter with this same key.
     */
    public static final String PARAM_SERVER_ID = "serverid";
    /**
     * An encoded ServerId is the form produced by ServerId.toEncodedString and parsed back by
     * ServerId.fromString, as with the example '_0:0:agent'.
     */
    public static final String PARAM_SERVER_ID_DESCR = "An encoded ServerId, such as '_0:0:agentName'";
    public static final String PARAM_PROJECT = "project";
    public static final String PARAM_PROJECT_DESCR = "A project name";
    /**
     * Carries a comma-separated list. getArchivedGwbks and getAgentUpgradeInfo split it on ","
     * before parsing each entry.
     */
    public static final String PARAM_SERVER_IDS = "serverids";
    public static final String PARAM_SERVER_IDS_DESCR = "A comma-separated list of encoded ServerIds";
    public static final String PARAM_LOCAL_SYSTEM = "localsystem";
    public static final String PARAM_LOCAL_SYSTEM_DESCR = "Set to True to use the local system as the project source";
    /**
     * Format template filled with the missing parameter's name. For example,
     * PARAM_MISSING_ERR.formatted(PARAM_OWNER) gives "Path is incomplete, missing path parameter
     * owner".
     */
    public static final String PARAM_MISSING_ERR = "Path is incomplete, missing path parameter %s";
    public static final String TASK_PARAM_DESCR = "The name of the task";

    public static final String TASK_PARAM_OWNER = "The system that owns the task";
    public static final String TASK_PARAM_RETRY = "Set to True to retry a failed task";
    public static final String ERR_NOT_CONTROLLER = "This operation can only be performed when EAM is configured as a controller.";
    public static final String ERR_BAD_SERVERID =
            "Agent serverid was not specified or is not present in agent quarantine list.";
    public static final String ERR_NOT_AVAILABLE = "The agent gateway or a resource on the gateway was not available";
    public static final String ERR_AGENT_NOT_FOUND = "Agent not found";
    public static final String ERR_PENDING_AGENT_NOT_FOUND = "Pending agent not found";
    public static final String ERR_NOT_CONNECTED = "Server not connected";
    /**
     * Built from PARAM_SERVER_ID, so renaming the parameter also changes the message clients see
     * ("Missing required parameter: serverid").
     */
    public static final String ERR_MISSING_SERVERID = "Missing required parameter: "  + PARAM_SERVER_ID;
    public static final String ERR_MISSING_FILE = "Missing parameter: filePath";

    // Agent status strings
    private static final String PENDING = "Pending";
    /**
     * Status labels chosen by createRecordFromAgent and returned in AgentRecord.statusMessage.
     * PENDING is also used for quarantined agents listed by getAgents.
     */
    private static final String CONNECTED = "Connected";
    private static final String DISCONNECTED = "Disconnected";
    /**
     * Both trial labels are reported only for agents that are approved and running. When both
     * trials have expired, the controller label wins because it is checked first.
     */
    private static final String CONTROLLER_TRIAL_EXPIRED = "Trial Expired:Controller";
    private static final String AGENT_TRIAL_EXPIRED = "Trial Expired:Agent";

    /**
     * Shared JSON property names used in real responses and in the OpenAPI example builders. Using
     * the same constants keeps the documented examples in step with the actual output.
     */
    private static final String KEY_NAME = "name";
    private static final String KEY_RESULT = "result";
    private static final String KEY_FILENAME = "filename";
    private static final String KEY_FILEPATH = "filePath";
    private static final String KEY_FOLDERPATH = "folderPath";
    private static final String KEY_DESCRIPTION = "description";
    private static final String KEY_PARENT = "parent";
    private static final String KEY_MODULES = "modules";
    private static final String KEY_MODULEID = "moduleId";
    private static final String KEY_VERSION = "version";
    /**
     * Holds a date formatted as yyyyMMdd_HHmmss, or UNKNOWN when the archived backup has no date.
     */
    private static final String KEY_ARCHIVE_DATE = "archiveDate";
    /**
     * Set to the negation of certMatch and licenseMatch in storeTempModule. A true value tells the
     * client to show the certificate or EULA and then call the matching accept endpoint.
     */
    private static final String KEY_NEEDS_CERT = "needsCertAcceptance";
    private static final String KEY_NEEDS_EULA = "needsEulaAcceptance";

    private static final String ITEMS = "items";
    /**
     * Content type label placed on the upload request bodies of the store-module, store-gwbk and
     * store-upgrade-zip routes.
     */
    private static final String BINARY_STREAM = "binary stream";
    /**
     * Fallback text for missing names, versions and archive dates. getArchivedGwbks also compares
     * against it to decide whether a backup name carries a date.
     */
    private static final String UNKNOWN = "unknown";

    /**
     * serializeNulls makes null record components, such as AgentRecord.lastEvent or
     * AgentApprovalResponseRecord.approved, appear as JSON null instead of being omitted. Routes
     * that configure this as renderer or item serializer therefore always return every field.
     */
    private static final Gson GSON = new GsonBuilder()
            .setPrettyPrinting()
            .serializeNulls()
            .create();

    private final LoggerEx logger = LoggerEx.newBuilder().build("EAMRoutes");
    private final RouteGroup routes;

    /**
     * Stores the group only. No route exists until mount() is called.
     */
    public ApiRoutes(RouteGroup routes) {
        this.routes = routes;
    }

    /**
     * Each chain configures one endpoint and ends with mount(). Two paths, eam-tasks/module-cert
     * and eam-tasks/module-eula, are registered twice and are told apart only by HTTP method (GET
     * reads, POST accepts).
     */
    public void mount() {
        // Registers the OpenAPI grouping under API_GROUP with the task and storage tags, before
        // the individual routes reference their tags.
        routes.addOpenApiGroup(API_GROUP, TASK_TAG, STORAGE_TAG);

        // itemListHandler lets the framework page and filter the returned list. The searchFields
        // names must match AgentRecord component names (name, groupName, lastEvent) for searching
        // to find values.
        routes.newRoute("/api/v1/agents")
                .itemListHandler(this::getAgents)
                .itemSerializer(GSON)
                .searchFields("name", "groupName", "lastEvent")
                .itemSchema(SchemaUtil.fromType(AgentRecord.class))
                .requirePermission(PermissionType.READ)
                .openApi(api -> api.tag(AGENT_MGMT_TAG)
                        .summary("EAM Agents Status")
                        .description("Displays a list of EAM agents and their status. " +
                                "The list includes agents that are pending approval. " +
                                "This must be called from a controller.")
                        .response(403, "Agent info can only be retrieved from a controller.")
                        .response(200, "Agent info retrieved successfully."))
                .mount();

        // Returns one AgentGroupsRecord per group. The only search field, "name", matches the
        // group name component.
        routes.newRoute("/api/v1/agents-by-group")
                .itemListHandler(this::getAgentsWithinGroups)
                .itemSerializer(GSON)
                .searchFields("name")
                .itemSchema(SchemaUtil.fromType(AgentGroupsRecord.class))
                .method(HttpMethod.GET)
                .requirePermission(PermissionType.READ)
                .nocache()
                .type("application/json")
                .openApi(api -> api.tag(AGENT_MGMT_TAG)
                        .summary("EAM Agents by Agent Group")
                        .description("Gets the connected EAM agents, organized by group. This must be called from a controller.")
                        .response(403, "Agent info can only be retrieved from a controller.")
                        .response(200, "Agent groups retrieved successfully."))
                .mount();

        // The ":serverid" segment reaches getAgentOverview as the PARAM_SERVER_ID parameter and is
        // matched exactly against the SERVERID agent filter.
        routes.newRoute("/api/v1/agent-details/:serverid")
                .handler(this::getAgentOverview)
                .method(HttpMethod.GET)
                .requirePermission(PermissionType.READ)
                .renderer(GSON::toJson)
                .type("application/json")
                .openApi(api -> api.tag(AGENT_MGMT_TAG)
                        .summary("EAM Agent Details Overview")
                        .description("Gets the details of a specific EAM agent.")
                        .pathParameter("serverid",
                                "The server ID of the agent to fetch details for", JsonType.STRING)
                        .response(403, "Agent info can only be retrieved from a controller.")
                        .response(200, "Agent info retrieved successfully.", "application/json",
                                SchemaUtil.fromType(AgentDetailsRecord.class)))
                .mount();

        // Responds with a JSON array of strings, one per license key, each tagged by
        // getAgentLicenseKeys.
        routes.newRoute("/api/v1/agent-licenses/:serverid")
                .handler(this::getAgentLicenseKeys)
                .method(HttpMethod.GET)
                .requirePermission(PermissionType.READ)
                .renderer(GSON::toJson)
                .type("application/json")
                .openApi(api -> api.tag(AGENT_MGMT_TAG)
                        .summary("EAM Agent License Keys")
                        .description("Gets the license keys of a specific EAM agent.")
                        .pathParameter("serverid",
                                "The server ID of the agent to fetch license keys for", JsonType.STRING)
                        .response(403, "Agent info can only be retrieved from a controller.")
                        .response(200, "Agent info retrieved successfully."))
                .mount();

        // Both path segments must match a single agent. upgradeAgent filters on the group name and
        // the server id together and answers 404 unless exactly one agent is found.
        routes.newRoute("/api/v1/upgrade-agent/:groupName/:serverid")
                .handler(this::upgradeAgent)
                .method(HttpMethod.POST)
                .nocache()
                .requirePermission(PermissionType.WRITE)
                .openApi(api -> api.tag(AGENT_MGMT_TAG)
                        .summary("Upgrade Agent")
                        .description("Upgrade the specified EAM agent")
                        .pathParameter("groupName",
                                "The name of the group the agent belongs to", JsonType.STRING)
                        .pathParameter(PARAM_SERVER_ID,
                                "The server ID of the agent to upgrade", JsonType.STRING)
                        .response(HttpServletResponse.SC_FORBIDDEN, "Upgrades can only be invoked from a controller.")
                        .response(HttpServletResponse.SC_NOT_FOUND, "No matching Agent found in group.")
                        .response(HttpServletResponse.SC_SERVICE_UNAVAILABLE,
                                "Upgrade Service not available for Agent.")
                        .response(HttpServletResponse.SC_OK, "Agent upgrade initiated.",
                                "application/json", SchemaUtil.builder()
                                        .property("message", JsonType.STRING)
                                        .build()))
                .mount();

        // The body is a JSON array of encoded ServerIds, parsed by parseServerIdList. Once the
        // body parses, the response is 200 with one AgentBulkResultRecord per supplied id, even
        // when some agents fail.
        routes.newRoute("/api/v1/upgrade-agents")
                .handler(this::upgradeAgents)
                .requirePermission(PermissionType.WRITE)
                .method(HttpMethod.POST)
                .renderer(GSON::toJson)
                .nocache()
                .type("application/json")
                .openApi(api -> api.tag(AGENT_MGMT_TAG)
                        .summary("Upgrade multiple agents")
                        .description("Triggers a remote upgrade for one or more EAM agents at once. " +
                                "Provide a JSON array of encoded agent ServerIds in the request body.")
                        .requestBody("A JSON array of encoded agent ServerIds to upgrade.", true,
                                "application/json",
                                SchemaUtil.builder()
                                        .type(JsonType.ARRAY)
                                        .example(agentServerIdListExample()).build())
                        .response(HttpServletResponse.SC_FORBIDDEN, ERR_NOT_CONTROLLER)
                        .response(HttpServletResponse.SC_BAD_REQUEST, "Request body could not be parsed.")
                        .response(HttpServletResponse.SC_OK,
                                "Bulk upgrade processed. The response body reports per-agent results.",
                                "application/json",
                                SchemaUtil.fromType(AgentBulkResultRecord.class)))
                .mount();

        // Returns the task manager's retry JsonArray unchanged, with no list paging.
        routes.newRoute("/api/v1/eam-tasks/retry")
                .handler(this::retryListHandler)
                .requirePermission(PermissionType.READ)
                .method(HttpMethod.GET)
                .nocache()
                .type("application/json")
                .openApi(api -> api.tag(TASK_TAG)
                        .summary("Get retry tasks")
                        .description("Returns a list of tasks that have errored and can be retried")
                        .response(200, "List of errored tasks.", "application/json", SchemaUtil.fromType(RetryTaskData.class)))
                .mount();

        // The ":running" segment goes through Boolean.parseBoolean. Any value other than "true"
        // (in any case) selects scheduled and suspended tasks instead of running ones.
        routes.newRoute("/api/v1/eam-tasks/scheduled/:running")
                .itemListHandler(this::scheduledTasksHandler)
                .itemSerializer(GSON)
                .itemSchema(SchemaUtil.fromType(ScheduledTaskStatus.class))
                .searchFields("name", "type", "taskState")
                .requirePermission(PermissionType.READ)
                .method(HttpMethod.GET)
                .nocache()
                .type("application/json")
                .openApi(api -> api.tag(TASK_TAG)
                        .summary("Running or Scheduled Tasks")
                        .description("Returns a list of running or scheduled tasks")
                        .pathParameter("running", "Set to true to return only running tasks, or false to return " +
                                "scheduled tasks.", true, JsonType.BOOLEAN, new JsonPrimitive(false))
                        .response(200, "List of running or scheduled tasks.", "application/json",
                                SchemaUtil.fromType(ScheduledTaskStatus.class)))
                .mount();

        // Lists every task status event the task manager holds, converted to HistoryRecord. The
        // searchFields must match HistoryRecord component names.
        routes.newRoute("/api/v1/eam-tasks/history")
                .itemListHandler(this::taskHistoryHandler)
                .itemSerializer(GSON)
                .itemSchema(SchemaUtil.fromType(HistoryRecord.class))
                .searchFields("taskName", "target", "taskType", "level")
                .requirePermission(PermissionType.READ)
                .method(HttpMethod.GET)
                .nocache()
                .type("application/json")
                .openApi(api -> api.tag(TASK_TAG)
                        .summary("Task History")
                        .description("Returns a list of task execution results")
                        .response(403, "This operation can only be performed when EAM is configured as a controller.")
                        .response(200, "List of tasks.", "application/json", SchemaUtil.fromType(HistoryRecord.class)))
                .mount();

        // Suspend, resume and cancel share one pattern: the task name comes from the path, the
        // controller check comes first, and a false result from the task manager becomes a 500.
        routes.newRoute("/api/v1/eam-tasks/suspend/:name")
                .handler(this::suspendTaskHandler)
                .requirePermission(PermissionType.WRITE)
                .method(HttpMethod.POST)
                .nocache()
                .openApi(api -> api.tag(TASK_TAG)
                        .summary("Suspend task")
                        .description("Suspends a scheduled gateway task, preventing it from executing at the next scheduled time.")
                        .pathParameter(PARAM_NAME, TASK_PARAM_DESCR, JsonType.STRING)
                        .response(403, ERR_NOT_CONTROLLER)
                        .response(HttpServletResponse.SC_NO_CONTENT, "Task suspended successfully."))
                .mount();

        routes.newRoute("/api/v1/eam-tasks/resume/:name")
                .handler(this::resumeTaskHandler)
                .requirePermission(PermissionType.WRITE)
                .method(HttpMethod.POST)
                .nocache()
                .openApi(api -> api.tag(TASK_TAG)
                        .summary("Resume task")
                        .description("Resumes a suspended gateway task, allowing it to execute at the next scheduled time.")
                        .pathParameter(PARAM_NAME, TASK_PARAM_DESCR, JsonType.STRING)
                        .response(403, ERR_NOT_CONTROLLER)
                        .response(HttpServletResponse.SC_NO_CONTENT, "Task resumed successfully."))
                .mount();

        routes.newRoute("/api/v1/eam-tasks/cancel/:name")
                .handler(this::cancelTaskHandler)
                .requirePermission(PermissionType.WRITE)
                .method(HttpMethod.POST)
                .nocache()
                .openApi(api -> api.tag(TASK_TAG)
                        .summary("Cancel task")
                        .description("Cancels upcoming execution of a gateway task. The task configuration is maintained.")
                        .pathParameter(PARAM_NAME, TASK_PARAM_DESCR, JsonType.STRING)
                        .response(403, ERR_NOT_CONTROLLER)
                        .response(HttpServletResponse.SC_NO_CONTENT, "Task cancelled successfully."))
                .mount();

        // The owner and the name are both required path segments. The retry query parameter is
        // optional, and forceExecutionHandler treats a blank or absent value as false.
        routes.newRoute("/api/v1/eam-tasks/force/:owner/:name")
                .handler(this::forceExecutionHandler)
                .requirePermission(PermissionType.WRITE)
                .method(HttpMethod.POST)
                .nocache()
                .openApi(api -> api.tag(TASK_TAG)
                        .summary("Force task execution")
                        .description("Force a task to execute immediately.")
                        .pathParameter(PARAM_OWNER, TASK_PARAM_OWNER, JsonType.STRING)
                        .pathParameter(PARAM_NAME, TASK_PARAM_DESCR, JsonType.STRING)
                        .queryParameter(PARAM_RETRY, "Set to True to retry a failed task", false,
                                JsonType.BOOLEAN, new JsonPrimitive(true))
                        .response(403, ERR_NOT_CONTROLLER)
                        .response(HttpServletResponse.SC_NO_CONTENT, "Forced task started successfully.")
                        .response(404, "Task not found."))
                .mount();

        // Deletes the task's retry file from disk. A missing file is reported as 404.
        routes.newRoute("/api/v1/eam-tasks/clear-retry/:name")
                .handler(this::clearTaskRetryData)
                .requirePermission(PermissionType.WRITE)
                .method(HttpMethod.DELETE)
                .openApi(api -> api.tag(TASK_TAG)
                        .summary("Clear retry task data")
                        .description("Removes retry data for a task, allowing the task to be forced to run again.")
                        .pathParameter(PARAM_NAME, TASK_PARAM_DESCR, JsonType.STRING)
                        .response(403, ERR_NOT_CONTROLLER)
                        .response(HttpServletResponse.SC_NO_CONTENT, "Forced task retry data cleared.")
                        .response(404, "Task retry data not found."))
                .mount();

        // Returns a bare JsonArray of encoded ServerIds for agents that are still awaiting
        // approval.
        routes.newRoute("/api/v1/quarantined-agents")
                .handler(this::getQuarantinedAgents)
                .requirePermission(PermissionType.READ)
                .method(HttpMethod.GET)
                .nocache()
                .openApi(api -> api.tag(AGENT_MGMT_TAG)
                        .summary("Quarantined agents")
                        .description("Returns a list of encoded ServerIds of EAM agents waiting for approval.")
                        .response(403, ERR_NOT_CONTROLLER)
                        .response(200, "Quarantined agents retrieved successfully.", "application/json",
                                SchemaUtil.builder()
                                        .type(JsonType.ARRAY)
                                        .example(quarantinedAgentExample()).build()))
                .mount();

        // Takes one encoded ServerId in the path. The bulk form of this operation is the POST
        // route quarantined-agents/delete below.
        routes.newRoute("/api/v1/quarantined-agents/:serverid")
                .handler(this::removeQuarantinedAgent)
                .requirePermission(PermissionType.WRITE)
                .method(HttpMethod.DELETE)
                .openApi(api -> api.tag(AGENT_MGMT_TAG)
                        .summary("Delete quarantined agent")
                        .description("Deletes a pending EAM agent from the agent quarantine.")
                        .pathParameter(PARAM_SERVER_ID, PARAM_SERVER_ID_DESCR, true,
                                JsonType.STRING, new JsonPrimitive("_0:0:agent"))
                        .response(403, ERR_NOT_CONTROLLER)
                        .response(404, "Quarantined agent not found.")
                        .response(204, "Quarantined agent deleted successfully."))
                .mount();

        // Approves a single agent. IllegalArgumentException from the agent model is turned into
        // 400 with the exception's message.
        routes.newRoute("/api/v1/approve-agent/:serverid")
                .handler(this::approveAgent)
                .requirePermission(PermissionType.WRITE)
                .method(HttpMethod.POST)
                .nocache()
                .openApi(api -> api.tag(AGENT_MGMT_TAG)
                        .summary("Approve agent")
                        .description("Approves an EAM agent, which will allow interaction with the controller.")
                        .pathParameter(PARAM_SERVER_ID, PARAM_SERVER_ID_DESCR, JsonType.STRING)
                        .response(403, ERR_NOT_CONTROLLER)
                        .response(HttpServletResponse.SC_BAD_REQUEST, ERR_BAD_SERVERID)
                        .response(HttpServletResponse.SC_NO_CONTENT, "Agent was approved."))
                .mount();

        // Bulk approval uses the same body format and per-agent result records as bulk upgrade and
        // bulk delete.
        routes.newRoute("/api/v1/approve-agents")
                .handler(this::approveAgents)
                .requirePermission(PermissionType.WRITE)
                .method(HttpMethod.POST)
                .renderer(GSON::toJson)
                .nocache()
                .type("application/json")
                .openApi(api -> api.tag(AGENT_MGMT_TAG)
                        .summary("Approve multiple agents")
                        .description("Approves one or more EAM agents at once, allowing them to interact with the controller. " +
                                "Provide a JSON array of encoded agent ServerIds in the request body.")
                        .requestBody("A JSON array of encoded agent ServerIds to approve.", true,
                                "application/json",
                                SchemaUtil.builder()
                                        .type(JsonType.ARRAY)
                                        .example(agentServerIdListExample()).build())
                        .response(403, ERR_NOT_CONTROLLER)
                        .response(HttpServletResponse.SC_BAD_REQUEST, ERR_BAD_SERVERID)
                        .response(HttpServletResponse.SC_OK,
                                "Bulk approval processed. The response body reports per-agent results.",
                                "application/json",
                                SchemaUtil.fromType(AgentBulkResultRecord.class)))
                .mount();

        // Uses POST with a JSON body, unlike the single-agent DELETE route above. Each id is
        // removed independently and reported in its own result.
        routes.newRoute("/api/v1/quarantined-agents/delete")
                .handler(this::removeQuarantinedAgents)
                .requirePermission(PermissionType.WRITE)
                .method(HttpMethod.POST)
                .renderer(GSON::toJson)
                .nocache()
                .type("application/json")
                .openApi(api -> api.tag(AGENT_MGMT_TAG)
                        .summary("Delete multiple pending agents")
                        .description("Removes one or more pending EAM agents from the agent quarantine at once. " +
                                "Provide a JSON array of encoded agent ServerIds in the request body.")
                        .requestBody("A JSON array of encoded agent ServerIds to remove from quarantine.", true,
                                "application/json",
                                SchemaUtil.builder()
                                        .type(JsonType.ARRAY)
                                        .example(agentServerIdListExample()).build())
                        .response(403, ERR_NOT_CONTROLLER)
                        .response(HttpServletResponse.SC_BAD_REQUEST, "Request body could not be parsed.")
                        .response(HttpServletResponse.SC_OK,
                                "Bulk deletion processed. The response body reports per-agent results.",
                                "application/json",
                                SchemaUtil.fromType(AgentBulkResultRecord.class)))
                .mount();

        // No controller check and no HTTP method are set here. The handler asks the controller
        // named in the path over the gateway network, so it is meant to be called on the agent
        // side.
        routes.newRoute("/api/v1/agent-approval-status/:controllerId/:localServerId")
                .handler(this::checkAgentApprovalStatus)
                .requirePermission(PermissionType.READ)
                .renderer(GSON::toJson)
                .openApi(api -> api.tag(AGENT_MGMT_TAG)
                        .summary("Agent Approval Status")
                        .description("Check the approval status of a given agent.")
                        .pathParameter("controllerId",
                                PARAM_SERVER_ID_DESCR, JsonType.STRING)
                        .pathParameter("localServerId",
                                PARAM_SERVER_ID_DESCR, JsonType.STRING)
                        .response(200, "Successfully checked agent approval status.",
                                "application/json", SchemaUtil.fromType(AgentApprovalResponseRecord.class))
                        .response(400, "Missing required parameter.")
                        .response(500, "Error contacting server."))
                .mount();

        routes.newRoute("/api/v1/storage/archived-modules")
                .handler(this::getArchivedModules)
                .requirePermission(PermissionType.READ)
                .method(HttpMethod.GET)
                .nocache()
                .type("application/json")
                .openApi(api -> api.tag(STORAGE_TAG)
                        .summary("Retrieve archived modules")
                        .description("Retrieves a list of modules archived on the EAM controller. " +
                                "Returned module file paths are relative to the EAM archive folder.")
                        .response(200, "Archived module list returned successfully",
                                "application/json", archivedModulesExample())
                        .response(403, ERR_NOT_CONTROLLER))
                .mount();

        // One entry per archived backup of each listed agent. Each entry lists the backup's
        // modules, marked MISSING when the controller archive has no module with a matching CRC.
        routes.newRoute("/api/v1/storage/archived-backups")
                .handler(this::getArchivedGwbks)
                .requirePermission(PermissionType.READ)
                .method(HttpMethod.GET)
                .nocache()
                .type("application/json")
                .openApi(api -> api.tag(STORAGE_TAG)
                        .summary("Retrieve archived backups")
                        .description("Retrieves a list of gateway backups for the specified agents. " +
                                "Returned file paths are relative to the EAM archive folder.")
                        .queryParameter(PARAM_SERVER_IDS, PARAM_SERVER_IDS_DESCR, true,
                                JsonType.STRING, new JsonPrimitive("_0:0:agent1,_0:0:agent2"))
                        .response(200, "Archived backup list returned successfully",
                                "application/json", archivedBackupsExample())
                        .response(403, ERR_NOT_CONTROLLER))
                .mount();

        // Returns one JSON object per requested agent, keyed by its descriptive server name, with
        // a result field saying whether installation info could be read.
        routes.newRoute("/api/v1/agent-management/upgrade-info")
                .handler(this::getAgentUpgradeInfo)
                .requirePermission(PermissionType.READ)
                .method(HttpMethod.GET)
                .nocache()
                .type("application/json")
                .openApi(api -> api.tag(AGENT_MGMT_TAG)
                        .summary("Retrieve agent info for upgrade")
                        .description("Returns system data about an agent, used to prep a remote upgrade")
                        .queryParameter(PARAM_SERVER_IDS, PARAM_SERVER_IDS_DESCR, true,
                                JsonType.STRING, new JsonPrimitive("_0:0:agent1,_0:0:agent2"))
                        .response(200, "Agent system data returned successfully",
                                "application/json", upgradeInfoExample())
                        .response(403, ERR_NOT_CONTROLLER))
                .mount();

        // The serverid query parameter is marked optional in the OpenAPI metadata, yet getModules
        // answers 400 when it is blank.
        routes.newRoute("/api/v1/agent-management/modules")
                .handler(this::getModules)
                .requirePermission(PermissionType.READ)
                .renderer(GSON::toJson)
                .method(HttpMethod.GET)
                .nocache()
                .type("application/json")
                .openApi(api -> api.tag(AGENT_MGMT_TAG)
                        .summary("Retrieve agent modules")
                        .description("Retrieve module information from an agent. This includes module name, " +
                                "version, license status and module state.")
                        .queryParameter(PARAM_SERVER_ID, PARAM_SERVER_ID_DESCR, false,
                                JsonType.STRING, new JsonPrimitive("_0:0:agent"))
                        .response(200, "Module list returned successfully",
                                "application/json", SchemaUtil.fromType(ModuleRecord.class))
                        .response(403, ERR_NOT_CONTROLLER)
                        .response(404, ERR_NOT_AVAILABLE))
                .mount();

        // localsystem=true takes priority, and serverid is then ignored. Without it, serverid is
        // required.
        routes.newRoute("/api/v1/agent-management/projects")
                .handler(this::getProjects)
                .requirePermission(PermissionType.READ)
                .method(HttpMethod.GET)
                .nocache()
                .type("application/json")
                .openApi(api -> api.tag(AGENT_MGMT_TAG)
                        .summary("Retrieve projects manifests")
                        .description("Retrieve project manifests from an agent or from the local controller. " +
                                "Set the serverid parameter to return projects from a remote gateway, " +
                                "or set the localsystem parameter to True to return projects from the local controller.")
                        .queryParameter(PARAM_SERVER_ID, PARAM_SERVER_ID_DESCR, false,
                                JsonType.STRING, new JsonPrimitive("_0:0:agent"))
                        .queryParameter(PARAM_LOCAL_SYSTEM, PARAM_LOCAL_SYSTEM_DESCR, false,
                                JsonType.BOOLEAN, new JsonPrimitive(true))
                        .response(200, "Project manifests returned successfully",
                                "application/json", getProjectsExample())
                        .response(403, ERR_NOT_CONTROLLER)
                        .response(404, ERR_NOT_AVAILABLE))
                .mount();

        // The project parameter is always required. Resources come back sorted by type and then by
        // path.
        routes.newRoute("/api/v1/agent-management/project-resources")
                .handler(this::getProjectResources)
                .requirePermission(PermissionType.READ)
                .method(HttpMethod.GET)
                .nocache()
                .type("application/json")
                .openApi(api -> api.tag(AGENT_MGMT_TAG)
                        .summary("Retrieve project resources")
                        .description("Retrieve project resource names from an agent or from the local controller. " +
                                "Set the serverid parameter to return projects from a remote gateway, " +
                                "or set the localsystem parameter to True to return projects from the local controller.")
                        .queryParameter(PARAM_SERVER_ID, PARAM_SERVER_ID_DESCR, false, JsonType.STRING,
                                new JsonPrimitive("_0:0:agent"))
                        .queryParameter(PARAM_LOCAL_SYSTEM, PARAM_LOCAL_SYSTEM_DESCR, false,
                                JsonType.BOOLEAN, new JsonPrimitive(true))
                        .queryParameter(PARAM_PROJECT, PARAM_PROJECT_DESCR, true,
                                JsonType.STRING, new JsonPrimitive("MyProject"))
                        .response(200, "Project resources returned successfully",
                                "application/json", getResourcesExample())
                        .response(403, ERR_NOT_CONTROLLER)
                        .response(404, ERR_NOT_AVAILABLE))
                .mount();

        // The filename query parameter is passed through FileUtil.stripIllegalCharacters before
        // use. The module bytes come from the raw request body.
        routes.newRoute("/api/v1/eam-tasks/store-module")
                .handler(this::storeModuleFile)
                .requirePermission(PermissionType.WRITE)
                .method(HttpMethod.POST)
                .nocache()
                .type("application/json")
                .openApi(api -> api.tag(STORAGE_TAG)
                        .summary("Upload .modl file")
                        .description("Uploads a .modl file for temporary storage on the controller. " +
                                "The returned modlFile path is relative to the EAM system temp folder.")
                        .queryParameter(KEY_FILENAME, "Used as the filename when the .modl is uploaded to " +
                                "the gateway's file system. The file is stored in a temporary folder.", true,
                                JsonType.STRING, JsonUtilities.asJsonObject(KEY_FILENAME, "Perspective-module-signed.modl"))
                        .requestBody("The module .modl file, sent in the request body as a binary stream", true,
                                BINARY_STREAM, null)
                        .response(200, "Module file uploaded successfully", "application/json", storeModuleFileExample())
                        .response(403, ERR_NOT_CONTROLLER)
                        .response(400, "Missing parameter: fileName or error reading module file."))
                .mount();

        // filePath is resolved inside the archive folder and then copied into a fresh temp folder
        // through the same storeTempModule path that uploads use.
        routes.newRoute("/api/v1/eam-tasks/store-module-from-archive")
                .handler(this::storeModuleFileFromArchive)
                .requirePermission(PermissionType.WRITE)
                .method(HttpMethod.POST)
                .nocache()
                .type("application/json")
                .openApi(api -> api.tag(STORAGE_TAG)
                        .summary("Store module file from archive")
                        .description("Adds an archived module file to temporary storage on the controller. " +
                                "The returned modlFile path is relative to the EAM system temp folder.")
                        .queryParameter(KEY_FILEPATH, "The file path of the archived module file, " +
                                "as returned from the archived-modules endpoint. The file is stored in a temporary folder.", true,
                                JsonType.STRING, JsonUtilities.asJsonObject(KEY_FILEPATH,
                                        "modules\\\\Perspective__2.3.0-SNAPSHOT__.modl"))
                        .response(200, "Archived module file copied to temp directory successfully",
                                "application/json", storeModuleFileExample())
                        .response(403, ERR_NOT_CONTROLLER)
                        .response(400, "Missing parameter: " + KEY_FILEPATH + " or error reading module file."))
                .mount();

        // filePath is relative to the task temp folder, normally the moduleCertFile value returned
        // by a store-module call.
        routes.newRoute("/api/v1/eam-tasks/module-cert")
                .handler(this::getModuleCert)
                .requirePermission(PermissionType.READ)
                .method(HttpMethod.GET)
                .renderer(GSON::toJson)
                .nocache()
                .openApi(api -> api.tag(STORAGE_TAG)
                        .summary("Retrieve module certificate")
                        .description("Retrieves module certificate information from an uploaded .modl file")
                        .queryParameter(KEY_FILEPATH, "The file path to the temporary .modl file", true,
                                JsonType.STRING, JsonUtilities.asJsonObject(KEY_FILEPATH,
                                        "e5335833-2e9e-4bb5-b6d4-d446e3cf4cf6/certificates.p7b"))
                        .response(200, "Module certificate retrieved",
                                "application/json", getModuleCertExample())
                        .response(403, ERR_NOT_CONTROLLER)
                        .response(400, "Missing parameter or error reading certificate file."))
                .mount();

        // Creates an EamModuleCertificate resource. Later uploads of modules signed with the same
        // certificate then report needsCertAcceptance as false.
        routes.newRoute("/api/v1/eam-tasks/module-cert")
                .handler(this::acceptModuleCert)
                .requirePermission(PermissionType.WRITE)
                .method(HttpMethod.POST)
                .nocache()
                .openApi(api -> api.tag(STORAGE_TAG)
                        .summary("Accept module certificate")
                        .description("Adds a resource to the controller indicating that the user has " +
                                "accepted a module certificate.")
                        .queryParameter(KEY_FILEPATH, "The file path to the temporary certificate file extracted from " +
                                "the .modl file", true, JsonType.STRING,
                                JsonUtilities.asJsonObject(KEY_FILEPATH, "e5335833-2e9e-4bb5-b6d4-d446e3cf4cf6/certificates.p7b"))
                        .response(204, "Module certificate stored")
                        .response(403, ERR_NOT_CONTROLLER)
                        .response(400, "Missing parameter or error reading certificate file."))
                .mount();

        // Streams the staged license.html as the response body, so the route declares text/html
        // and has no renderer.
        routes.newRoute("/api/v1/eam-tasks/module-eula")
                .handler(this::getModuleEula)
                .requirePermission(PermissionType.READ)
                .method(HttpMethod.GET)
                .type("text/html")
                .nocache()
                .openApi(api -> api.tag(STORAGE_TAG)
                        .summary("Retrieve module EULA")
                        .description("Retrieves a module EULA from an uploaded .modl file. The EULA is returned as HTML.")
                        .queryParameter(KEY_FILEPATH, "The file path to the temporary license.html file extracted from " +
                                "the .modl file", true, JsonType.STRING,
                                JsonUtilities.asJsonObject(KEY_FILEPATH, "e5335833-2e9e-4bb5-b6d4-d446e3cf4cf6/license.html"))
                        .response(200, "Module EULA retrieved")
                        .response(403, ERR_NOT_CONTROLLER)
                        .response(400, "Missing parameter or error reading EULA file."))
                .mount();

        // Needs both the staged license path and the module id. The stored CRC is tied to that id
        // when storeTempModule checks later uploads.
        routes.newRoute("/api/v1/eam-tasks/module-eula")
                .handler(this::acceptModuleEula)
                .requirePermission(PermissionType.WRITE)
                .method(HttpMethod.POST)
                .nocache()
                .openApi(api -> api.tag(STORAGE_TAG)
                        .summary("Accept module EULA")
                        .description("Adds a resource to the controller indicating that the user has " +
                                "accepted a module EULA.")
                        .queryParameter(KEY_FILEPATH, "The file path to the temporary license.html file extracted from " +
                                "the .modl file", true, JsonType.STRING,
                                JsonUtilities.asJsonObject(KEY_FILEPATH,
                                        "e5335833-2e9e-4bb5-b6d4-d446e3cf4cf6/license.html"))
                        .queryParameter(KEY_MODULEID, "The module id of the .modl file", true,
                                JsonType.STRING, JsonUtilities.asJsonObject(KEY_MODULEID,
                                        "com.garvozo.perspective"))
                        .response(204, "Module EULA resource added")
                        .response(403, ERR_NOT_CONTROLLER)
                        .response(400, "Missing parameter or error reading EULA file."))
                .mount();

        // folderPath is the first segment of a path returned by a store call, such as the folder
        // part of modlFile.
        routes.newRoute("/api/v1/eam-tasks/delete-temp-folder")
                .handler(this::deleteTempFolder)
                .requirePermission(PermissionType.WRITE)
                .method(HttpMethod.DELETE)
                .nocache()
                .openApi(api -> api.tag(STORAGE_TAG)
                        .summary("Delete temp folder")
                        .description("Deletes the folder containing the previously uploaded files for an EAM task")
                        .queryParameter(KEY_FOLDERPATH, "The path to the temporary folder. " +
                                "This folder path is relative to the EAM system temp folder.", true,
                                JsonType.STRING, JsonUtilities.asJsonObject(KEY_FOLDERPATH,
                                        "e5335833-2e9e-4bb5-b6d4-d446e3cf4cf6"))
                        .response(204, "Temporary folder deleted")
                        .response(403, ERR_NOT_CONTROLLER)
                        .response(400, "Missing parameter: " + KEY_FOLDERPATH))
                .mount();

        // The body is always saved as restore.gwbk, whatever name the client used.
        routes.newRoute("/api/v1/eam-tasks/store-gwbk")
                .handler(this::storeGwbkFile)
                .requirePermission(PermissionType.WRITE)
                .method(HttpMethod.POST)
                .nocache()
                .openApi(api -> api.tag(STORAGE_TAG)
                        .summary("Upload .gwbk file")
                        .description("Uploads a .gwbk for temporary storage on the controller. " +
                                "The returned gwbk path is relative to the EAM system temp folder.")
                        .requestBody("The .gwbk file, sent in the request body as a binary stream", true,
                                BINARY_STREAM, null)
                        .response(200, "Module file uploaded successfully", "application/json", storeGwbkFileExample())
                        .response(403, ERR_NOT_CONTROLLER))
                .mount();

        // After saving, the handler inspects the zip for its architecture and platform version. A
        // zip without a readable version line causes an IOException.
        routes.newRoute("/api/v1/eam-tasks/store-upgrade-zip")
                .handler(this::storeUpgradeZip)
                .requirePermission(PermissionType.WRITE)
                .method(HttpMethod.POST)
                .nocache()
                .openApi(api -> api.tag(STORAGE_TAG)
                        .summary("Upload upgrade zip")
                        .description("Upload an Ignition upgrade.zip for temporary storage on the controller. " +
                                "The returned filePath holds the path to the upgrade.zip and is " +
                                "relative to the EAM system temp folder.")
                        .requestBody("The upgrade.zip file, sent in the request body as a binary stream", true,
                                BINARY_STREAM, null)
                        .response(200, "Upgrade zip uploaded successfully", "application/json", storeUpgradeZipExample())
                        .response(403, ERR_NOT_CONTROLLER))
                .mount();
    }

    /**
     * Builds the agent list from two sources: approved agents from the agent model, each paired
     * with its agent-management resource, and then quarantined agents as placeholder records.
     * Approved agents come first. Every approved agent must have a resource whose ServerId gives
     * the same descriptive string, or the whole request fails with an IOException.
     */
    private List<AgentRecord> getAgents(RequestContext req, HttpServletResponse res) throws IOException {
        if (EAMGatewayHook.getInstance().getControllerHook() == null) {
            res.sendError(HttpServletResponse.SC_FORBIDDEN, ERR_NOT_CONTROLLER);
            return null;
        }
        ControllerHook hook = EAMGatewayHook.getInstance().getControllerHook();
        AgentModel agentModel = hook.getAgentModel();
        List<Agent> approvedAgents = agentModel.getAgents();
        List<DecodedResource<AgentManagement>> resources = hook.getAgentMgmtResources();
        // Indexes the resources by descriptive server name so each agent is found in one lookup.
        // If two resources share a name, the later one replaces the earlier.
        HashMap<String, DecodedResource<AgentManagement>> map = new HashMap<>();
        for (DecodedResource<AgentManagement> r : resources) {
            // Objects.requireNonNull makes a resource without a ServerId object fail the request
            // with a NullPointerException rather than be stored under a null key.
            map.put(Objects.requireNonNull(r.config().getServerIdObject()).toDescriptiveString(), r);
        }

        List<AgentRecord> agents = new ArrayList<>();
        for (Agent agent : approvedAgents) {
            DecodedResource<AgentManagement> resource = map.get(agent.getServerId().toDescriptiveString());
            if (resource == null) {
                // Fails the whole request rather than dropping the agent, so the returned list
                // never silently omits an approved agent.
                throw new IOException("Server error: agent '%s' not found in agent resources"
                        .formatted(agent.getServerId().toDescriptiveString()));
            }

            // The resource signature is rendered as a hex string and passed into the record for
            // clients to use.
            agents.add(createRecordFromAgent(agent,
                    resource.resource().getResourceSignature().signature().getAsHexString()));
        }

        Set<ServerId> quarantined = agentModel.getQuarantinedAgents();
        // Quarantined agents have no resource or properties yet, so their records use PENDING, an
        // empty group and signature, zero timestamps and byte counts, a null lastEvent, and the
        // encoded ServerId.
        agents.addAll(quarantined.stream().map(
                serverId -> new AgentRecord(
                        serverId.toDescriptiveString(),
                        PENDING,
                        "",
                        0L,
                        null,
                        0L,
                        0,
                        serverId.toEncodedString(),
                        ""
                )
        ).toList());

        res.setStatus(HttpServletResponse.SC_OK);
        return agents;
    }

    /**
     * Lists each group name with the agents filtered to that group. It runs one agent-model query
     * per group, and a group with no matching agents still appears with an empty list. An
     * IllegalStateException from getGroups is treated as "not a controller" and answered with 403,
     * and any other failure with 500.
     */
    private List<AgentGroupsRecord> getAgentsWithinGroups(RequestContext req, HttpServletResponse res)
            throws IOException {

        List<AgentGroupsRecord> groups = new ArrayList<>();
        List<String> groupNames;
        try {
            groupNames = EAMGatewayHook.getInstance().getGroups();
        } catch (IllegalStateException e) {
            res.sendError(HttpServletResponse.SC_FORBIDDEN, "Agent info can only be retrieved from a controller.");
            return null;
        } catch (Exception e) {
            res.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR, "Exception occurred while retrieving groups: "
                    + e.getMessage());
            return null;
        }

        for (String groupName : groupNames) {
            List<AgentId> agentNames = new ArrayList<>();

            AgentFilter filter = new AgentFilter();
            // Exact string equality on the group property. Groups differing only in letter case
            // are not merged.
            filter.and(AgentFilter.GROUPNAME, new StringCondition(groupName, ComparisonOperator.Equal));
            List<Agent> agents = EAMGatewayHook.getInstance().getControllerHook().getAgentModel().queryAgents(filter);
            for (Agent agent : agents) {
                // Both id forms are returned. The encoded one is what the serverid parameters of
                // the other endpoints accept.
                agentNames.add(new AgentId(agent.getServerId().toEncodedString(),
                        agent.getServerId().toDescriptiveString()));
            }
            groups.add(new AgentGroupsRecord(groupName, agentNames));
        }

        res.setStatus(HttpServletResponse.SC_OK);
        return groups;
    }

    private record AgentNameConfig(
        String name,
        AgentManagement config
    ) {}

    private record AgentId(
        String encodedServerId,
        String descriptiveServerId
        ) {}

    private record AgentGroupsRecord(
        String name,
        @ListType(AgentId.class) List<AgentId> agents
    ) {}

    /**
     * Timestamps are epoch milliseconds, with 0 meaning none. usedGwbkBytes is the agent's used
     * archive space as reported by Archiver.
     */
    private record AgentRecord(
            String name,
            String statusMessage,
            String groupName,
            long lastCommTimestamp,
            @Nullable String lastEvent, // null when the agent has no events
            long eventDateTimestamp,
            long usedGwbkBytes,
            String serverId,
            String resourceSignature
    ) {}

    /**
     * Built by getAgentOverview, which reuses createRecordFromAgent for the status, backup size
     * and timing fields.
     */
    private record AgentDetailsRecord(
            String edition,
            String version,
            @NonSecret String licenseKeys,
            String status,
            String group,
            long backupBytes,
            long lastCommTimestamp,
            @Nullable String lastEvent,
            long lastEventDateTimestamp
    ) {}

    /**
     * One entry per module in the agent's backup manifest. licenseStatus and moduleStatus are
     * copied as the manifest reports them.
     */
    private record ModuleRecord(
            String name,
            String version,
            String description,
            String licenseStatus,
            String moduleStatus
    ) {}

    /**
     * taskStart and taskEnd hold Date.getTime() values in epoch milliseconds.
     */
    private record HistoryRecord(
        String taskId,
        String taskName,
        long taskStart, // time
        long taskEnd, // time
        String target,
        TaskStatusEvent.Level level,
        String detail,
        String taskType
    ) {
        /**
         * Both getTaskStart() and getTaskEnd() are dereferenced, so an event without either date
         * throws a NullPointerException while the history is being built.
         */
        public HistoryRecord(TaskStatusEvent event) {
            this(event.getTaskId(),
                    event.getTaskName(),
                    event.getTaskStart().getTime(),
                    event.getTaskEnd().getTime(),
                    event.getTarget(),
                    event.getLevel(),
                    event.getDetail(),
                    event.getTaskType());
        }
    }

    /**
     * approved is true only for the "Approved" reply. "Pending", a controller trial expiry and
     * unrecognised replies all give false.
     */
    private record AgentApprovalResponseRecord(
            @Nullable Boolean approved, // null indicates a communication error with the controller
            String message
    ) {}

    /**
     * Per-agent outcome for a bulk agent endpoint that processes a list of serverIds.
     * One record is returned for each supplied serverId.
     */
    private record AgentBulkResultRecord(
            String serverId,
            boolean success,
            @Nullable String message // null on success, error message on failure
    ) {}

    /**
     * Derives a record from an approved agent's properties and latest event. The status is picked
     * by precedence: not approved gives Pending, not running gives Disconnected, then controller
     * trial expiry, then agent trial expiry, otherwise Connected. For example, an approved,
     * running agent whose own trial expired but whose controller trial is fine gets "Trial
     * Expired:Agent".
     */
    private AgentRecord createRecordFromAgent(Agent agent, String resourceSignature) {
        ServerId id = agent.getServerId();
        String name = id.toDescriptiveString();
        String status;
        if (!agent.isApproved()) {
            status = PENDING;
        } else {
            if (agent.isRunning()) {
                if (agent.controllerTrialExpired()) {
                    status = CONTROLLER_TRIAL_EXPIRED;
                } else if (agent.agentTrialExpired()) {
                    status = AGENT_TRIAL_EXPIRED;
                } else {
                    status = CONNECTED;
                }
            } else {
                status = DISCONNECTED;
            }
        }

        Date lastComm = agent.getProperty(AgentProperty.LastCommunication);
        // A missing LastCommunication property is reported as 0 rather than null, so the record's
        // long field always has a value.
        long lastCommTimestamp = lastComm != null ? lastComm.getTime() : 0L;

        String lastEvent = null;
        long eventDateTimestamp = 0L;
        // Archive usage is looked up for every agent regardless of status.
        long usedGwbkBytes = Archiver.getInstance().getUsedSpaceBytes(id);

        EventInstance event = agent.getLatestEvent();
        // Without an event, lastEvent stays null and eventDateTimestamp stays 0. GSON's
        // serializeNulls then emits "lastEvent": null.
        if (event != null) {
            lastEvent = event.toDisplayString();
            Date eventDate = event.getTimeStamp();
            eventDateTimestamp = eventDate.getTime();
        }

        return new AgentRecord(name,
                status,
                agent.getProperty(AgentProperty.Group),
                lastCommTimestamp,
                lastEvent,
                eventDateTimestamp,
                usedGwbkBytes,
                id.toString(),
                resourceSignature);

    }

    /**
     * Looks up one agent by exact server id. Zero or several matches both answer 404. Unlike
     * getAgents, a missing agent-management resource does not fail the request: the signature just
     * becomes an empty string. The status, backup size and timestamps are taken from a temporary
     * AgentRecord, so they follow the same rules as the agent list.
     */
    private AgentDetailsRecord getAgentOverview(RequestContext req, HttpServletResponse res) throws IOException {
        if (EAMGatewayHook.getInstance().getControllerHook() == null) {
            res.sendError(HttpServletResponse.SC_FORBIDDEN, "Agent info can only be retrieved from a controller.");
            return null;
        }
        AgentFilter filter = new AgentFilter();
        filter.and(AgentFilter.SERVERID,
                new StringCondition(req.getParameter(PARAM_SERVER_ID), ComparisonOperator.Equal));
        List<Agent> agents = EAMGatewayHook.getInstance().getControllerHook().getAgentModel().queryAgents(filter);
        if (agents.size() != 1) {
            res.sendError(HttpServletResponse.SC_NOT_FOUND, ERR_AGENT_NOT_FOUND);
            return null;
        }
        Agent agent = agents.get(0);

        String group = agent.getProperty(AgentProperty.Group);
        Optional<DecodedResource<AgentManagement>> resourceOpt = EAMGatewayHook.getInstance().getControllerHook()
                .getAgentMgmtResource(agent.getServerId());
        String signature = resourceOpt
                .map(r -> r.resource().getResourceSignature().signature().getAsHexString())
                .orElse("");

        // Reused only for the derived fields; the resource signature is not part of
        // AgentDetailsRecord.
        AgentRecord agentRecord = createRecordFromAgent(agent, signature);

        // defaults to "Standard"
        String edition = agent.getProperty(AgentProperty.PlatformEdition).isEmpty() ?
                "Standard" :
                agent.getProperty(AgentProperty.PlatformEdition);

        return new AgentDetailsRecord(
                edition,
                agent.getProperty(AgentProperty.Version),
                ((AgentImpl) agent).getLicenseKeysString(),
                agentRecord.statusMessage(),
                group,
                agentRecord.usedGwbkBytes(),
                agentRecord.lastCommTimestamp,
                agentRecord.lastEvent(),
                agentRecord.eventDateTimestamp);
    }

    /**
     * Asks a controller, over the gateway network, for this gateway's approval status. Both path
     * segments must parse as ServerIds. A controller whose InfoService is not defined, or whose
     * server is unavailable, answers 400. A failed call or a null reply is logged and reported
     * with a record whose approved field is null. Recognised replies map to a message with
     * approved true only for "Approved", and any other reply sets status 400 with "Agent status
     * unknown."
     */
    private AgentApprovalResponseRecord checkAgentApprovalStatus(RequestContext req, HttpServletResponse res)
            throws IOException {

        ServerId controllerId = ServerId.fromString(req.getParameter("controllerId"));
        if (controllerId == null) {
            res.sendError(HttpServletResponse.SC_BAD_REQUEST, "Missing required parameter 'controllerId'");
            return null;
        }
        ServerId localServerId = ServerId.fromString(req.getParameter("localServerId"));
        if (localServerId == null) {
            res.sendError(HttpServletResponse.SC_BAD_REQUEST, "Missing required parameter 'localServerId");
            return null;
        }

        GatewayNetworkManager gm = req.getGatewayContext().getGatewayNetworkManager();

        // getService returns a raw Service, so the typed assignment needs the unchecked
        // suppression.
        @SuppressWarnings("unchecked") Service<InfoService> svc = gm.getServiceManager().getService(controllerId,
                InfoService.class);

        ServiceState state = svc.getState();
        if (ServiceState.NotDefined.equals(state)) {
            res.sendError(HttpServletResponse.SC_BAD_REQUEST,
                    "Value for parameter 'controllerId' does not appear to be an EAM controller.");
            return null;
        }
        if (ServiceState.ServerUnavailable.equals(state)) {
            res.sendError(HttpServletResponse.SC_BAD_REQUEST,
                    "The specified controller is unavailable.");
            return null;
        }

        String err = null;
        String response = null;
        boolean approved = false;
        try {
            // The exception message is kept rather than thrown so that the reply can explain why
            // the controller could not be reached.
            response = svc.get().getApprovalStatus(localServerId);
        } catch (Exception e) {
            err = e.getMessage();
        }

        String agentRegisterStatus;
        if (err != null) {
            agentRegisterStatus = "Could not contact controller for registration status:" + err;
            logger.error(agentRegisterStatus);
            res.sendError(HttpServletResponse.SC_NOT_FOUND, agentRegisterStatus);
            return new AgentApprovalResponseRecord(null, agentRegisterStatus); // unknown status
        }
        if (response == null) {
            agentRegisterStatus = "No response from controller during registration check.";
            logger.error(agentRegisterStatus);
            res.sendError(HttpServletResponse.SC_NOT_FOUND, agentRegisterStatus);
            return new AgentApprovalResponseRecord(null, agentRegisterStatus); // unknown status
        }

        // Matching is exact and case-sensitive. A reply such as "approved" falls through to the
        // default branch.
        switch (response) {
            case "Approved":
                agentRegisterStatus = "Agent has been approved by the controller.";
                approved = true;
                break;
            case "Pending":
                agentRegisterStatus = "Agent awaiting approval by the controller.";
                break;
            case "Trial Expired: Controller":
                agentRegisterStatus = "Controller trial expired.";
                break;
            default:
                agentRegisterStatus = "Agent status unknown.";
                res.setStatus(HttpServletResponse.SC_BAD_REQUEST);
                break;
        }

        return new AgentApprovalResponseRecord(approved, agentRegisterStatus);
    }

    /**
     * Returns each comma-separated license key with a suffix chosen by its length. For example,
     * the keys "ABCDEFGHI,XYZ" give ["ABCDEFGHI (leased)", "XYZ (hardware)"], because only keys of
     * exactly 9 characters are labelled leased. A null key string yields an empty list. The agent
     * lookup matches the one in getAgentOverview.
     */
    private List<String> getAgentLicenseKeys(RequestContext req, HttpServletResponse res) throws IOException {
        if (EAMGatewayHook.getInstance().getControllerHook() == null) {
            res.sendError(HttpServletResponse.SC_FORBIDDEN, "Agents can only be queried from a controller.");
            return null;
        }
        AgentFilter filter = new AgentFilter();
        filter.and(AgentFilter.SERVERID,
                new StringCondition(req.getParameter(PARAM_SERVER_ID), ComparisonOperator.Equal));
        List<Agent> agents = EAMGatewayHook.getInstance().getControllerHook().getAgentModel().queryAgents(filter);
        if (agents.size() != 1) {
            res.sendError(HttpServletResponse.SC_NOT_FOUND, ERR_AGENT_NOT_FOUND);
            return null;
        }
        Agent agent = agents.get(0);
        String licenseKeys = ((AgentImpl) agent).getLicenseKeysString();
        if (licenseKeys == null) {
            return new ArrayList<>();
        }
        return Arrays.stream(licenseKeys.split(",")).map(s -> {
            if (s.length() == 9) {
                return s + " (leased)";
            } else {
                return s + " (hardware)";
            }
        }).toList();
    }

    /**
     * Returns encoded ServerIds of quarantined agents in the order the quarantine set iterates,
     * which is not guaranteed to be sorted.
     */
    private JsonArray getQuarantinedAgents(RequestContext req, HttpServletResponse res) throws IOException {
        if (EAMGatewayHook.getInstance().getControllerHook() == null) {
            res.sendError(HttpServletResponse.SC_FORBIDDEN, "Agents can only be queried from a controller.");
            return null;
        }
        ControllerHook controllerHook = EAMGatewayHook.getInstance().getControllerHook();

        JsonArray jsonAgents = new JsonArray();
        controllerHook.getAgentModel().getQuarantinedAgents().forEach(
                agent -> jsonAgents.add(agent.toEncodedString()));
        return jsonAgents;
    }

    /**
     * Removes one pending agent. A blank id answers 400, and an id that is not in quarantine
     * answers 404. On success no status is set here and null is returned, so the response has no
     * body.
     */
    private Void removeQuarantinedAgent(RequestContext req, HttpServletResponse res) throws IOException {
        if (EAMGatewayHook.getInstance().getControllerHook() == null) {
            res.sendError(HttpServletResponse.SC_FORBIDDEN, "Agents can only be queried from a controller.");
            return null;
        }
        String serverIdStr = req.getParameter(PARAM_SERVER_ID);
        if (StringUtils.isBlank(serverIdStr)) {
            res.sendError(HttpServletResponse.SC_BAD_REQUEST, ERR_MISSING_SERVERID);
            return null;
        }
        ServerId serverId = ServerId.fromString(serverIdStr);
        ControllerHook controllerHook = EAMGatewayHook.getInstance().getControllerHook();
        // The boolean result tells whether the id was present, which separates "removed" from "not
        // pending".
        boolean found = controllerHook.getAgentModel().removeQuarantinedAgent(serverId);
        if (!found) {
            res.sendError(HttpServletResponse.SC_NOT_FOUND, ERR_PENDING_AGENT_NOT_FOUND);
        }
        return null;
    }

    /**
     * Approves one agent by encoded ServerId. A blank id answers 400, and an
     * IllegalArgumentException from the agent model is reported as 400 with its message.
     */
    private @Nullable Void approveAgent(RequestContext req, HttpServletResponse res) throws IOException {
        if (EAMGatewayHook.getInstance().getControllerHook() == null) {
            res.sendError(HttpServletResponse.SC_FORBIDDEN, "Agents can only be approved from a controller.");
            return null;
        }
        String serverIdStr = req.getParameter(PARAM_SERVER_ID);
        if (StringUtils.isBlank(serverIdStr)) {
            res.sendError(HttpServletResponse.SC_BAD_REQUEST, ERR_MISSING_SERVERID);
            return null;
        }
        ServerId serverId = ServerId.fromString(serverIdStr);
        ControllerHook controllerHook = EAMGatewayHook.getInstance().getControllerHook();
        try {
            controllerHook.getAgentModel().approveAgent(serverId);
        } catch (IllegalArgumentException e) {
            res.sendError(HttpServletResponse.SC_BAD_REQUEST, e.getMessage());
        }
        res.setStatus(HttpServletResponse.SC_NO_CONTENT);

        return null;
    }

    /**
     * Approves each listed agent independently and reports every id in input order, so one failure
     * does not stop the rest. For input ["_0:0:A", "x"], where "x" does not parse, the result is A
     * with success true and message null, then x with success false and "Invalid serverId".
     * Duplicate ids are processed once per occurrence.
     */
    private List<AgentBulkResultRecord> approveAgents(RequestContext req, HttpServletResponse res) throws IOException {
        ControllerHook controllerHook = EAMGatewayHook.getInstance().getControllerHook();
        if (controllerHook == null) {
            res.sendError(HttpServletResponse.SC_FORBIDDEN, "Agents can only be approved from a controller.");
            return null;
        }

        // A null list means parseServerIdList has already sent the 400 error, so nothing more must
        // be written.
        List<String> serverIds = parseServerIdList(req, res);
        if (serverIds == null) {
            return null;
        }

        List<AgentBulkResultRecord> results = new ArrayList<>();
        for (String serverIdStr : serverIds) {
            ServerId serverId = ServerId.fromString(serverIdStr);
            if (serverId == null) {
                results.add(new AgentBulkResultRecord(serverIdStr, false, "Invalid serverId"));
                continue;
            }
            try {
                controllerHook.getAgentModel().approveAgent(serverId);
                results.add(new AgentBulkResultRecord(serverIdStr, true, null));
            } catch (IllegalArgumentException | IOException e) {
                results.add(new AgentBulkResultRecord(serverIdStr, false, e.getMessage()));
            }
        }

        res.setStatus(HttpServletResponse.SC_OK);
        return results;
    }

    /**
     * Removes each listed agent from quarantine and reports one result per id in input order. An
     * id that parses but is not pending gets success false with ERR_PENDING_AGENT_NOT_FOUND, and
     * an unparsable id gets "Invalid serverId".
     */
    private List<AgentBulkResultRecord> removeQuarantinedAgents(RequestContext req,
                                                                HttpServletResponse res) throws IOException {
        ControllerHook controllerHook = EAMGatewayHook.getInstance().getControllerHook();
        if (controllerHook == null) {
            res.sendError(HttpServletResponse.SC_FORBIDDEN, "Agents can only be deleted from a controller.");
            return null;
        }

        List<String> serverIds = parseServerIdList(req, res);
        if (serverIds == null) {
            return null;
        }

        List<AgentBulkResultRecord> results = new ArrayList<>();
        for (String serverIdStr : serverIds) {
            ServerId serverId = ServerId.fromString(serverIdStr);
            if (serverId == null) {
                results.add(new AgentBulkResultRecord(serverIdStr, false, "Invalid serverId"));
                continue;
            }
            boolean found = controllerHook.getAgentModel().removeQuarantinedAgent(serverId);
            results.add(new AgentBulkResultRecord(serverIdStr, found,
                    found ? null : ERR_PENDING_AGENT_NOT_FOUND));
        }

        res.setStatus(HttpServletResponse.SC_OK);
        return results;
    }

    /**
     * Parses a JSON array of encoded ServerIds from the request body.
     *
     * @return the list of encoded ServerIds, or null if the body was invalid (the response
     *         will already have been sent).
     */
    private @Nullable List<String> parseServerIdList(RequestContext req, HttpServletResponse res)
            throws IOException {
        List<String> serverIds = new ArrayList<>();
        try {
            // A body that is not a JSON array makes getAsJsonArray throw IllegalStateException,
            // and an element that has no string form throws from getAsString. Both are caught
            // below and become a 400. Number elements are converted to their text, so [1] gives
            // "1".
            JsonArray array = JsonParser.parseReader(req.getRequest().getReader()).getAsJsonArray();
            for (JsonElement element : array) {
                serverIds.add(element.getAsString());
            }
        } catch (IllegalStateException | UnsupportedOperationException | JsonParseException ex) {
            logger.debug("Unable to parse agent serverId list request body", ex);
            res.sendError(HttpServletResponse.SC_BAD_REQUEST, "Unable to parse body: " + ex.getMessage());
            return null;
        }
        // An empty array "[]" is rejected here, so every bulk caller can assume at least one id.
        if (serverIds.isEmpty()) {
            res.sendError(HttpServletResponse.SC_BAD_REQUEST, "Request body must contain at least one serverId.");
            return null;
        }
        return serverIds;
    }

    /**
     * Triggers an upgrade on one agent named by group and server id. An existing RemoteUpgrade
     * resource blocks the request with 403 unless its status allows an upgrade. The agent's
     * UpgradeService must be Available before triggerUpgradeAsync is called. The call starts the
     * upgrade without waiting for it, so the 200 message means only that it was started.
     */
    @SuppressWarnings("unchecked")
    private JsonObject upgradeAgent(RequestContext req, HttpServletResponse res) throws IOException {
        GatewayContext context = req.getGatewayContext();
        ControllerHook hook = EAMGatewayHook.getInstance().getControllerHook();
        if (hook == null) {
            res.sendError(HttpServletResponse.SC_FORBIDDEN, "Upgrades can only be invoked from a controller.");
            return null;
        }
        String groupName = req.getParameter("groupName");
        String agentName = req.getParameter("serverid");

        AgentFilter filter = new AgentFilter();
        filter.and(AgentFilter.GROUPNAME, new StringCondition(groupName, ComparisonOperator.Equal));
        filter.and(AgentFilter.SERVERID, new StringCondition(agentName, ComparisonOperator.Equal));

        List<Agent> agents = hook.getAgentModel().queryAgents(filter);
        if (agents.size() != 1) {
            res.sendError(HttpServletResponse.SC_NOT_FOUND, "No matching Agent found in group.");
            return null;
        }

        // The cast assumes AgentImpl, the same as the other single-agent lookups.
        AgentImpl agent = (AgentImpl) agents.get(0);
        Optional<DecodedResource<RemoteUpgrade>> upgrade = hook.getRemoteUpgradeHandler()
                .findResource(agent.getServerId().toDescriptiveString());

        // An agent without a RemoteUpgrade resource is allowed through. Only an existing resource
        // whose status refuses to run blocks the upgrade.
        if (upgrade.isPresent() && !upgrade.get().config().getUpgradeStatus().canRunUpgrade()) {
            res.sendError(HttpServletResponse.SC_FORBIDDEN, "Agent %s is not in a state that can be upgraded."
                    .formatted(agent.getServerId().getServerName()));
            return null;
        }

        Service<UpgradeService> service = context.getGatewayNetworkManager()
                .getServiceManager()
                .getService(
                        agent.getServerId(),
                        UpgradeService.class
                );

        if (!service.getState().equals(ServiceState.Available)) {
            res.sendError(HttpServletResponse.SC_SERVICE_UNAVAILABLE, "Upgrade Service not available for Agent.");
            return null;
        }

        service.get().triggerUpgradeAsync();

        res.setStatus(HttpServletResponse.SC_OK);
        JsonObject json = new JsonObject();
        // The message echoes the raw path values, not names looked up from the agent.
        json.addProperty("message", "Agent upgrade successfully initiated for Agent %s in Group %s.".formatted(
                agentName, groupName));
        return json;
    }

    /**
     * Bulk form of upgradeAgent. Each id is looked up directly with getAgent instead of a group
     * filter. Each id is checked in turn for parsing, agent existence, upgrade-resource status and
     * UpgradeService availability, and the first failed check becomes that id's failure message.
     * Exceptions from getting the service or triggering the upgrade are also captured per id, so
     * the response is always 200 with one result per id.
     */
    @SuppressWarnings("unchecked")
    private List<AgentBulkResultRecord> upgradeAgents(RequestContext req, HttpServletResponse res)
            throws IOException {
        GatewayContext context = req.getGatewayContext();
        ControllerHook hook = EAMGatewayHook.getInstance().getControllerHook();
        if (hook == null) {
            res.sendError(HttpServletResponse.SC_FORBIDDEN, "Upgrades can only be invoked from a controller.");
            return null;
        }

        List<String> serverIds = parseServerIdList(req, res);
        if (serverIds == null) {
            return null;
        }

        List<AgentBulkResultRecord> results = new ArrayList<>();
        for (String serverIdStr : serverIds) {
            ServerId serverId = ServerId.fromString(serverIdStr);
            if (serverId == null) {
                results.add(new AgentBulkResultRecord(serverIdStr, false, "Invalid server ID format."));
                continue;
            }

            String descriptiveName = serverId.toDescriptiveString();
            Agent agent = hook.getAgentModel().getAgent(serverId, false);
            if (agent == null) {
                results.add(new AgentBulkResultRecord(serverIdStr, false,
                        "No matching agent found on the controller."));
                continue;
            }

            Optional<DecodedResource<RemoteUpgrade>> upgrade = hook.getRemoteUpgradeHandler().findResource(
                    descriptiveName);
            if (upgrade.isPresent() && !upgrade.get().config().getUpgradeStatus().canRunUpgrade()) {
                results.add(new AgentBulkResultRecord(serverIdStr, false,
                        "Agent is not in a state that can be upgraded."));
                continue;
            }

            ServiceManager sm = context.getGatewayNetworkManager().getServiceManager();
            // checkServiceAvailability is consulted before getService so an unreachable agent gets
            // a clear message instead of an exception from the service call.
            if (ServiceState.Available != sm.checkServiceAvailability(serverId, UpgradeService.class)) {
                results.add(new AgentBulkResultRecord(serverIdStr, false,
                        "Upgrade Service not available over the Gateway Network."));
                continue;
            }

            try {
                Service<UpgradeService> service = sm.getService(serverId, UpgradeService.class);
                service.get().triggerUpgradeAsync();
                results.add(new AgentBulkResultRecord(serverIdStr, true, null));
            } catch (Exception e) {
                results.add(new AgentBulkResultRecord(serverIdStr, false,
                        "Failed to trigger upgrade: " + e.getMessage()));
            }
        }

        res.setStatus(HttpServletResponse.SC_OK);
        return results;
    }

    /**
     * Dereferences the controller hook without a check. Every caller in this class tests for a
     * null hook first.
     */
    TaskManagerImpl getTaskManager() {
        return EAMGatewayHook.getInstance().getControllerHook().getTaskManager();
    }

    JsonArray retryListHandler(RequestContext request, HttpServletResponse response) throws IOException {
        if (EAMGatewayHook.getInstance().getControllerHook() == null) { // controller functions
            response.sendError(HttpServletResponse.SC_FORBIDDEN, ERR_NOT_CONTROLLER);
            return null;
        }

        // The task manager's retry JsonArray is returned as the response body unchanged.
        return getTaskManager().getRetryTasks();
    }

    List<HistoryRecord> taskHistoryHandler(RequestContext request, HttpServletResponse response) throws IOException {
        if (EAMGatewayHook.getInstance().getControllerHook() == null) { // controller functions
            response.sendError(HttpServletResponse.SC_FORBIDDEN, ERR_NOT_CONTROLLER);
            return null;
        }

        // One HistoryRecord per status event, in the order the task manager returns them.
        return getTaskManager().getAllTaskStatusEvents().stream()
                .map(HistoryRecord::new)
                .toList();
    }

    /**
     * Filters the task manager's statuses by the ":running" path flag. With running true, only
     * tasks whose isRunning() is true are kept. With running false, only tasks whose state name
     * equals Scheduled or Suspended are kept. A task in any other state, for example one that has
     * finished, appears in neither list.
     */
    List<ScheduledTaskStatus> scheduledTasksHandler(RequestContext request, HttpServletResponse response)
            throws IOException {
        if (EAMGatewayHook.getInstance().getControllerHook() == null) { // controller functions
            response.sendError(HttpServletResponse.SC_FORBIDDEN, ERR_NOT_CONTROLLER);
            return null;
        }

        List<ScheduledTaskStatus> taskList = getTaskManager().getTaskStatus();
        List<ScheduledTaskStatus> tasks = new ArrayList<>();
        // Boolean.parseBoolean is case-insensitive and returns false for null or other text, so
        // "TRUE" selects running tasks and "yes" selects scheduled ones.
        boolean running = Boolean.parseBoolean(request.getParameter("running"));

        for (ScheduledTaskStatus task : taskList) {
            if (running && task.isRunning()) {
                tasks.add(task);
            } else if (!running && (TaskState.Scheduled.name().equals(task.getTaskState())
                    || TaskState.Suspended.name().equals(task.getTaskState()))) {
                tasks.add(task);
            }
        }

        return tasks;
    }

    /**
     * Suspends a task by name. A blank name answers 400, and a false result from suspendTask
     * answers 500.
     */
    Object suspendTaskHandler(RequestContext request, HttpServletResponse response) throws IOException {
        if (EAMGatewayHook.getInstance().getControllerHook() == null) { // controller functions
            response.sendError(HttpServletResponse.SC_FORBIDDEN, ERR_NOT_CONTROLLER);
            return null;
        }

        // path param
        String taskName = request.getParameter(PARAM_NAME);
        if (StringUtils.isBlank(taskName)) {
            response.sendError(HttpServletResponse.SC_BAD_REQUEST, PARAM_MISSING_ERR.formatted(PARAM_NAME));
            return null;
        }

        boolean wasSuspended = getTaskManager().suspendTask(taskName);
        if (!wasSuspended) {
            response.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR, "Task could not be suspended");
        }
        response.setStatus(HttpServletResponse.SC_NO_CONTENT);
        return null;
    }

    /**
     * Resumes a suspended task by name. The validation and error mapping are the same as in
     * suspendTaskHandler.
     */
    Object resumeTaskHandler(RequestContext request, HttpServletResponse response) throws IOException {
        if (EAMGatewayHook.getInstance().getControllerHook() == null) { // controller functions
            response.sendError(HttpServletResponse.SC_FORBIDDEN, ERR_NOT_CONTROLLER);
            return null;
        }

        // path param
        String taskName = request.getParameter(PARAM_NAME);

        if (StringUtils.isBlank(taskName)) {
            response.sendError(HttpServletResponse.SC_BAD_REQUEST, PARAM_MISSING_ERR.formatted(PARAM_NAME));
            return null;
        }

        boolean wasResumed = getTaskManager().resumeTask(taskName);
        if (!wasResumed) {
            response.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR, "Task could not be resumed");
        }
        response.setStatus(HttpServletResponse.SC_NO_CONTENT);
        return null;
    }

    /**
     * Cancels a task by name in two steps: maybeDeleteTask is tried first, and cancelTask runs
     * only if that returns false. A 500 is reported only when both return false, so a task that
     * was deleted is not also cancelled.
     */
    Object cancelTaskHandler(RequestContext request, HttpServletResponse response) throws IOException {
        if (EAMGatewayHook.getInstance().getControllerHook() == null) { // controller functions
            response.sendError(HttpServletResponse.SC_FORBIDDEN, ERR_NOT_CONTROLLER);
            return null;
        }

        // path param
        String taskName = request.getParameter(PARAM_NAME);

        if (StringUtils.isBlank(taskName)) {
            response.sendError(HttpServletResponse.SC_BAD_REQUEST, PARAM_MISSING_ERR.formatted(PARAM_NAME));
            return null;
        }

        boolean wasTaskDeleted = getTaskManager().maybeDeleteTask(taskName);
        if (!wasTaskDeleted) {
            boolean wasCancelled = getTaskManager().cancelTask(taskName);
            if (!wasCancelled) {
                response.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR, "Task could not be cancelled");
            }
        }
        response.setStatus(HttpServletResponse.SC_NO_CONTENT);
        return null;
    }

    /**
     * Forces a task to run now. Both owner and name are required. retry defaults to false and is
     * parsed only when the query value is not blank. The task manager's outcomes map to responses
     * as follows: false gives 500, ForcedTaskExistsException gives 409 and
     * IllegalArgumentException gives 404, each with the exception's message.
     */
    Object forceExecutionHandler(RequestContext request, HttpServletResponse response)
            throws IOException {
        if (EAMGatewayHook.getInstance().getControllerHook() == null) { // controller functions
            response.sendError(HttpServletResponse.SC_FORBIDDEN, ERR_NOT_CONTROLLER);
            return null;
        }

        // path param
        String taskName = request.getParameter(PARAM_NAME);
        String taskOwner = request.getParameter(PARAM_OWNER);
        boolean retry = false;
        if (!StringUtils.isBlank(request.getParameter("retry"))) {
            retry = Boolean.parseBoolean(request.getParameter("retry"));
        }

        if (StringUtils.isBlank(taskName)) {
            response.sendError(HttpServletResponse.SC_BAD_REQUEST, PARAM_MISSING_ERR.formatted(PARAM_NAME));
            return null;
        }
        if (StringUtils.isBlank(taskOwner)) {
            response.sendError(HttpServletResponse.SC_BAD_REQUEST, PARAM_MISSING_ERR.formatted(PARAM_OWNER));
            return null;
        }

        try {
            boolean wasRescheduled = getTaskManager().forceImmediateExecution(taskName, taskOwner, retry);
            if (!wasRescheduled) {
                response.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR,
                        "Task could not be rescheduled to run immediately");
            }
        } catch (TaskManagerImpl.ForcedTaskExistsException e) {
            response.sendError(HttpServletResponse.SC_CONFLICT, e.getMessage());
        } catch (IllegalArgumentException e) {
            response.sendError(HttpServletResponse.SC_NOT_FOUND, e.getMessage());
        }

        response.setStatus(HttpServletResponse.SC_NO_CONTENT);
        return null;
    }

    /**
     * Deletes the retry file for a task name so that the task can be forced again. The path comes
     * from the task manager. A file that does not exist answers 404, and otherwise it is deleted
     * with Files.delete, whose IOException propagates.
     */
    private Object clearTaskRetryData(RequestContext request, HttpServletResponse response) throws IOException {
        if (EAMGatewayHook.getInstance().getControllerHook() == null) { // controller functions
            response.sendError(HttpServletResponse.SC_FORBIDDEN, ERR_NOT_CONTROLLER);
            return null;
        }

        // path param
        String taskName = request.getParameter(PARAM_NAME);
        if (StringUtils.isBlank(taskName)) {
            response.sendError(HttpServletResponse.SC_BAD_REQUEST, PARAM_MISSING_ERR.formatted(PARAM_NAME));
            return null;
        }

        Path retryPath = getTaskManager().getRetryFilePath(taskName);
        if (!Files.exists(retryPath)) {
            response.sendError(HttpServletResponse.SC_NOT_FOUND, "Task retry file not found.");
        } else {
            Files.delete(retryPath);
        }
        response.setStatus(HttpServletResponse.SC_NO_CONTENT);
        return null;
    }

    /**
     * OpenAPI example for the quarantined-agent list, a single encoded ServerId.
     */
    private JsonArray quarantinedAgentExample() {
        JsonArray jsonArray = new JsonArray();
        jsonArray.add("_0:0:MyAgent");
        return jsonArray;
    }

    /**
     * OpenAPI example request body shared by the three bulk agent routes.
     */
    private JsonArray agentServerIdListExample() {
        JsonArray jsonArray = new JsonArray();
        jsonArray.add("_0:0:MyAgentA");
        jsonArray.add("_0:0:MyAgentB");
        return jsonArray;
    }

    /**
     * Lists modules in the controller archive with a display name, a path relative to the archive
     * folder and a basic version string. Any failure while reading the archive is wrapped in an
     * IOException rather than answered with a specific status.
     */
    private @Nullable JsonArray getArchivedModules(RequestContext req, HttpServletResponse resp) throws IOException {
        if (EAMGatewayHook.getInstance().getControllerHook() == null) {
            resp.sendError(HttpServletResponse.SC_FORBIDDEN, ERR_NOT_CONTROLLER);
            return null;
        }

        JsonArray jsonArray = new JsonArray();
        try {
            List<ArchivedFile> modules = Archiver.getInstance().getModules();
            // The relative "modules" prefix plus the file name forms the path that
            // storeModuleFileFromArchive resolves against the archive folder. Path.toString uses
            // the platform separator, so on Windows the result reads "modules\\X.modl".
            Path archiveDir = Path.of("modules");
            for (ArchivedFile module : modules) {
                JsonObject moduleJson = new JsonObject();
                moduleJson.addProperty(KEY_NAME, module.getSimpleName().orElse(UNKNOWN));
                moduleJson.addProperty(KEY_FILEPATH, archiveDir.resolve(module.getTheFile().getName()).toString());
                String version = module.getVersion().map(Version::getBasicString).orElse(UNKNOWN);
                moduleJson.addProperty(KEY_VERSION, version);
                jsonArray.add(moduleJson);
            }
            return jsonArray;
        } catch (Exception e) {
            throw new IOException(e);
        }
    }

    /**
     * Builds the documented example for the archived-modules response, wrapped as a schema by
     * SchemaUtil.
     */
    private JsonObject archivedModulesExample() {
        JsonArray jsonArray = new JsonArray();
        JsonObject jsonObject = new JsonObject();
        jsonObject.addProperty(KEY_NAME, "Perspective");
        jsonObject.addProperty(KEY_FILEPATH, "modules/Perspective__2.1.33__.modl");
        jsonObject.addProperty(KEY_VERSION, "2.1.33");
        jsonArray.add(jsonObject);
        return SchemaUtil.builder().example(jsonArray).build();
    }

    /**
     * Lists archived backups for each comma-separated ServerId. A name that does not parse throws
     * InvalidParameterException, which ends the whole request. Each backup gets an archive date, a
     * display name, a path of the form agent-folder/date/file and its module list. If reading a
     * backup's manifest fails, the error has already been sent and null is returned, discarding
     * the entries built so far.
     */
    private @Nullable JsonArray getArchivedGwbks(RequestContext req, HttpServletResponse resp) throws IOException {

        if (EAMGatewayHook.getInstance().getControllerHook() == null) {
            resp.sendError(HttpServletResponse.SC_FORBIDDEN, ERR_NOT_CONTROLLER);
            return null;
        }

        String serverIdsParam = req.getParameter(PARAM_SERVER_IDS);
        if (StringUtils.isBlank(serverIdsParam)) {
            resp.sendError(HttpServletResponse.SC_BAD_REQUEST, "No serverids specified as a query parameter");
            return null;
        }

        // SimpleDateFormat is not thread-safe, so a new instance per request avoids sharing one
        // between concurrent calls.
        final SimpleDateFormat df = new SimpleDateFormat("yyyyMMdd_HHmmss");
        String formattedName = "%s-%s.gwbk";
        String formattedNameNoDate = "%s.gwbk";

        JsonArray jsonArray = new JsonArray();
        String[] serverIds = serverIdsParam.split(",");

        for (String serverIdStr : serverIds) {

            ServerId serverId = ServerId.fromString(serverIdStr);
            if (serverId == null) {
                throw new InvalidParameterException("Invalid serverid %s".formatted(serverIdStr));
            }

            List<ArchivedFile> files = Archiver.getInstance().getAgentFiles(serverId, "backup.gwbk");
            for (ArchivedFile gwbk : files) {
                JsonObject gwbkJson = new JsonObject();
                String agentName = serverId.toDescriptiveString();

                // Worked example: a backup archived at 06:18:32 on the date shown in
                // archivedBackupsExample gives "20241205_061832". For agent "myagent", the name
                // becomes "myagent-20241205_061832.gwbk".
                String archiveDate = gwbk.getArchiveDate().map(df::format).orElse(UNKNOWN);
                gwbkJson.addProperty(KEY_ARCHIVE_DATE, archiveDate);
                if (UNKNOWN.equals(archiveDate)) {
                    gwbkJson.addProperty(KEY_NAME, String.format(formattedNameNoDate, agentName));
                } else {
                    gwbkJson.addProperty(KEY_NAME, String.format(formattedName, agentName, archiveDate));
                }
                // When the date is unknown, the middle path segment is the literal "unknown", the
                // same value returned as archiveDate.
                gwbkJson.addProperty(KEY_FILEPATH, Path.of(Archiver.getFilenameForServerId(serverId), archiveDate,
                        gwbk.getTheFile().getName()).toString());
                JsonArray backupModules = getModulesForBackup(serverId, gwbk, resp);
                if (backupModules == null) {
                    return null;
                }
                gwbkJson.add(KEY_MODULES, backupModules);
                jsonArray.add(gwbkJson);
            }
        }

        return jsonArray;
    }

    /**
     * Lists the modules recorded in a backup's manifest and reports each one's version only when
     * the controller archive holds a module with the same CRC, otherwise "MISSING". The manifest
     * is the agent's archived manifest.xml whose archive date equals the backup's. Because the
     * dates are Optionals, two undated files also count as equal. Failure to read the archive or
     * parse the manifest sends 500 and returns null, which callers treat as "response already
     * sent".
     */
    private JsonArray getModulesForBackup(
            ServerId serverId,
            ArchivedFile gwbk,
            HttpServletResponse resp
    ) throws IOException {
        List<ArchivedFile> manifests = Archiver.getInstance().getAgentFiles(serverId, "manifest.xml");
        JsonArray moduleArray = new JsonArray();
        List<Long> archivedCrc = new ArrayList<>(); // CRCs of the modules archived on the controller
        Manifest manifest;

        try {
            // Get all the modules in the controller EAM archive
            List<ArchivedFile> archivedModules = Archiver.getInstance().getModules();
            for (ArchivedFile archivedFile : archivedModules) {
                // Both sides of the later contains check are boxed with Long.valueOf, so
                // List.contains compares a Long with a Long. A mismatched box type would never be
                // equal.
                archivedCrc.add(Long.valueOf(archivedFile.getCrc()));
            }

            // Get the backup's manifest file
            manifest = Manifest.parseFile(manifests.stream()
                    .filter(f -> f.getArchiveDate().equals(gwbk.getArchiveDate()))
                    .map(ArchivedFile::getTheFile)
                    .findFirst()
                    .orElse(null));

        } catch (Exception e) {
            resp.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR,
                    "Error reading manifest file for %s: %s".formatted(gwbk.getTheFile().getName(), e.getMessage()));
            return null;
        }

        // If no manifest matched, an empty module array is returned rather than an error.
        if (manifest != null) {
            List<Manifest.InstalledModule> modules = manifest.getModules();
            for (Manifest.InstalledModule manifestModule : modules) {
                JsonObject module = new JsonObject();
                // One module id is left out of the list on purpose.
                if ("com.garvozo.eam".equals(manifestModule.getId())) {
                    // skip this one
                    continue;
                }
                module.addProperty(KEY_NAME, manifestModule.getName());
                // Report the module version if a module with a matching CRC is archived,
                // otherwise indicate that it is missing
                module.addProperty(KEY_VERSION,
                        archivedCrc.contains(Long.valueOf(manifestModule.getCrc()))
                                ? manifestModule.getModuleVersion().toString()
                                : "MISSING"
                );
                moduleArray.add(module);
            }
        }
        return moduleArray;
    }

    /**
     * Documented example for archived backups, matching the name, path and date layout built in
     * getArchivedGwbks.
     */
    private JsonObject archivedBackupsExample() {
        JsonArray jsonArray = new JsonArray();
        JsonObject jsonObject = new JsonObject();
        jsonObject.addProperty(KEY_NAME, "myagent-20241205_061832.gwbk");
        jsonObject.addProperty(KEY_FILEPATH, "myagent/20241205_061832/backup.gwbk");
        jsonObject.addProperty(KEY_ARCHIVE_DATE, "20241205_061832");
        JsonArray nestedArray = new JsonArray();
        JsonObject nestedObject = new JsonObject();
        nestedObject.addProperty(KEY_NAME, "com.test.mymodule");
        nestedObject.addProperty(KEY_VERSION, "1.0.0");
        nestedArray.add(nestedObject);
        jsonObject.add(KEY_MODULES, nestedArray);
        jsonArray.add(jsonObject);
        return SchemaUtil.builder().example(jsonArray).build();
    }

    /**
     * Validates the serverids list and returns installation details for each agent. Each item is
     * trimmed before parsing, and an empty item, as in "a,,b", throws InvalidParameterException
     * for the whole request. The parsed ids go into a HashSet, so the response does not preserve
     * the input order.
     */
    private @Nullable JsonObject getAgentUpgradeInfo(RequestContext req, HttpServletResponse resp) throws IOException {
        if (EAMGatewayHook.getInstance().getControllerHook() == null) {
            resp.sendError(HttpServletResponse.SC_FORBIDDEN, ERR_NOT_CONTROLLER);
            return null;
        }

        String serverIdsParam = req.getParameter(PARAM_SERVER_IDS);
        if (StringUtils.isBlank(serverIdsParam)) {
            resp.sendError(HttpServletResponse.SC_BAD_REQUEST, "No serverids specified as a query parameter");
            return null;
        }

        Set<ServerId> selected = new HashSet<>();
        String[] items = serverIdsParam.split(",");
        for (String item : items) {
            if (StringUtils.isBlank(item)) {
                throw new InvalidParameterException("Invalid serverid: %s".formatted(item));
            }
            ServerId serverId = ServerId.fromString(item.trim());
            if (serverId == null) {
                throw new InvalidParameterException("Invalid serverid: %s".formatted(item));
            }
            selected.add(serverId);
        }

        return archServiceCall(selected);
    }

    /**
     * Builds one JSON object per server, keyed by descriptive name, with a result field from the
     * first check that fails: agent missing, server not Connected, UpgradeService unavailable, or
     * failure to read installation info. On success the agent's installation JSON is merged in,
     * and the result is "Success" only when an "arch" value other than "unknown" is present. A
     * failure while reading installation info is reported as a trial expiry when the agent's trial
     * has expired, otherwise as the exception's message.
     */
    private JsonObject archServiceCall(Set<ServerId> selectedServers) {
        GatewayContext context = EAMGatewayHook.getInstance().getContext();

        JsonObject ret = new JsonObject();
        for (ServerId server : selectedServers) {
            JsonObject values = new JsonObject();
            values.addProperty(PARAM_SERVER_ID, server.toEncodedString());

            ServerState state = context.getGatewayNetworkManager().getServerState(server);

            Agent theAgent = EAMGatewayHook.getInstance().getControllerHook().getAgentModel().getAgent(server,
                    false);
            if (theAgent == null) {
                values.addProperty(KEY_RESULT, ERR_AGENT_NOT_FOUND);
            } else {
                if (state != ServerState.Connected) {
                    values.addProperty(KEY_RESULT, ERR_NOT_CONNECTED);
                } else {
                    ServiceManager sm = context.getGatewayNetworkManager().getServiceManager();
                    ServiceState svcState = sm.checkServiceAvailability(server, UpgradeService.class);
                    if (svcState != ServiceState.Available) {
                        values.addProperty(KEY_RESULT, "UpgradeService not available");
                    } else {
                        try {
                            String jsonStr = sm.getService(server, UpgradeService.class).get().getInstallationInfo();
                            // A reply that is not a JSON object fails this cast. The
                            // ClassCastException is caught below and reported as an exception
                            // result for this server only.
                            JsonObject remoteValues = (JsonObject) JsonParser.parseString(jsonStr);
                            for (Map.Entry<String, JsonElement> entry : remoteValues.entrySet()) {
                                // Remote keys are copied over the local ones, so a remote
                                // "serverid" key would replace the encoded id added above.
                                values.add(entry.getKey(), entry.getValue());
                            }
                            // agents that don't report this attribute default to false
                            if (!values.has("supportsAlternateZipUrl")) {
                                values.addProperty("supportsAlternateZipUrl", false);
                            }

                            // A present but non-string "arch" value, such as JSON null, makes
                            // getAsString throw. That is reported through the catch block below.
                            if (values.has("arch") && !"unknown".equalsIgnoreCase(values.get("arch").getAsString())) {
                                values.addProperty(KEY_RESULT, "Success");
                            } else {
                                values.addProperty(KEY_RESULT, "Cannot determine system architecture");
                            }

                        } catch (Exception e) {
                            if (theAgent.agentTrialExpired()) {
                                values.addProperty(KEY_RESULT, "Trial period is expired on agent");
                            } else {
                                values.addProperty(KEY_RESULT, "Exception thrown: " + e.getMessage());
                            }
                        }
                    }
                }
            }
            ret.add(server.toDescriptiveString(), values);
        }
        return ret;
    }

    /**
     * Documented upgrade-info example with one successful agent carrying installed modules and one
     * agent that is not connected.
     */
    private JsonObject upgradeInfoExample() {

        JsonArray jsonArray = new JsonArray();
        JsonObject module = new JsonObject();
        module.addProperty("moduleDesc", "Provides alarm notifications via email.");
        module.addProperty("moduleVersion", "6.1.20");
        module.addProperty("moduleName", "Alarm Notification");
        module.addProperty(KEY_MODULEID, "com.garvozo.alarm-notification");
        module.addProperty("moduleVendorName", "");
        jsonArray.add(module);

        JsonObject agent1 = new JsonObject();
        agent1.addProperty(PARAM_SERVER_ID, "_0:0:agent");
        agent1.addProperty("platformVersion", "8.3.0");
        agent1.addProperty("redundantRole", "Independent");
        agent1.addProperty("arch", "Windows64");
        agent1.addProperty("supportsAlternateZipUrl", true);
        agent1.addProperty(KEY_RESULT, "Success");
        agent1.add("installedModules", jsonArray);

        JsonObject agent2 = new JsonObject();
        agent2.addProperty(PARAM_SERVER_ID, "_0:0:agent2");
        agent2.addProperty(KEY_RESULT, "Server not connected");

        JsonObject ret = new JsonObject();
        ret.add("agent", agent1);
        ret.add("agent2", agent2);

        return SchemaUtil.builder().example(ret).build();
    }

    /**
     * Copies an archived module into a fresh temp folder and checks it like an upload. filePath is
     * resolved inside the absolute archive folder with SecurePathUtils, and only its last path
     * element is used as the staged file name.
     */
    private @Nullable JsonObject storeModuleFileFromArchive(RequestContext req, HttpServletResponse resp)
            throws IOException {
        if (EAMGatewayHook.getInstance().getControllerHook() == null) {
            resp.sendError(HttpServletResponse.SC_FORBIDDEN, ERR_NOT_CONTROLLER);
            return null;
        }

        Map<String, String[]> paramMap = req.getRequest().getParameterMap();
        // Only the first value of a repeated parameter is used. A missing parameter becomes an
        // empty string and is answered with 400.
        String filePath = paramMap.get(KEY_FILEPATH) != null ? String.valueOf(paramMap.get(KEY_FILEPATH)[0]) : "";
        if (filePath.isEmpty()) {
            resp.sendError(HttpServletResponse.SC_BAD_REQUEST, ERR_MISSING_FILE);
            return null;
        }

        Path modulePath = SecurePathUtils.resolvePath(
                Archiver.getInstance().getArchivePath().toPath().toAbsolutePath(), filePath);
        // try-with-resources closes the archive stream after storeTempModule has copied it,
        // whether or not that succeeds.
        try (InputStream archivedModule = Archiver.getInstance().getModule(modulePath.toString())) {
            return storeTempModule(Path.of(filePath).getFileName().toString(), archivedModule, resp);
        }
    }

    /**
     * Stages an uploaded .modl from the raw request body. The filename parameter is required and
     * stripped of illegal characters before storeTempModule joins it to the temp folder.
     */
    private @Nullable JsonObject storeModuleFile(RequestContext req, HttpServletResponse resp) throws IOException {
        if (EAMGatewayHook.getInstance().getControllerHook() == null) { // controller function
            resp.sendError(HttpServletResponse.SC_FORBIDDEN, ERR_NOT_CONTROLLER);
            return null;
        }

        Map<String, String[]> paramMap = req.getRequest().getParameterMap();
        String fileName = paramMap.get(KEY_FILENAME) != null ? String.valueOf(paramMap.get(KEY_FILENAME)[0]) : "";
        if (fileName.isEmpty()) {
            resp.sendError(HttpServletResponse.SC_BAD_REQUEST, "Missing parameter: fileName");
            return null;
        }
        return storeTempModule(FileUtil.stripIllegalCharacters(fileName), req.getRequest().getInputStream(), resp);
    }

    /**
     * Saves the module in a new temp folder, reads its module.xml, and decides whether the user
     * must first accept its EULA or signing certificate. The EULA is needed when the module has a
     * license hash that no stored EamModuleEula matches by module id and CRC. The certificate is
     * needed only for new-style signatures whose thumbprint matches no stored
     * EamModuleCertificate. For each acceptance needed, the file is extracted into the temp folder
     * and its relative path returned. The returned modlFile, moduleEulaFile and moduleCertFile
     * paths are what the cert, EULA and delete endpoints take.
     */
    private JsonObject storeTempModule(
            String fileName,
            InputStream inputStream,
            HttpServletResponse resp) throws IOException {

        JsonObject ret = new JsonObject();
        File tempFolder = EAMHelper.newEAMTempFolder();

        // ensure fileName does not contain relative path elements
        Path relativePath = Path.of(tempFolder.getName(), fileName);
        File modlFile = SecurePathUtils.resolvePath(tempFolder.getParentFile().toPath().toAbsolutePath(),
                relativePath).toFile();
        // Assigned exactly once inside the try block. That keeps it effectively final for the
        // lambda below and definitely assigned for the JSON built after the block.
        ModuleInfo moduleInfo;

        try (FileOutputStream fileOutputStream = new FileOutputStream(modlFile)) {
            IOUtils.copy(inputStream, fileOutputStream);

            moduleInfo = ModuleUtil.readModuleInfo(modlFile);
            // A module without a readable module.xml gets 400. Null is returned, so no JSON is
            // rendered.
            if (moduleInfo == null) {
                resp.sendError(HttpServletResponse.SC_BAD_REQUEST, "module.xml missing or unreadable");
                return null;
            }

            // Check if EULA is accepted
            Long licenseHash = ModuleUtil.readModuleLicenseHash(modlFile, moduleInfo);

            boolean licenseMatch;
            // A null license hash means no license to accept, so the EULA is treated as accepted.
            if (licenseHash != null) {
                // Check if the user has already accepted the EULA by checking all the EamModuleEula
                // hashes in the controller resources
                NamedResourceHandler<EamModuleEula> handler =
                        EAMGatewayHook.getInstance().getControllerHook().getModuleEulaHandler();
                List<DecodedResource<EamModuleEula>> resources = handler.getResources();
                // Both the module id and the CRC must match. Accepting a EULA for one module does
                // not cover another module with the same license text.
                licenseMatch = resources.stream().anyMatch(
                        resource -> resource.config().getModuleId().equals(moduleInfo.getId())
                                && resource.config().getCrc() == licenseHash.longValue());
            } else {
                licenseMatch = true;
            }

            ret.addProperty(KEY_NEEDS_EULA, !licenseMatch);
            if (!licenseMatch) {
                // Write out the license file so that it can be shown for acceptance
                File tempEula = new File(tempFolder, "license.html");
                try (FileOutputStream fos = new FileOutputStream(tempEula)) {
                    GatewayUtils.unzipFile(modlFile, fos, moduleInfo.getLicenseFile());
                    ret.addProperty("moduleEulaFile", Path.of(tempFolder.getName(), tempEula.getName()).toString());
                }
            }

            // Determine which signature files the module contains
            boolean oldStyleSignature;
            boolean sigPropsExists;
            boolean p7bExists;
            // The zip is opened in its own try block so it is closed before the license or
            // certificate entries are extracted again by file.
            try (ZipFile moduleZip = new ZipFile(modlFile)) {
                oldStyleSignature = GatewayUtils.zipEntryExists(moduleZip, "module-signatures");
                sigPropsExists = GatewayUtils.zipEntryExists(moduleZip, "signatures.properties");
                p7bExists = GatewayUtils.zipEntryExists(moduleZip, "certificates.p7b");
            }
            // New-style signing requires both entries. For example, signatures.properties without
            // certificates.p7b is neither style and falls to the "no signature" branch, which
            // needs no acceptance.
            boolean newStyleSignature = sigPropsExists && p7bExists;

            boolean certMatch;
            if (oldStyleSignature) {
                // Old-style signature
                certMatch = true;
            } else if (newStyleSignature) {
                // New-style signature
                // Get the certificate thumbprint to see if it has already been accepted
                byte[] providedThumbprint = ModuleUtil.getCertFingerprint(modlFile);
                // An empty thumbprint means it could not be read. The module is then treated as
                // already accepted rather than asking for a certificate that cannot be matched.
                if (providedThumbprint.length > 0) {
                    NamedResourceHandler<EamModuleCertificate> handler =
                            EAMGatewayHook.getInstance().getControllerHook().getModuleCertHandler();
                    List<DecodedResource<EamModuleCertificate>> resources = handler.getResources();
                    // Arrays.equals compares thumbprints by content, byte for byte, not by array
                    // identity.
                    certMatch = resources.stream().anyMatch(resource ->
                            Arrays.equals(providedThumbprint, resource.config().getThumbprint()));
                } else {
                    // The new style signature is present, but could not read thumbprint!
                    certMatch = true;
                }
            } else {
                // No signature files present
                certMatch = true;
            }

            ret.addProperty(KEY_NEEDS_CERT, !certMatch);
            if (!certMatch) {
                // Write out the certificates so that they can be shown for acceptance
                File moduleCert = new File(tempFolder, "certificates.p7b");
                try (FileOutputStream fos = new FileOutputStream(moduleCert)) {
                    GatewayUtils.unzipFile(modlFile, fos, "certificates.p7b");
                    ret.addProperty("moduleCertFile", Path.of(tempFolder.getName(), "certificates.p7b").toString());
                }
            }
        }

        // Built after the output stream is closed, from the ModuleInfo read above. version and
        // requiredIgnitionVersion are rendered with toString.
        JsonObject moduleInfoJson = new JsonObject();
        moduleInfoJson.addProperty("id", moduleInfo.getId());
        moduleInfoJson.addProperty("name", moduleInfo.getName());
        moduleInfoJson.addProperty(KEY_DESCRIPTION, moduleInfo.getDescription());
        moduleInfoJson.addProperty(KEY_VERSION, moduleInfo.getVersion().toString());
        moduleInfoJson.addProperty("requiredIgnitionVersion", moduleInfo.getRequiredIgnitionVersion().toString());
        moduleInfoJson.addProperty("isFree", moduleInfo.isFree());
        moduleInfoJson.addProperty("isSelfSigned", moduleInfo.isSelfSigned());
        ret.add("moduleInfo", moduleInfoJson);

        // Return the relative file path so it can be used by other endpoints
        ret.addProperty("modlFile", relativePath.toString());
        return ret;
    }

    /**
     * Documented example of a staged upload that needs both EULA and certificate acceptance,
     * showing the relative paths returned.
     */
    private JsonObject storeModuleFileExample() {
        JsonObject ret = new JsonObject();
        ret.addProperty("modlFile", "e5335833-2e9e-4bb5-b6d4-d446e3cf4cf6/Perspective-signed.modl");
        ret.addProperty(KEY_NEEDS_EULA, true);
        ret.addProperty("moduleEulaFile", "e5335833-2e9e-4bb5-b6d4-d446e3cf4cf6/license.html");
        ret.addProperty(KEY_NEEDS_CERT, true);
        ret.addProperty("moduleCertFile", "e5335833-2e9e-4bb5-b6d4-d446e3cf4cf6/certificates.p7b");

        JsonObject moduleInfo = new JsonObject();
        moduleInfo.addProperty("id", "com.garvozo.perspective");
        moduleInfo.addProperty("name", "Perspective");
        moduleInfo.addProperty(KEY_DESCRIPTION, "A module that provides modern, responsive html based graphical " +
                "interfaces for Ignition projects.");
        moduleInfo.addProperty(KEY_VERSION, "2.3.0.2024121110");
        moduleInfo.addProperty("requiredIgnitionVersion", "8.3.0");
        moduleInfo.addProperty("isFree", false);
        moduleInfo.addProperty("isSelfSigned", false);
        ret.add("moduleInfo", moduleInfo);

        return SchemaUtil.builder().example(ret).build();
    }

    /**
     * Reads the staged certificate file named by filePath, resolved inside the task temp folder,
     * and returns details of the first X.509 certificate. Any failure, including a missing file, a
     * parse error or an empty chain, is rethrown as NotAvailableException with the cause attached,
     * so the route framework, not this method, decides the response.
     */
    private ModuleCertificate getModuleCert(RequestContext req, HttpServletResponse resp) throws IOException {
        if (EAMGatewayHook.getInstance().getControllerHook() == null) { // controller function
            resp.sendError(HttpServletResponse.SC_FORBIDDEN, ERR_NOT_CONTROLLER);
            return null;
        }

        Map<String, String[]> paramMap = req.getRequest().getParameterMap();
        String certFilePath = paramMap.get(KEY_FILEPATH) != null ? String.valueOf(paramMap.get(KEY_FILEPATH)[0]) : "";
        if (certFilePath.isEmpty()) {
            resp.sendError(HttpServletResponse.SC_BAD_REQUEST, ERR_MISSING_FILE);
            return null;
        }
        File tempFolder = EAMHelper.getEAMTaskTempFolder();

        File certFile = SecurePathUtils.resolvePath(tempFolder.toPath().toAbsolutePath(), certFilePath).toFile();

        try (FileInputStream fis = new FileInputStream(certFile)) {
            List<X509Certificate> certificates = SecurityUtils.parseX509Certificates(fis);
            if (certificates.isEmpty()) {
                throw new NotAvailableException("Module certificate not found");
            }
            return ModuleCertificate.from(certificates.get(0));
        } catch (Exception e) {
            throw new NotAvailableException("Error reading module certificate", e);
        }
    }

    /**
     * Documented example of the certificate details returned by getModuleCert.
     */
    private JsonObject getModuleCertExample() {
        JsonObject ret = new JsonObject();
        ret.addProperty("thumbprint", "1ac6a3849fb9aa609a319b79e4fa977e0388b8ce");
        ret.addProperty("notValidBefore", "Dec 13, 2024, 4:12:53 PM");
        ret.addProperty("notValidAfter", "Dec 13, 2029, 4:12:53 PM");
        ret.addProperty("subjectName", "MyCertificate");
        ret.addProperty("issuerName", "MyRootCA");
        return SchemaUtil.builder().example(ret).build();
    }

    /**
     * Records acceptance of a staged certificate. The file is parsed as an X.509 chain and only
     * the first certificate is used for the thumbprint and common name. An empty chain answers
     * 400. Parse, encoding and save failures become IOExceptions. The stored thumbprint is what
     * storeTempModule compares against for later uploads.
     */
    private @Nullable Object acceptModuleCert(RequestContext req, HttpServletResponse resp) throws IOException {
        if (EAMGatewayHook.getInstance().getControllerHook() == null) { // controller function
            resp.sendError(HttpServletResponse.SC_FORBIDDEN, ERR_NOT_CONTROLLER);
            return null;
        }

        Map<String, String[]> paramMap = req.getRequest().getParameterMap();
        String filePath = paramMap.get(KEY_FILEPATH) != null ? String.valueOf(paramMap.get(KEY_FILEPATH)[0]) : "";
        if (filePath.isEmpty()) {
            resp.sendError(HttpServletResponse.SC_BAD_REQUEST, ERR_MISSING_FILE);
            return null;
        }

        File tempFolder = EAMHelper.getEAMTaskTempFolder();
        File certFile = SecurePathUtils.resolvePath(tempFolder.toPath().toAbsolutePath(), filePath).toFile();
        byte[] certBytes = FileUtils.readFileToByteArray(certFile);

        List<X509Certificate> certChain;
        try {
            certChain = SecurityUtils.parseX509Certificates(certBytes);
        } catch (CertificateException e) {
            throw new IOException("CertificateException thrown when parsing module certificate file", e);
        }

        if (certChain.isEmpty()) {
            resp.sendError(HttpServletResponse.SC_BAD_REQUEST, "Certificate chain is empty");
            return null;
        }

        byte[] thumbprint;
        try {
            thumbprint = SecurityUtils.getCertificateThumbprintBytes(certChain.get(0));
        } catch (CertificateEncodingException e) {
            throw new IOException("Exception thrown while extracting certificate thumbprint", e);
        }
        String subjectName = GatewayUtils.getCertCommonName(certChain.get(0), false);

        NamedResourceHandler<EamModuleCertificate> handler =
                EAMGatewayHook.getInstance().getControllerHook().getModuleCertHandler();
        EamModuleCertificate newResource = new EamModuleCertificate(thumbprint, subjectName);
        // The resource name is the subject name, an underscore, then HexUtils.convert of the
        // thumbprint. This ties the name to the certificate, so accepting the same certificate
        // again produces the same name.
        String newName = String.format("%s_%s", subjectName, HexUtils.convert(thumbprint));

        try {
            handler.create(newName, newResource);
        } catch (PushException e) {
            throw new IOException("Could not save new ModuleCertificate resource", e);
        }

        resp.setStatus(HttpServletResponse.SC_NO_CONTENT);
        return null;
    }

    /**
     * Streams the staged license file straight into the response body and returns null, so the
     * framework has nothing to render afterwards. filePath is resolved inside the task temp
     * folder, and a missing file raises the IOException from FileInputStream.
     */
    private Object getModuleEula(
            RequestContext req,
            HttpServletResponse resp
    ) throws IOException {
        if (EAMGatewayHook.getInstance().getControllerHook() == null) { // controller function
            resp.sendError(HttpServletResponse.SC_FORBIDDEN, ERR_NOT_CONTROLLER);
            return null;
        }

        Map<String, String[]> paramMap = req.getRequest().getParameterMap();
        String licenseFilePath = paramMap.get(KEY_FILEPATH) != null ? String.valueOf(paramMap.get(KEY_FILEPATH)[0]) : "";
        if (licenseFilePath.isEmpty()) {
            resp.sendError(HttpServletResponse.SC_BAD_REQUEST, ERR_MISSING_FILE);
            return null;
        }

        File tempFolder = EAMHelper.getEAMTaskTempFolder();
        File licenseFile = SecurePathUtils.resolvePath(tempFolder.toPath().toAbsolutePath(), licenseFilePath)
                .toFile();
        try (FileInputStream fis = new FileInputStream(licenseFile)) {
            fis.transferTo(resp.getOutputStream()); // directly return the file to the client
        }
        return null;
    }

    /**
     * Stores a EamModuleEula resource holding the module id and the CRC of the staged license
     * bytes. The CRC must come from calculateLicenseCrc for storeTempModule's comparison with
     * readModuleLicenseHash to find it. Both moduleId and filePath are required, and a missing one
     * answers 400.
     */
    private @Nullable Object acceptModuleEula(RequestContext req, HttpServletResponse resp) throws IOException {
        if (EAMGatewayHook.getInstance().getControllerHook() == null) { // controller function
            resp.sendError(HttpServletResponse.SC_FORBIDDEN, ERR_NOT_CONTROLLER);
            return null;
        }

        Map<String, String[]> paramMap = req.getRequest().getParameterMap();
        String moduleId = paramMap.get(KEY_MODULEID) != null ? String.valueOf(paramMap.get(KEY_MODULEID)[0]) : "";
        if (moduleId.isEmpty()) {
            resp.sendError(HttpServletResponse.SC_BAD_REQUEST, "Missing parameter: " + KEY_MODULEID);
            return null;
        }
        String licenseFilePath = paramMap.get(KEY_FILEPATH) != null ? String.valueOf(paramMap.get(KEY_FILEPATH)[0]) : "";
        if (licenseFilePath.isEmpty()) {
            resp.sendError(HttpServletResponse.SC_BAD_REQUEST, ERR_MISSING_FILE);
            return null;
        }

        File tempFolder = EAMHelper.getEAMTaskTempFolder();
        File licenseFile = SecurePathUtils.resolvePath(tempFolder.toPath().toAbsolutePath(), licenseFilePath)
                .toFile();

        byte[] fileBytes = FileUtils.readFileToByteArray(licenseFile);
        CRC32 crc = ModuleUtil.calculateLicenseCrc(fileBytes);

        EamModuleEula resource = new EamModuleEula(moduleId, crc.getValue());

        NamedResourceHandler<EamModuleEula> handler =
                EAMGatewayHook.getInstance().getControllerHook().getModuleEulaHandler();
        String newName = moduleId;
        List<String> names = handler.getResources().stream().map(DecodedResource::name).toList();
        // Produces a unique resource name by appending a counter. With existing names "m" and "m
        // 1", the loop tries "m", then "m 1", then settles on "m 2". Names are matched exactly.
        int acc = 1;
        // Get an unused name for the resource
        while (names.contains(newName)) {
            newName = String.format("%s %s", moduleId, acc++);
        }

        try {
            handler.create(newName, resource);
        } catch (PushException e) {
            throw new IOException("Could not save new ModuleEula resource", e);
        }

        resp.setStatus(HttpServletResponse.SC_NO_CONTENT);
        return null;
    }

    /**
     * Removes a staged folder resolved inside the task temp folder. FileUtils.deleteQuietly
     * ignores a missing folder and failed deletes, so the 204 does not confirm that anything was
     * removed.
     */
    private @Nullable Object deleteTempFolder(RequestContext req, HttpServletResponse resp) throws IOException {
        if (EAMGatewayHook.getInstance().getControllerHook() == null) { // controller function
            resp.sendError(HttpServletResponse.SC_FORBIDDEN, ERR_NOT_CONTROLLER);
            return null;
        }

        Map<String, String[]> paramMap = req.getRequest().getParameterMap();
        String folderPath = paramMap.get(KEY_FOLDERPATH) != null ?
                String.valueOf(paramMap.get(KEY_FOLDERPATH)[0]) : "";
        if (folderPath.isEmpty()) {
            resp.sendError(HttpServletResponse.SC_BAD_REQUEST, "Missing parameter: " + KEY_FOLDERPATH);
            return null;
        }
        File eamTempFolder = EAMHelper.getEAMTaskTempFolder();
        File theFolder = SecurePathUtils.resolvePath(eamTempFolder.toPath().toAbsolutePath(), folderPath).toFile();
        FileUtils.deleteQuietly(theFolder);

        resp.setStatus(HttpServletResponse.SC_NO_CONTENT);
        return null;
    }

    /**
     * Saves the request body as restore.gwbk in a new temp folder and returns
     * "<folder>/restore.gwbk". The name is fixed, so each upload needs its own folder. Paths.get
     * joins with the platform separator.
     */
    private @Nullable JsonObject storeGwbkFile(RequestContext req, HttpServletResponse resp) throws IOException {
        if (EAMGatewayHook.getInstance().getControllerHook() == null) { // controller function
            resp.sendError(HttpServletResponse.SC_FORBIDDEN, ERR_NOT_CONTROLLER);
            return null;
        }

        InputStream inputStream = req.getRequest().getInputStream();
        File tempFolder = EAMHelper.newEAMTempFolder(); // create a new temp folder for the .gwbk
        File restoreFile = new File(tempFolder, "restore.gwbk"); // force the filename to restore.gwbk

        try (FileOutputStream fileOutputStream = new FileOutputStream(restoreFile)) {
            IOUtils.copy(inputStream, fileOutputStream);
        }
        JsonObject ret = new JsonObject();
        ret.addProperty("gwbkFile", Paths.get(tempFolder.getName(), restoreFile.getName()).toString());
        return ret;
    }

    /**
     * Documented example of the staged backup path.
     */
    private JsonObject storeGwbkFileExample() {
        JsonObject ret = new JsonObject();
        ret.addProperty("gwbkFile", "e5335833-2e9e-4bb5-b6d4-d446e3cf4cf6/restore.gwbk");
        return SchemaUtil.builder().example(ret).build();
    }

    /**
     * Saves the body as upgrade.zip in a new temp folder and then reports the zip's architecture
     * and platform version. Both are read from the saved file, so the copy must finish first. A
     * zip whose version cannot be read makes getZipVersion throw, and no JSON is returned.
     */
    private Object storeUpgradeZip(RequestContext req, HttpServletResponse resp) throws IOException {
        if (EAMGatewayHook.getInstance().getControllerHook() == null) { // controller function
            resp.sendError(HttpServletResponse.SC_FORBIDDEN, ERR_NOT_CONTROLLER);
            return null;
        }

        InputStream inputStream = req.getRequest().getInputStream();
        File tempFolder = EAMHelper.newEAMTempFolder(); // create a new temp folder for the upgrade.zip
        File upgradeZip = new File(tempFolder, "upgrade.zip"); // force the filename to upgrade.zip

        try (FileOutputStream fileOutputStream = new FileOutputStream(upgradeZip)) {
            IOUtils.copy(inputStream, fileOutputStream);
        }
        ArchType archType = ArchitectureGroup.getZipArchitecture(upgradeZip);
        String version = getZipVersion(upgradeZip);

        JsonObject ret = new JsonObject();
        // Generate relative path to return to the client
        ret.addProperty("filePath", Paths.get(tempFolder.getName(), upgradeZip.getName()).toString());
        ret.addProperty("arch", archType.name());
        ret.addProperty("version", version);

        return ret;
    }

    /**
     * Reads lib/install-info.txt from the zip and returns the value of the first line beginning
     * with "gateway.version". For the line "gateway.version=8.3.0" the result is "8.3.0".
     * split("=")[1] keeps only the text between the first and second "=". A missing file, a
     * missing line or a line without "=" all end in the IOException below.
     */
    public static String getZipVersion(File zipFile) throws IOException {

        try {
            byte[] installInfo = GatewayUtils.unzipFile(zipFile, "lib/install-info.txt");

            List<String> lines = org.apache.commons.io.IOUtils.readLines(
                    new ByteArrayInputStream(installInfo), StandardCharsets.UTF_8);

            // Find the line containing the string "gateway.version"
            Optional<String> versionLine = lines.stream()
                    .filter(theLine -> theLine.startsWith("gateway.version"))
                    .findFirst()
                    .map(theLine -> theLine.split("=")[1]);
            String platformVersion = versionLine.orElseThrow();

            return platformVersion;
        } catch (Exception e) {
            throw new IOException("Could not determine platform version of provided upgrade zip", e);
        }
    }

    /**
     * Documented example of the upgrade zip response.
     */
    private JsonObject storeUpgradeZipExample() {
        JsonObject ret = new JsonObject();
        ret.addProperty("filePath", "e5335833-2e9e-4bb5-b6d4-d446e3cf4cf6/upgrade.zip");
        ret.addProperty("arch", "Linux64");
        ret.addProperty("version", "8.3.0");
        return SchemaUtil.builder().example(ret).build();
    }

    /**
     * Lists modules from the agent's backup manifest, fetched as XML through its BackupService. A
     * blank serverid answers 400 and unparsable XML answers 400. A server that is not connected
     * returns an empty list with no error, so an empty result may mean "offline" rather than "no
     * modules".
     */
    private List<ModuleRecord> getModules(RequestContext req, HttpServletResponse resp) throws IOException {
        if (EAMGatewayHook.getInstance().getControllerHook() == null) { // controller functions
            resp.sendError(HttpServletResponse.SC_FORBIDDEN, ERR_NOT_CONTROLLER);
            return null;
        }
        String serverIdStr = req.getParameter(PARAM_SERVER_ID);
        if (StringUtils.isBlank(serverIdStr)) {
            resp.sendError(HttpServletResponse.SC_BAD_REQUEST, ERR_MISSING_SERVERID);
            return null;
        }
        ServerId serverId = ServerId.fromString(serverIdStr);
        GatewayNetworkManager mgr = EAMGatewayHook.getInstance().getContext().getGatewayNetworkManager();
        ServerState serverState = mgr.getServerState(serverId);
        if (serverState.connected()) {
            String manifestXml = mgr.getServiceManager().getService(serverId, BackupService.class)
                    .get().getManifest();
            try {
                return Manifest.parseXmlString(manifestXml)
                        .getModules()
                        .stream()
                        .map(m -> new ModuleRecord(
                                m.getName(),
                                m.getModuleVersion().toString(),
                                m.getDescription(),
                                m.getLicense(),
                                m.getState()))
                        .toList();
            } catch (Exception e) {
                resp.sendError(HttpServletResponse.SC_BAD_REQUEST,
                        "Could not parse module manifest XML: %s".formatted(e.getMessage()));
                return null;
            }
        } else {
            return Collections.emptyList();
        }
    }

    /**
     * Returns {"projects": [...]} from either the local gateway or one agent. localsystem equal to
     * "true" in any case selects local projects and ignores serverid. Otherwise serverid is
     * required. A NotAvailableException from the remote lookup becomes 404, while an IOException
     * from the remote call propagates.
     */
    private JsonObject getProjects(RequestContext req, HttpServletResponse resp) throws IOException {
        if (EAMGatewayHook.getInstance().getControllerHook() == null) { // controller functions
            resp.sendError(HttpServletResponse.SC_FORBIDDEN, ERR_NOT_CONTROLLER);
            return null;
        }
        String serverIdStr = req.getParameter(PARAM_SERVER_ID);
        String localStr = req.getParameter(PARAM_LOCAL_SYSTEM);

        JsonArray jsonArray;
        if ("true".equalsIgnoreCase(localStr)) {
            jsonArray = getLocalProjects();
        } else {
            if (StringUtils.isBlank(serverIdStr)) {
                resp.sendError(HttpServletResponse.SC_BAD_REQUEST, ERR_MISSING_SERVERID);
                return null;
            }
            ServerId serverId = ServerId.fromString(serverIdStr);

            try {
                jsonArray = getRemoteProjects(serverId);
            } catch (NotAvailableException e) {
                resp.sendError(HttpServletResponse.SC_NOT_FOUND, e.getMessage());
                return null;
            }
        }
        JsonObject ret = new JsonObject();
        ret.add("projects", jsonArray);
        return ret;
    }

    /**
     * Converts each local project manifest with projectToJson, in the order the project manager's
     * map iterates.
     */
    private JsonArray getLocalProjects() {
        GatewayContext context = EAMGatewayHook.getInstance().getContext();
        JsonArray ret = new JsonArray();

        context.getProjectManager().getManifests().forEach((name, manifest) -> {
            ret.add(projectToJson(name, manifest));
        });
        return ret;
    }

    /**
     * Takes Object because remote manifests arrive as values of Map<String, ?>. Only
     * ProjectManifest and ResourceCollectionManifest add description and parent. Any other type
     * yields an object with the name alone.
     */
    static JsonObject projectToJson(String name, Object manifest) {
        JsonObject project = new JsonObject();
        project.addProperty(KEY_NAME, name);

        if (manifest instanceof ProjectManifest pm) {
            project.addProperty(KEY_DESCRIPTION, pm.getDescription());
            project.addProperty(KEY_PARENT, pm.getParent());
        } else if (manifest instanceof ResourceCollectionManifest rcm) {
            project.addProperty(KEY_DESCRIPTION, rcm.description());
            project.addProperty(KEY_PARENT, rcm.parent());
        }
        return project;
    }

    /**
     * Checks in order that the agent exists, is running and offers BackupService, and throws
     * NotAvailableException for the first check that fails, which the caller turns into 404.
     * Failures while fetching manifests are rethrown as IOException. The message names the agent
     * and uses the cause's message when there is one, since the outer exception may only wrap it.
     */
    private JsonArray getRemoteProjects(ServerId serverId) throws NotAvailableException, IOException {
        JsonArray ret = new JsonArray();

        GatewayNetworkManager gm = EAMGatewayHook.getInstance().getContext().getGatewayNetworkManager();
        ServiceManager sm = gm.getServiceManager();
        AgentModel agentModel = EAMGatewayHook.getInstance().getControllerHook().getAgentModel();

        Agent agent = agentModel.getAgent(serverId, false);
        if (agent == null) {
            throw new NotAvailableException(ERR_AGENT_NOT_FOUND);
        }
        if (!agent.isRunning()) {
            throw new NotAvailableException("Agent is not running");
        }
        if (ServiceState.Available != sm.checkServiceAvailability(serverId, BackupService.class)) {
            throw new NotAvailableException("Agent cannot be reached over gateway network");
        }

        try {
            BackupService service =
                    sm.<BackupService>getService(serverId, BackupService.class).get();
            Map<String, ?> projects = service.getProjectManifests();

            projects.forEach((name, manifest) -> {
                ret.add(projectToJson(name, manifest));
            });
        } catch (Exception e) {
            String exMsg;
            if (e.getCause() != null) {
                Throwable innerEx = e.getCause();
                exMsg = innerEx.getMessage();
            } else {
                exMsg = e.getMessage();
            }
            throw new IOException(String.format("Error returned from %s: %s", serverId.toDescriptiveString(),
                    exMsg));
        }
        return ret;
    }

    /**
     * Documented example with a child project and its parent; the parent's empty parent value
     * marks it as top-level.
     */
    private JsonObject getProjectsExample() {
        JsonArray jsonArray = new JsonArray();
        JsonObject project1 = new JsonObject();
        project1.addProperty(KEY_NAME, "ChildProject");
        project1.addProperty(KEY_DESCRIPTION, "My first child project");
        project1.addProperty(KEY_PARENT, "ParentProject");
        jsonArray.add(project1);
        JsonObject project2 = new JsonObject();
        project2.addProperty(KEY_NAME, "ParentProject");
        project2.addProperty(KEY_DESCRIPTION, "My first inheritable (parent) project");
        project2.addProperty(KEY_PARENT, "");
        jsonArray.add(project2);
        JsonObject ret = new JsonObject();
        ret.add("projects", jsonArray);
        return SchemaUtil.builder().example(ret).build();
    }

    /**
     * Returns {"resources": [...]} for one project from the local gateway or an agent, sorted by
     * type and then path, both compared without regard to case. Elements that are not objects, or
     * that lack a key, sort as an empty string and so come first. For example, {type:"views"}
     * sorts after {type:"Global-props"} because "g" comes before "v". List.sort is stable, so ties
     * keep their original order.
     */
    private JsonObject getProjectResources(RequestContext req, HttpServletResponse resp) throws IOException {
        if (EAMGatewayHook.getInstance().getControllerHook() == null) { // controller functions
            resp.sendError(HttpServletResponse.SC_FORBIDDEN, ERR_NOT_CONTROLLER);
            return null;
        }
        String serverIdStr = req.getParameter(PARAM_SERVER_ID);
        String localStr = req.getParameter(PARAM_LOCAL_SYSTEM);
        String project = req.getParameter(PARAM_PROJECT);

        if (StringUtils.isBlank(project)) {
            resp.sendError(HttpServletResponse.SC_BAD_REQUEST, "Missing required parameter: " + PARAM_PROJECT);
            return null;
        }

        JsonArray jsonArray;
        if ("true".equalsIgnoreCase(localStr)) {
            try {
                // A local project that does not exist answers 404 with the collection exception's
                // message.
                jsonArray = EAMHelper.getLocalProjectResources(EAMGatewayHook.getInstance().getContext(),
                        project);
            } catch (ResourceCollectionNotFoundException e) {
                resp.sendError(HttpServletResponse.SC_NOT_FOUND, "Project not found. %s".formatted(e.getMessage()));
                return null;
            }
        } else {
            if (StringUtils.isBlank(serverIdStr)) {
                resp.sendError(HttpServletResponse.SC_BAD_REQUEST, ERR_MISSING_SERVERID);
                return null;
            }
            ServerId serverId = ServerId.fromString(serverIdStr);

            try {
                jsonArray = getRemoteProjectResources(serverId, project);
            } catch (NotAvailableException e) {
                resp.sendError(HttpServletResponse.SC_NOT_FOUND, e.getMessage());
                return null;
            }
        }
        // Sort the array server side, so that the client gets them in the expected order
        JsonArray sortedJsonArray = new JsonArray();
        // A null array from a lookup still produces an empty resources list rather than a missing
        // key.
        if (jsonArray != null) {
            List<JsonElement> list = new ArrayList<>(jsonArray.asList());
            list.sort((a, b) -> {
                String typeA =
                        a.isJsonObject() ? Optional.ofNullable(a.getAsJsonObject().get("type"))
                                .map(JsonElement::getAsString).orElse("") :
                                "";
                String typeB =
                        b.isJsonObject() ? Optional.ofNullable(b.getAsJsonObject().get("type"))
                                .map(JsonElement::getAsString).orElse("") :
                                "";
                int typeComparison = typeA.compareToIgnoreCase(typeB);
                if (typeComparison != 0) {
                    return typeComparison;
                }

                String pathA = a.isJsonObject() ? Optional.ofNullable(a.getAsJsonObject().get("path"))
                        .map(JsonElement::getAsString).orElse("") :
                        "";
                String pathB = b.isJsonObject() ? Optional.ofNullable(b.getAsJsonObject().get("path"))
                        .map(JsonElement::getAsString).orElse("") :
                        "";
                return pathA.compareToIgnoreCase(pathB);
            });
            list.forEach(sortedJsonArray::add);
        }

        JsonObject ret = new JsonObject();
        ret.add("resources", sortedJsonArray);
        return ret;
    }

    /**
     * Returns resource metadata for one project on an agent after the same agent, running and
     * service checks as getRemoteProjects. When EAMHelper.isMinPlatformVersion(agent, 8, 3) holds,
     * the agent's getProjectResourcesMeta is used directly. Otherwise the project is fetched as
     * JSON and converted locally with EAMHelper.projectToJson. An unknown project gives
     * NotAvailableException in the first branch and an empty array in the second.
     */
    private JsonArray getRemoteProjectResources(ServerId serverId, String projectName) throws NotAvailableException {
        JsonArray ret = new JsonArray();

        GatewayNetworkManager gm = EAMGatewayHook.getInstance().getContext().getGatewayNetworkManager();
        ServiceManager sm = gm.getServiceManager();
        AgentModel agentModel = EAMGatewayHook.getInstance().getControllerHook().getAgentModel();

        Agent agent = agentModel.getAgent(serverId, false);
        if (agent == null) {
            throw new NotAvailableException(ERR_AGENT_NOT_FOUND);
        }
        if (!agent.isRunning()) {
            throw new NotAvailableException("Agent is not running");
        }
        if (ServiceState.Available != sm.checkServiceAvailability(serverId, BackupService.class)) {
            throw new NotAvailableException("Agent cannot be reached over gateway network");
        }

        if (EAMHelper.isMinPlatformVersion(agent, 8, 3)) {
            try {
                BackupService service =
                        sm.<BackupService>getService(serverId, BackupService.class).get();
                ret = service.getProjectResourcesMeta(projectName);
            } catch (ResourceCollectionNotFoundException e) {
                throw new NotAvailableException("Project not found. %s".formatted(e.getCollectionName()));
            }
        } else {
            List<String> projects = sm.<BackupService>getService(serverId,
                    BackupService.class).get().getProjects(Collections.singletonList(projectName));
            if (!projects.isEmpty()) {
                // Only the first returned project is decoded, since exactly one name was
                // requested.
                RuntimeResourceCollection collection = ProjectEncoder.get().resourceCollectionFromJson(projects.get(0));
                ret = EAMHelper.projectToJson(collection);
            }
        }
        return ret;
    }

    /**
     * Documented example of the sorted resource list, with one entry each of type global-props,
     * views and windows.
     */
    private JsonObject getResourcesExample() {
        JsonArray jsonArray = new JsonArray();
        JsonObject globalProps = new JsonObject();
        globalProps.addProperty("path", "ignition/global-props");
        globalProps.addProperty("type", "global-props");
        jsonArray.add(globalProps);
        JsonObject perspectiveView = new JsonObject();
        perspectiveView.addProperty("path", "com.garvozo.perspective/views/SharedView");
        perspectiveView.addProperty("type", "views");
        jsonArray.add(perspectiveView);
        JsonObject visionWindow = new JsonObject();
        visionWindow.addProperty("path", "com.garvozo.vision/windows/SharedWindow");
        visionWindow.addProperty("type", "windows");
        jsonArray.add(visionWindow);

        JsonObject ret = new JsonObject();
        ret.add("resources", jsonArray);
        return SchemaUtil.builder().example(ret).build();
    }

    /**
     * Unchecked exception for an agent, service or staged file that cannot be reached. getProjects
     * and getProjectResources catch it and answer 404, while getModuleCert lets it propagate.
     */
    public static class NotAvailableException extends RuntimeException {
        public NotAvailableException(String message) {
            super(message);
        }

        public NotAvailableException(String message, Throwable cause) {
            super(message, cause);
        }
    }
}
