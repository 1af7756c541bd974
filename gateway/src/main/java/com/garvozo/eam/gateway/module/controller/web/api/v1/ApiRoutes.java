/*
 * Serves the EAM controller's REST API under /api/v1. mount() declares every route with its path,
 * HTTP method, permission, content type and OpenAPI text, and binds it to one of the handler
 * methods below. Handlers take shared state from the EAMGatewayHook singleton (controller hook,
 * agent model, task manager, gateway context) and from the Archiver singleton. They reach agents
 * through the gateway network's ServiceManager, checking a remote UpgradeService or BackupService
 * before calling it. Upload handlers copy files into fresh EAM temp folders and reply with paths
 * relative to the temp root. The module-cert, module-eula and delete-temp-folder routes take those
 * paths back and resolve them with SecurePathUtils, so a client uploads first, then reads or
 * accepts, then deletes.
 */
package com.garvozo.eam.gateway.module.controller.web.api.v1;

import com.garvozo.catapult.util.FileUtil;
import com.garvozo.eam.gateway.EAMHelper;
import com.garvozo.eam.gateway.module.EAMGatewayHook;
import com.garvozo.eam.gateway.module.controller.AgentManagement;
import com.garvozo.eam.gateway.module.controller.EamModuleCertificate;
import com.garvozo.eam.gateway.module.controller.EamModuleEula;
import com.garvozo.eam.gateway.module.controller.agentstatus.Agent;
import com.garvozo.eam.gateway.module.controller.agentstatus.AgentFilter;
import com.garvozo.eam.gateway.module.controller.agentstatus.AgentImpl;
import com.garvozo.eam.gateway.module.controller.agentstatus.AgentModel;
import com.garvozo.eam.gateway.module.controller.agentstatus.AgentProperty;
import com.garvozo.eam.gateway.module.controller.util.ArchivedFile;
import com.garvozo.eam.gateway.module.controller.util.Archiver;
import com.garvozo.eam.gateway.services.BackupService;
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
import com.garvozo.ignition.common.gson.JsonObject;
import com.garvozo.ignition.common.gson.JsonParser;
import com.garvozo.ignition.common.gson.JsonPrimitive;
import com.garvozo.ignition.common.jsonschema.JsonType;
import com.garvozo.ignition.common.model.Version;
import com.garvozo.ignition.common.modules.ModuleInfo;
import com.garvozo.ignition.common.resourcecollection.PushException;
import com.garvozo.ignition.common.resourcecollection.ResourceCollectionNotFoundException;
import com.garvozo.ignition.common.resourcecollection.RuntimeResourceCollection;
import com.garvozo.ignition.common.resourcecollection.json.ProjectEncoder;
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
import java.util.zip.ZipFile;

import org.apache.commons.io.FileUtils;
import org.jetbrains.annotations.Nullable;

/**
 * Registers the EAM v1 REST routes and holds their handlers. Nearly every handler first checks for
 * the controller hook and answers 403 when it is absent. A handler that has already sent an error
 * returns null.
 */
public class ApiRoutes {

    /**
     * OpenAPI group name; mount() registers it together with TASK_TAG and STORAGE_TAG.
     */
    public static final String API_GROUP = "EAM Module";

    /**
     * Each route's openApi block tags itself with one of these three strings to choose its OpenAPI
     * section.
     */
    public static final String TASK_TAG = "eam-tasks";
    public static final String AGENT_MGMT_TAG = "agent-management";
    public static final String STORAGE_TAG = "storage";

    /**
     * Parameter names must equal the ':name' segments in route paths and the documented query
     * names, because handlers read values with req.getParameter under the same string. For
     * example, ':serverid' in a path is read back as PARAM_SERVER_ID.
     */
    public static final String PARAM_NAME = "name";
    public static final String PARAM_OWNER = "owner";
    public static final String PARAM_RETRY = "retry";

    /**
     * PARAM_SERVER_ID is also the JSON key for the encoded id in archServiceCall replies, so
     * renaming it changes that reply key as well.
     */
    public static final String PARAM_SERVER_ID = "serverid";
    public static final String PARAM_SERVER_ID_DESCR = "An encoded ServerId, such as '_0:0:agentName'";
    public static final String PARAM_PROJECT = "project";
    public static final String PARAM_PROJECT_DESCR = "A project name";
    /**
     * Read by archived-backups and upgrade-info, which both split the value on commas. Only
     * upgrade-info trims each piece.
     */
    public static final String PARAM_SERVER_IDS = "serverids";
    public static final String PARAM_SERVER_IDS_DESCR = "A comma-separated list of encoded ServerIds";
    /**
     * getProjects and getProjectResources compare this value with "true" ignoring case. Any other
     * value, or none, selects the remote path.
     */
    public static final String PARAM_LOCAL_SYSTEM = "localsystem";
    public static final String PARAM_LOCAL_SYSTEM_DESCR = "Set to True to use the local system as the project source";

    /**
     * Filled with the missing name, for example PARAM_MISSING_ERR.formatted("name") gives "Path is
     * incomplete, missing path parameter name".
     */
    public static final String PARAM_MISSING_ERR = "Path is incomplete, missing path parameter %s";

    /**
     * Description texts for the task routes' name, owner and retry parameters in the OpenAPI
     * output.
     */
    public static final String TASK_PARAM_DESCR = "The name of the task";
    public static final String TASK_PARAM_OWNER = "The system that owns the task";
    public static final String TASK_PARAM_RETRY = "Set to True to retry a failed task";
    /**
     * Used both as the documented 403 text and as the message of real 403 answers, so the two stay
     * identical.
     */
    public static final String ERR_NOT_CONTROLLER = "This operation can only be performed when EAM is configured as a controller.";

    /**
     * Shared error texts. ERR_MISSING_SERVERID and ERR_MISSING_FILE go out with 400,
     * ERR_AGENT_NOT_FOUND and ERR_PENDING_AGENT_NOT_FOUND with 404. ERR_NOT_CONNECTED is written
     * as a per-agent result string rather than a status.
     */
    public static final String ERR_BAD_SERVERID = "Agent serverid was not specified or is not present in agent quarantine list.";
    public static final String ERR_NOT_AVAILABLE = "The agent gateway or a resource on the gateway was not available";
    public static final String ERR_AGENT_NOT_FOUND = "Agent not found";
    public static final String ERR_PENDING_AGENT_NOT_FOUND = "Pending agent not found";
    public static final String ERR_NOT_CONNECTED = "Server not connected";
    public static final String ERR_MISSING_SERVERID = "Missing required parameter: serverid";
    public static final String ERR_MISSING_FILE = "Missing parameter: filePath";

    /**
     * Status labels written into AgentRecord.statusMessage. The trial labels join "Trial Expired"
     * and the side whose trial ran out with a colon.
     */
    @SuppressWarnings("FieldCanBeLocal")
    private static final String PENDING = "Pending";
	private static final String CONNECTED = "Connected";
	private static final String DISCONNECTED = "Disconnected";
	private static final String CONTROLLER_TRIAL_EXPIRED = "Trial Expired:Controller";
	private static final String AGENT_TRIAL_EXPIRED = "Trial Expired:Agent";
    /**
     * JSON keys shared by the handlers and their example builders, so documented and real replies
     * use the same names. KEY_FILEPATH, KEY_FILENAME, KEY_FOLDERPATH and KEY_MODULEID are also the
     * query parameter names the file routes read back.
     */
    private static final String KEY_NAME = "name";
    private static final String KEY_RESULT = "result";
    private static final String KEY_FILENAME = "filename";
    private static final String KEY_FILEPATH = "filePath";
    private static final String KEY_FOLDERPATH = "folderPath";
    private static final String KEY_DESCRIPTION = "description";
    private static final String KEY_PARENT = "parent";

    /**
     * Keys for backup listings, and for the two acceptance flags that storeTempModule returns.
     */
    private static final String KEY_MODULES = "modules";
    private static final String KEY_MODULEID = "moduleId";
    private static final String KEY_VERSION = "version";
    private static final String KEY_ARCHIVE_DATE = "archiveDate";
    private static final String KEY_NEEDS_CERT = "needsCertAcceptance";
    private static final String KEY_NEEDS_EULA = "needsEulaAcceptance";
    private static final String ITEMS = "items";

    /**
     * Label given to requestBody for the routes that read the raw request body.
     */
    private static final String BINARY_STREAM = "binary stream";
    /**
     * Must equal the literal "unknown" that getArchivedGwbks puts in place of a missing archive
     * date, because the two are compared there to choose the file name form.
     */
    private static final String UNKNOWN = "unknown";

    /**
     * Content types declared on routes through type(...). TEXT_HTML_MIME_TYPE is used only by the
     * EULA download.
     */
    private static final String JSON_MIME_TYPE = "application/json";
    private static final String TEXT_HTML_MIME_TYPE = "text/html";

    /**
     * serializeNulls keeps null fields such as lastEvent in the output as explicit nulls instead
     * of dropping them. Pretty printing only changes the layout.
     */
    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().serializeNulls().create();

    /**
     * Route registry supplied by the caller; nothing is registered on it until mount() runs.
     */
    private final RouteGroup routes;

    public ApiRoutes(RouteGroup routes) {
        this.routes = routes;
    }

    /**
     * A route is registered when its builder chain reaches mount(). The GET and POST routes for
     * module-cert and module-eula share one path each and are told apart only by method.
     */
    public void mount() {

        // Registers the OpenAPI group under API_GROUP with the task and storage tags.
        routes.addOpenApiGroup(API_GROUP, TASK_TAG, STORAGE_TAG);

        // List route: getAgents returns AgentRecord items that GSON serializes one by one. The
        // searchFields strings name AgentRecord components, so renaming a component means updating
        // them here too.
        routes.newRoute("/api/v1/agents")
            .itemListHandler(this::getAgents)
            .itemSerializer(GSON)
            .searchFields("name", "groupName", "lastEvent")
            .itemSchema(SchemaUtil.fromType(AgentRecord.class))
            .requirePermission(PermissionType.READ)
            .openApi(api -> api
                .tag(AGENT_MGMT_TAG)
                .summary("EAM Agents Status")
                .description("Displays a list of EAM agents and their status. The list includes agents that are pending approval. This must be called from a controller.")
                .response(403, "Agent info can only be retrieved from a controller.")
                .response(200, "Agent info retrieved successfully.")
            )
            .mount();

        // Routes to listen for requests related to agent groups
        routes.newRoute("/api/v1/agents-by-group")
            .itemListHandler(this::getAgentsWithinGroups)
            .itemSerializer(GSON)
            .searchFields("name")
            .itemSchema(SchemaUtil.fromType(AgentGroupsRecord.class))
            .method(HttpMethod.GET)
            .requirePermission(PermissionType.READ)
            .nocache()
            .type(JSON_MIME_TYPE)
            .openApi(api -> api
                .tag(AGENT_MGMT_TAG)
                .summary("EAM Agents by Agent Group")
                .description("Gets the connected EAM agents, organized by group. This must be called from a controller.")
                .response(403, "Agent info can only be retrieved from a controller.")
                .response(200, "Agent groups retrieved successfully.")
            )
            .mount();

        // Handler route: the object getAgentOverview returns is turned into JSON by the renderer.
        // The ':serverid' segment reaches the handler as the "serverid" parameter.
        routes.newRoute("/api/v1/agent-details/:serverid")
            .handler(this::getAgentOverview)
            .method(HttpMethod.GET)
            .requirePermission(PermissionType.READ)
            .renderer(GSON::toJson)
            .type(JSON_MIME_TYPE)
            .openApi(api -> api
                .tag(AGENT_MGMT_TAG)
                .summary("EAM Agent Details Overview")
                .description("Gets the details of a specific EAM agent.")
                .pathParameter(PARAM_SERVER_ID, "The server ID of the agent to fetch details for", JsonType.STRING)
                .response(403, "Agent info can only be retrieved from a controller.")
                .response(200, "Agent info retrieved successfully.", JSON_MIME_TYPE,
                    SchemaUtil.fromType(AgentDetailsRecord.class))
            )
            .mount();

        // Returns a list of labelled key strings, which the renderer writes as a JSON array.
        routes.newRoute("/api/v1/agent-licenses/:serverid")
            .handler(this::getAgentLicenseKeys)
            .method(HttpMethod.GET)
            .requirePermission(PermissionType.READ)
            .renderer(GSON::toJson)
            .type(JSON_MIME_TYPE)
            .openApi(api -> api
                .tag(AGENT_MGMT_TAG)
                .summary("EAM Agent License Keys")
                .description("Gets the license keys of a specific EAM agent.")
                .pathParameter(PARAM_SERVER_ID, "The server ID of the agent to fetch license keys for", JsonType.STRING)
                .response(403, "Agent info can only be retrieved from a controller.")
                .response(200, "Agent info retrieved successfully.")
            )
            .mount();

        // Both path segments feed one agent filter, so a correct server id under the wrong group
        // name is answered with 404.
        routes.newRoute("/api/v1/upgrade-agent/:groupName/:serverid")
            .handler(this::upgradeAgent)
            .method(HttpMethod.POST)
            .nocache()
            .requirePermission(PermissionType.WRITE)
            .openApi(api -> api
                .tag(AGENT_MGMT_TAG)
                .summary("Upgrade Agent")
                .description("Upgrade the specified EAM agent")
                .pathParameter("groupName", "The name of the group the agent belongs to", JsonType.STRING)
                .pathParameter(PARAM_SERVER_ID, "The server ID of the agent to upgrade", JsonType.STRING)
                .response(403, "Upgrades can only be invoked from a controller.")
                .response(404, "No matching Agent found in group.")
                .response(503, "Upgrade Service not available for Agent.")
                .response(200, "Agent upgrade initiated.", JSON_MIME_TYPE,
                    SchemaUtil.builder().property("message", JsonType.STRING).build())
            )
            .mount();

        // The handler hands back the task manager's retry JsonArray unchanged.
        routes.newRoute("/api/v1/eam-tasks/retry")
            .handler(this::retryListHandler)
            .requirePermission(PermissionType.READ)
            .method(HttpMethod.GET)
            .nocache()
            .type(JSON_MIME_TYPE)
            .openApi(api -> api
                .tag(TASK_TAG)
                .summary("Get retry tasks")
                .description("Returns a list of tasks that have errored and can be retried")
                .response(200, "List of errored tasks.", JSON_MIME_TYPE,
                    SchemaUtil.fromType(RetryTaskData.class)))
            .mount();

        // The running flag is a path segment here, not a query parameter.
        routes.newRoute("/api/v1/eam-tasks/scheduled/:running")
            .itemListHandler(this::scheduledTasksHandler)
            .itemSerializer(GSON)
            .itemSchema(SchemaUtil.fromType(ScheduledTaskStatus.class))
            .searchFields("name", "type", "taskState")
            .requirePermission(PermissionType.READ)
            .method(HttpMethod.GET)
            .nocache()
            .type(JSON_MIME_TYPE)
            .openApi(api -> api
                .tag(TASK_TAG)
                .summary("Running or Scheduled Tasks")
                .description("Returns a list of running or scheduled tasks")
                .pathParameter("running", "Set to true to return only running tasks, or false to return scheduled tasks.", false, JsonType.BOOLEAN, new JsonPrimitive(false))
                .response(200, "List of running or scheduled tasks.", JSON_MIME_TYPE,
                    SchemaUtil.fromType(ScheduledTaskStatus.class))
            )
            .mount();

        // These searchFields strings name HistoryRecord components and must follow any rename.
        routes.newRoute("/api/v1/eam-tasks/history")
            .itemListHandler(this::taskHistoryHandler)
            .itemSerializer(GSON)
            .itemSchema(SchemaUtil.fromType(HistoryRecord.class))
            .searchFields("taskName", "target", "taskType", "level")
            .requirePermission(PermissionType.READ)
            .method(HttpMethod.GET)
            .nocache()
            .type(JSON_MIME_TYPE)
            .openApi(api -> api
                .tag(TASK_TAG)
                .summary("Task History")
                .description("Returns a list of task execution results")
                .response(403, "This operation can only be performed when EAM is configured as a controller.")
                .response(200, "List of tasks.", JSON_MIME_TYPE,
                    SchemaUtil.fromType(HistoryRecord.class)))
            .mount();

        // The suspend, resume and cancel routes share one shape: POST with the task name as the
        // last path segment, and an empty 204 answer on success.
        routes.newRoute("/api/v1/eam-tasks/suspend/:name")
            .handler(this::suspendTaskHandler)
            .requirePermission(PermissionType.WRITE)
            .method(HttpMethod.POST)
            .nocache()
            .openApi(api -> api
                .tag(TASK_TAG)
                .summary("Suspend task")
                .description("Suspends a scheduled gateway task, preventing it from executing at the next scheduled time.")
                .pathParameter(PARAM_NAME, TASK_PARAM_DESCR, JsonType.STRING)
                .response(403, ERR_NOT_CONTROLLER)
                .response(204, "Task suspended successfully.")
            )
            .mount();

        routes.newRoute("/api/v1/eam-tasks/resume/:name")
            .handler(this::resumeTaskHandler)
            .requirePermission(PermissionType.WRITE)
            .method(HttpMethod.POST)
            .nocache()
            .openApi(api -> api
                .tag(TASK_TAG)
                .summary("Resume task")
                .description("Resumes a suspended gateway task, allowing it to execute at the next scheduled time.")
                .pathParameter(PARAM_NAME, TASK_PARAM_DESCR, JsonType.STRING)
                .response(403, ERR_NOT_CONTROLLER)
                .response(204, "Task resumed successfully.")
            )
            .mount();

        routes.newRoute("/api/v1/eam-tasks/cancel/:name")
            .handler(this::cancelTaskHandler)
            .requirePermission(PermissionType.WRITE)
            .method(HttpMethod.POST)
            .nocache()
            .openApi(api -> api
                .tag(TASK_TAG)
                .summary("Cancel task")
                .description("Cancels upcoming execution of a gateway task. The task configuration is maintained.")
                .pathParameter(PARAM_NAME, TASK_PARAM_DESCR, JsonType.STRING)
                .response(403, ERR_NOT_CONTROLLER)
                .response(204, "Task cancelled successfully.")
            )
            .mount();

        // owner and name are both path segments. retry is an optional query value, and when it is
        // absent the handler uses false.
        routes.newRoute("/api/v1/eam-tasks/force/:owner/:name")
            .handler(this::forceExecutionHandler)
            .requirePermission(PermissionType.WRITE)
            .method(HttpMethod.POST)
            .nocache()
            .openApi(api -> api
                .tag(TASK_TAG)
                .summary("Force task execution")
                .description("Force a task to execute immediately.")
                .pathParameter(PARAM_OWNER,TASK_PARAM_OWNER, JsonType.STRING)
                .pathParameter(PARAM_NAME,TASK_PARAM_DESCR, JsonType.STRING)
                .queryParameter(PARAM_RETRY,TASK_PARAM_RETRY, false, JsonType.BOOLEAN, new JsonPrimitive(true))
                .response(403, ERR_NOT_CONTROLLER)
                .response(204, "Forced task started successfully.")
                .response(404, "Task not found.")
            )
            .mount();

        // DELETE route handled by clearTaskRetryData, which removes the task's retry file.
        routes.newRoute("/api/v1/eam-tasks/clear-retry/:name")
            .handler(this::clearTaskRetryData)
            .requirePermission(PermissionType.WRITE)
            .method(HttpMethod.DELETE)
            .openApi(api -> api
                .tag(TASK_TAG)
                .summary("Clear retry task data")
                .description("Removes retry data for a task, allowing the task to be forced to run again.")
                .pathParameter(PARAM_NAME, TASK_PARAM_DESCR, JsonType.STRING)
                .response(403, ERR_NOT_CONTROLLER)
                .response(204, "Forced task retry data cleared.")
                .response(404, "Task retry data not found.")
            )
            .mount();

        // The reply is a bare JSON array of encoded ids; quarantinedAgentExample shows one entry.
        routes.newRoute("/api/v1/quarantined-agents")
            .handler(this::getQuarantinedAgents)
            .requirePermission(PermissionType.READ)
            .method(HttpMethod.GET)
            .nocache()
            .openApi(api -> api
                .tag(AGENT_MGMT_TAG)
                .summary("Quarantined agents")
                .description("Returns a list of encoded ServerIds of EAM agents waiting for approval.")
                .response(403, ERR_NOT_CONTROLLER)
                .response(200, "Quarantined agents retrieved successfully.", JSON_MIME_TYPE,
                    SchemaUtil.builder().type(JsonType.ARRAY).example(quarantinedAgentExample()).build())
            )
            .mount();

        // The ':serverid' segment must name an id that is currently quarantined.
        routes.newRoute("/api/v1/quarantined-agents/:serverid")
            .handler(this::removeQuarantinedAgent)
            .requirePermission(PermissionType.WRITE)
            .method(HttpMethod.DELETE)
            .openApi(api -> api
                .tag(AGENT_MGMT_TAG)
                .summary("Delete quarantined agent")
                .description("Deletes a pending EAM agent from the agent quarantine.")
                .pathParameter(PARAM_SERVER_ID, "The agent's encoded ServerId", true, JsonType.STRING,
                    new JsonPrimitive("_0:0:agent"))
                .response(403, ERR_NOT_CONTROLLER)
                .response(404, "Quarantined agent not found.")
                .response(204, "Quarantined agent deleted successfully.")
            )
            .mount();

        // Approval replies with an empty 204 body on success.
        routes.newRoute("/api/v1/approve-agent/:serverid")
            .handler(this::approveAgent)
            .requirePermission(PermissionType.WRITE)
            .method(HttpMethod.POST)
            .nocache()
            .openApi(api -> api
                .tag(AGENT_MGMT_TAG)
                .summary("Approve agent")
                .description("Approves an EAM agent, which will allow interaction with the controller.")
                .pathParameter(PARAM_SERVER_ID, PARAM_SERVER_ID_DESCR, JsonType.STRING)
                .response(403, ERR_NOT_CONTROLLER)
                .response(400, ERR_BAD_SERVERID)
                .response(204, "Agent was approved.")
            )
            .mount();

        // The returned filePath values begin with the "modules" folder and can be passed unchanged
        // to store-module-from-archive.
        routes.newRoute("/api/v1/storage/archived-modules")
            .handler(this::getArchivedModules)
            .requirePermission(PermissionType.READ)
            .method(HttpMethod.GET)
            .nocache()
            .type(JSON_MIME_TYPE)
            .openApi(api -> api
                .tag(STORAGE_TAG)
                .summary("Retrieve archived modules")
                .description("Retrieves a list of modules archived on the EAM controller. Returned module file paths are relative to the EAM archive folder.")
                .response(200, "Archived module list returned successfully", JSON_MIME_TYPE,
                    archivedModulesExample())
                .response(403, ERR_NOT_CONTROLLER)
            )
            .mount();

        // serverids is required. Each comma-separated id is listed with its archived backups and
        // the modules each backup needs.
        routes.newRoute("/api/v1/storage/archived-backups")
            .handler(this::getArchivedGwbks)
            .requirePermission(PermissionType.READ)
            .method(HttpMethod.GET)
            .nocache()
            .type(JSON_MIME_TYPE)
            .openApi(api -> api
                .tag(STORAGE_TAG)
                .summary("Retrieve archived backups")
                .description("Retrieves a list of gateway backups for the specified agents. Returned file paths are relative to the EAM archive folder.")
                .queryParameter(PARAM_SERVER_IDS, PARAM_SERVER_IDS_DESCR, true, JsonType.STRING,
                    new JsonPrimitive("_0:0:agent1,_0:0:agent2"))
                .response(200, "Archived backup list returned successfully", JSON_MIME_TYPE,
                    archivedBackupsExample())
                .response(403, ERR_NOT_CONTROLLER)
            )
            .mount();

            // Replies with one object per agent, keyed by descriptive name, as built by
            // archServiceCall.
            routes.newRoute("/api/v1/agent-management/upgrade-info")
                .handler(this::getAgentUpgradeInfo)
                .requirePermission(PermissionType.READ)
                .method(HttpMethod.GET)
                .nocache()
                .type(JSON_MIME_TYPE)
                .openApi(api -> api
                    .tag(AGENT_MGMT_TAG)
                    .summary("Retrieve agent info for upgrade")
                    .description("Returns system data about an agent, used to prep a remote upgrade")
                    .queryParameter(PARAM_SERVER_IDS, PARAM_SERVER_IDS_DESCR, true, JsonType.STRING,
                        new JsonPrimitive("_0:0:agent1,_0:0:agent2"))
                    .response(200, "Agent system data returned successfully", JSON_MIME_TYPE,
                        upgradeInfoExample())
                    .response(403, ERR_NOT_CONTROLLER)
                )
                .mount();

            // The renderer writes the returned ModuleRecord list as JSON.
            routes.newRoute("/api/v1/agent-management/modules")
                .handler(this::getModules)
                .requirePermission(PermissionType.READ)
                .renderer(GSON::toJson)
                .method(HttpMethod.GET)
                .nocache()
                .type(JSON_MIME_TYPE)
                .openApi(api -> api
                    .tag(AGENT_MGMT_TAG)
                    .summary("Retrieve agent modules")
                    .description("Retrieve module information from an agent. This includes module name, version, license status and module state.")
                    .queryParameter(PARAM_SERVER_ID, PARAM_SERVER_ID_DESCR, false, JsonType.STRING,
                        new JsonPrimitive("_0:0:agent"))
                    .response(200, "Module list returned successfully", JSON_MIME_TYPE,
                        SchemaUtil.fromType(ModuleRecord.class))
                    .response(403, ERR_NOT_CONTROLLER)
                    .response(404, ERR_NOT_AVAILABLE)
                )
                .mount();

            // serverid and localsystem are both optional in the spec, but getProjects requires
            // serverid unless localsystem is true.
            routes.newRoute("/api/v1/agent-management/projects")
                .handler(this::getProjects)
                .requirePermission(PermissionType.READ)
                .method(HttpMethod.GET)
                .nocache()
                .type(JSON_MIME_TYPE)
                .openApi(api -> api
                    .tag(AGENT_MGMT_TAG)
                    .summary("Retrieve projects names")
                    .description("Retrieve project names from an agent or from the local controller. Set the " +
                        PARAM_SERVER_ID + " parameter to return projects from a remote gateway, or set the " +
                        PARAM_LOCAL_SYSTEM + " parameter to True to return projects from the local controller.")
                    .queryParameter(PARAM_SERVER_ID, PARAM_SERVER_ID_DESCR, false, JsonType.STRING,
                        new JsonPrimitive("_0:0:agent"))
                    .queryParameter(PARAM_LOCAL_SYSTEM, PARAM_LOCAL_SYSTEM_DESCR, false, JsonType.BOOLEAN,
                        new JsonPrimitive(true))
                    .response(200, "Project names returned successfully", JSON_MIME_TYPE,
                        getProjectsExample())
                    .response(403, ERR_NOT_CONTROLLER)
                    .response(404, ERR_NOT_AVAILABLE)
                )
                .mount();

            // Same mode selection as the projects route, plus the required project parameter.
            routes.newRoute("/api/v1/agent-management/project-resources")
                .handler(this::getProjectResources)
                .requirePermission(PermissionType.READ)
                .method(HttpMethod.GET)
                .nocache()
                .type(JSON_MIME_TYPE)
                .openApi(api -> api
                    .tag(AGENT_MGMT_TAG)
                    .summary("Retrieve project resources")
                    .description("Retrieve project resource names from an agent or from the local controller. Set the " +
                        PARAM_SERVER_ID + " parameter to return projects from a remote gateway, or set the " +
                        PARAM_LOCAL_SYSTEM + " parameter to True to return projects from the local controller.")
                    .queryParameter(PARAM_SERVER_ID, PARAM_SERVER_ID_DESCR, false, JsonType.STRING,
                        new JsonPrimitive("_0:0:agent"))
                    .queryParameter(PARAM_LOCAL_SYSTEM, PARAM_LOCAL_SYSTEM_DESCR, false, JsonType.BOOLEAN,
                        new JsonPrimitive(true))
                    .queryParameter(PARAM_PROJECT, PARAM_PROJECT_DESCR, true, JsonType.STRING,
                        new JsonPrimitive("MyProject"))
                    .response(200, "Project resources returned successfully", JSON_MIME_TYPE,
                        getResourcesExample())
                    .response(403, ERR_NOT_CONTROLLER)
                    .response(404, ERR_NOT_AVAILABLE)
                )
                .mount();

                // Raw-body upload: the .modl bytes are the request body, and filename only names
                // the stored copy.
                routes.newRoute("/api/v1/eam-tasks/store-module")
                    .handler(this::storeModuleFile)
                    .requirePermission(PermissionType.WRITE)
                    .method(HttpMethod.POST)
                    .nocache()
                    .type(JSON_MIME_TYPE)
                    .openApi(api -> api
                        .tag(STORAGE_TAG)
                        .summary("Upload .modl file")
                        .description("Uploads a .modl file for temporary storage on the controller. The returned " +
                            "modlFile path is relative to the EAM system temp folder.")
                        .queryParameter(KEY_FILENAME, "Used as the filename when the .modl is uploaded to the " +
                            "gateway's file system. The file is stored in a temporary folder.", true,
                            JsonType.STRING, JsonUtilities.asJsonObject(
                                KEY_FILENAME, "Perspective-module-signed.modl"))
                        .requestBody("The module .modl file, sent in the request body as a binary stream", true,
                            BINARY_STREAM, null)
                        .response(200, "Module file uploaded successfully", JSON_MIME_TYPE,
                            storeModuleFileExample())
                        .response(403, ERR_NOT_CONTROLLER)
                        .response(400, "Missing parameter: fileName or error reading module file.")
                    )
                .mount();

                // Copies from the module archive instead of reading a request body. filePath is a
                // value taken from archived-modules.
                routes.newRoute("/api/v1/eam-tasks/store-module-from-archive")
                    .handler(this::storeModuleFileFromArchive)
                    .requirePermission(PermissionType.WRITE)
                    .method(HttpMethod.POST)
                    .nocache()
                    .type(JSON_MIME_TYPE)
                    .openApi(api -> api
                        .tag(STORAGE_TAG)
                        .summary("Store module file from archive")
                        .description("Adds an archived module file to temporary storage on the controller. The " +
                            "returned modlFile path is relative to the EAM system temp folder.")
                        .queryParameter(KEY_FILEPATH, "The file path of the" +
                            " archived module file, as returned from the archived-modules endpoint." +
                            " The file is stored in a temporary folder.", true,
                            JsonType.STRING, JsonUtilities.asJsonObject(
                                KEY_FILEPATH, "modules\\\\Perspective__2.3.0-SNAPSHOT__.modl"))
                        .response(200, "Archived module file copied to temp directory successfully", JSON_MIME_TYPE,
                            storeModuleFileExample())
                        .response(403, ERR_NOT_CONTROLLER)
                        .response(400, ERR_MISSING_FILE + " or error reading module file.")
                    )
                .mount();

                // GET and POST on this path form the certificate step. GET describes the
                // moduleCertFile returned by an upload, and POST accepts it.
                routes.newRoute("/api/v1/eam-tasks/module-cert")
                    .handler(this::getModuleCert)
                    .requirePermission(PermissionType.READ)
                    .method(HttpMethod.GET)
                    .renderer(GSON::toJson)
                    .nocache()
                    .openApi(api -> api
                        .tag(STORAGE_TAG)
                        .summary("Retrieve module certificate")
                        .description("Retrieves module certificate information from an uploaded .modl file")
                        .queryParameter(KEY_FILEPATH, "The file path to the temporary .modl file", true, JsonType.STRING,
                            JsonUtilities.asJsonObject(
                                KEY_FILEPATH, "e5335833-2e9e-4bb5-b6d4-d446e3cf4cf6/certificates.p7b"))
                        .response(200, "Module certificate retrieved", JSON_MIME_TYPE,
                            getModuleCertExample())
                        .response(403, ERR_NOT_CONTROLLER)
                        .response(400, "Missing parameter or error reading certificate file.")
                    )
                .mount();

                // Stores the acceptance as a certificate resource, so a later upload with the same
                // thumbprint no longer reports needsCertAcceptance.
                routes.newRoute("/api/v1/eam-tasks/module-cert")
                    .handler(this::acceptModuleCert)
                    .requirePermission(PermissionType.WRITE)
                    .method(HttpMethod.POST)
                    .nocache()
                    .openApi(api -> api
                        .tag(STORAGE_TAG)
                        .summary("Accept module certificate")
                        .description("Adds a resource to the controller indicating that the user has accepted a " +
                            "module certificate.")
                        .queryParameter(KEY_FILEPATH, "The file path to the temporary certificate file extracted " +
                            "from the .modl file", true, JsonType.STRING, JsonUtilities.asJsonObject(
                                KEY_FILEPATH, "e5335833-2e9e-4bb5-b6d4-d446e3cf4cf6/certificates.p7b"))
                        .response(204, "Module certificate stored")
                        .response(403, ERR_NOT_CONTROLLER)
                        .response(400, "Missing parameter or error reading certificate file.")
                    )
                .mount();

                // Declared text/html because the handler streams the license file's bytes straight
                // into the response.
                routes.newRoute("/api/v1/eam-tasks/module-eula")
                    .handler(this::getModuleEula)
                    .requirePermission(PermissionType.READ)
                    .method(HttpMethod.GET)
                    .type(TEXT_HTML_MIME_TYPE)
                    .nocache()
                    .openApi(api -> api
                        .tag(STORAGE_TAG)
                        .summary("Retrieve module EULA")
                        .description("Retrieves a module EULA from an uploaded .modl file. The EULA is returned as HTML.")
                        .queryParameter(KEY_FILEPATH, "The file path to the temporary license.html file extracted " +
                            "from the .modl file", true, JsonType.STRING, JsonUtilities.asJsonObject(
                                KEY_FILEPATH, "e5335833-2e9e-4bb5-b6d4-d446e3cf4cf6/license.html"))
                        .response(200, "Module EULA retrieved")
                        .response(403, ERR_NOT_CONTROLLER)
                        .response(400, "Missing parameter or error reading EULA file.")
                    )
                .mount();

                // Needs both the license path from an upload and the module id; together they make
                // up the stored acceptance.
                routes.newRoute("/api/v1/eam-tasks/module-eula")
                    .handler(this::acceptModuleEula)
                    .requirePermission(PermissionType.WRITE)
                    .method(HttpMethod.POST)
                    .nocache()
                    .openApi(api -> api
                        .tag(STORAGE_TAG)
                        .summary("Accept module EULA")
                        .description("Adds a resource to the controller indicating that the user has accepted a " +
                            "module EULA.")
                        .queryParameter(KEY_FILEPATH, "The file path to the temporary license.html file extracted " +
                            "from the .modl file", true, JsonType.STRING, JsonUtilities.asJsonObject(
                                KEY_FILEPATH, "e5335833-2e9e-4bb5-b6d4-d446e3cf4cf6/license.html"))
                        .queryParameter(KEY_MODULEID, "The module id of the .modl file", true,
                            JsonType.STRING, JsonUtilities.asJsonObject(
                                KEY_MODULEID, "com.garvozo.perspective"))
                        .response(204, "Module EULA resource added")
                        .response(403, ERR_NOT_CONTROLLER)
                        .response(400, "Missing parameter or error reading EULA file.")
                    )
                .mount();

                // Takes the folder prefix of a path returned by an upload route.
                routes.newRoute("/api/v1/eam-tasks/delete-temp-folder")
                    .handler(this::deleteTempFolder)
                    .requirePermission(PermissionType.WRITE)
                    .method(HttpMethod.DELETE)
                    .nocache()
                    .openApi(api -> api
                        .tag(STORAGE_TAG)
                        .summary("Delete temp folder")
                        .description("Deletes the folder containing the previously uploaded files for an EAM task")
                        .queryParameter(KEY_FOLDERPATH, "The path to the temporary folder. This folder" +
                            " path is relative to the EAM system temp folder.", true, JsonType.STRING,
                            JsonUtilities.asJsonObject(
                                KEY_FOLDERPATH, "e5335833-2e9e-4bb5-b6d4-d446e3cf4cf6"))
                        .response(204, "Temporary folder deleted")
                        .response(403, ERR_NOT_CONTROLLER)
                        .response(400, "Missing parameter: folderPath")
                    )
                .mount();

                // The body is saved as restore.gwbk, and the reply carries its temp-relative path
                // in gwbkFile.
                routes.newRoute("/api/v1/eam-tasks/store-gwbk")
                 .handler(this::storeGwbkFile)
                 .requirePermission(PermissionType.WRITE)
                 .method(HttpMethod.POST)
                 .nocache()
                 .openApi(api -> api
                     .tag(STORAGE_TAG)
                     .summary("Upload .gwbk file")
                     .description("Uploads a .gwbk for temporary storage on the controller. The returned gwbk path " +
                         "is relative to the EAM system temp folder.")
                     .requestBody("The .gwbk file, sent in the request body as a binary stream", true, BINARY_STREAM, null)
                     .response(200, "Module file uploaded successfully", JSON_MIME_TYPE,
                         storeGwbkFileExample())
                     .response(403, ERR_NOT_CONTROLLER)
                 )
             .mount();

            // The reply carries filePath plus the architecture and version read from the uploaded
            // zip.
            routes.newRoute("/api/v1/eam-tasks/store-upgrade-zip")
                 .handler(this::storeUpgradeZip)
                 .requirePermission(PermissionType.WRITE)
                 .method(HttpMethod.POST)
                 .nocache()
                 .openApi(api -> api
                     .tag(STORAGE_TAG)
                     .summary("Upload upgrade zip")
                     .description("Upload an Ignition upgrade.zip for temporary storage on the controller. The returned filePath holds the path to the upgrade.zip and is relative to the EAM system temp folder.")
                     .requestBody("The upgrade.zip file, sent in the request body as a binary stream", true, BINARY_STREAM, null)
                     .response(200, "Upgrade zip uploaded successfully", JSON_MIME_TYPE,
                         storeUpgradeZipExample())
                     .response(403, ERR_NOT_CONTROLLER)
                 )
             .mount();
    }

	/**
	 * Lists approved agents first, followed by quarantined ones. Every approved agent must have an
	 * agent-management resource with the same descriptive server id. If one is missing, the whole
	 * request fails with IOException rather than leaving that agent out.
	 */
	private List<AgentRecord> getAgents(RequestContext req, HttpServletResponse res) throws IOException {
		// The controller check comes first, because every later call in this method goes through
		// the controller hook.
		if (EAMGatewayHook.getInstance().getControllerHook() == null) {
			res.sendError(HttpServletResponse.SC_FORBIDDEN, ERR_NOT_CONTROLLER);
			return null;
		}
		var hook = EAMGatewayHook.getInstance().getControllerHook();
		var agentModel = EAMGatewayHook.getInstance().getControllerHook().getAgentModel();
		List<Agent> approvedAgents = agentModel.getAgents();

		var resources = hook.getAgentMgmtResources();
		// Indexes resources by descriptive server id, so each approved agent is matched with one
		// string lookup instead of a scan.
		var map = new HashMap<String, DecodedResource<AgentManagement>>();
		for (var r : resources) {
			// requireNonNull makes a resource without a server id fail here with
			// NullPointerException. If two resources share a descriptive id, the later one
			// replaces the earlier in the map.
			map.put(Objects.requireNonNull(r.config().getServerIdObject()).toDescriptiveString(), r);
		}
		var agents = new ArrayList<AgentRecord>();
		// Approved agents keep the order in which the agent model returned them.
		for (var agent : approvedAgents) {
			var resource = map.get(agent.getServerId().toDescriptiveString());
			if (resource == null) {
				throw new IOException("Server error: agent '%s' not found in agent resources"
					.formatted(agent.getServerId().toDescriptiveString()));
			}
			// The record carries the resource's signature as a hex string; the list route exposes
			// it as resourceSignature.
			agents.add(createRecordFromAgent(agent, resource.resource().getResourceSignature()
				.signature().getAsHexString()));
		}
		// Quarantined entries are appended after every approved agent.
		var quarantined = agentModel.getQuarantinedAgents();
		// Quarantined agents have no agent record, so they get fixed placeholders: Pending status,
		// empty group and signature, zero timestamps and bytes, and a null event.
		agents.addAll(quarantined.stream().map(serverId -> new AgentRecord(
			serverId.toDescriptiveString(),
			PENDING,
			"",
			0,
			null,
			0,
			0,
				serverId.toEncodedString(),
				""))
			.toList());
		res.setStatus(HttpServletResponse.SC_OK);
		return agents;
	}

    // Query the agents for their groups
    private List<AgentGroupsRecord> getAgentsWithinGroups(RequestContext req, HttpServletResponse res) throws IOException {
        List<AgentGroupsRecord> groups = new ArrayList<AgentGroupsRecord>();
		List<String> groupNames;
		// An IllegalStateException from getGroups is treated as the not-a-controller case and
		// answered with 403. Any other exception gives 500 with its message.
		try {
			groupNames = EAMGatewayHook.getInstance().getGroups();
		} catch (IllegalStateException e) {
			res.sendError(HttpServletResponse.SC_FORBIDDEN, "Agent info can only be retrieved from a controller.");
			return null;
		} catch (Exception e) {
			res.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR, "Exception occurred while retrieving groups: " + e.getMessage());
			return null;
		}

		// No groups gives 200 with an empty array.
		if (groupNames.isEmpty()) {
			res.setStatus(HttpServletResponse.SC_OK);
			return groups;
		}

		// Runs one agent query per group name, with an Equal condition on the group. An agent is
		// listed under the group its Group property matches.
		for (String groupName: groupNames) {
			List<AgentId> agentNames = new ArrayList<AgentId>();
			AgentFilter filter = new AgentFilter();
			filter.and(AgentFilter.GROUPNAME, new StringCondition(groupName, ComparisonOperator.Equal));
			var agents = EAMGatewayHook.getInstance().getControllerHook().getAgentModel().queryAgents(filter);
			for (var agent : agents) {
				// Each member is listed by both its encoded and its descriptive server id.
				agentNames.add(new AgentId(agent.getServerId().toEncodedString(), agent.getServerId().toDescriptiveString()));
			}
			groups.add(new AgentGroupsRecord(groupName, agentNames));
		}
		res.setStatus(HttpServletResponse.SC_OK);
		return groups;
    }

    //A private record class containing the pairing between name
	//and AgentManagement resource class
	private record AgentNameConfig(String name, AgentManagement config) {}
    /**
     * Pairs the two string forms of one ServerId for JSON output.
     */
    private record AgentId(String encodedServerId, String descriptiveServerId) {}

    private record AgentGroupsRecord(
        String name,
        @ListType(AgentId.class) List<AgentId> agents
    ) { }

    /**
     * Built positionally in getAgents and createRecordFromAgent. Reordering components would shift
     * values silently between fields of the same type, such as the three longs.
     */
    private record AgentRecord(
            String name,
            String statusMessage,
            String groupName,
            long lastCommTimestamp,
            @Nullable String lastEvent,
            long eventDateTimestamp,
            long usedGwbkBytes,
            String serverId,
            String resourceSignature
    ) {
        @Nullable
        public String lastEvent() { return lastEvent; }
    }

    /**
     * Filled in getAgentOverview from values that createRecordFromAgent already computed, plus
     * edition, version and the raw license key string.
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
    ) {
        @Nullable
        public String lastEvent() { return lastEvent; }
    }

    /**
     * One row per module in an agent's manifest, filled in getModules.
     */
    private record ModuleRecord(
            String name,
            String version,
            String description,
            String licenseStatus,
            String moduleStatus
    ) { }

    /**
     * Simple history event record
     * @param taskId unique identifier for a task
     * @param taskName the description of the task
     * @param taskStart the time that the task started execution
     * @param taskEnd the time that the task ended execution or was cancelled
     * @param target the system upon which the task was executed (if not local)
     * @param level the status of the task
     * @param detail any task related messages
     */
    private record HistoryRecord(
            String taskId,
            String taskName,
            long taskStart,
            long taskEnd,
            String target,
            TaskStatusEvent.Level level,
            String detail,
            String taskType
    ) {
        /**
         * Task dates are stored as epoch milliseconds. Both the start and end dates must be
         * non-null.
         */
        public HistoryRecord(TaskStatusEvent event) {
            // Arguments follow the component order. taskType, the one component not described
            // above, comes last.
            this(
                event.getTaskId(),
                event.getTaskName(),
                event.getTaskStart().getTime(),
                event.getTaskEnd().getTime(),
                event.getTarget(),
                event.getLevel(),
                event.getDetail(),
                event.getTaskType()
                    );
        }
    }

    /**
     * Status precedence is as follows. An unapproved agent is Pending. A running agent reports
     * controller trial expiry first, then agent trial expiry, then Connected. Anything not running
     * is Disconnected, whatever its trial state. Zero timestamps stand for "no value".
     */
    private AgentRecord createRecordFromAgent(Agent agent, String resourceSignature) {
        // The descriptive form of the id becomes the record's display name.
        var id = agent.getServerId();
        String name = id.toDescriptiveString();

        String status;
        // Example: an approved, running agent whose controller and agent trials have both expired
        // reports "Trial Expired:Controller", because the controller check comes first.
        if (!agent.isApproved()) {
            status = PENDING;
        } else if (agent.isRunning()) {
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

        // A missing LastCommunication property leaves the timestamp at 0.
        Date lastComm = agent.getProperty(AgentProperty.LastCommunication);
        long lastCommTimestamp =  lastComm != null ? lastComm.getTime() : 0;
        String lastEvent = null;
        long eventDateTimestamp = 0;
        // Used backup space is read from the archiver for every agent passed in.
        long usedGwbkBytes = Archiver.getInstance().getUsedSpaceBytes(id);

        // Without an event, lastEvent stays null and eventDateTimestamp stays 0.
        var event = agent.getLatestEvent();
        if (event != null) {
            lastEvent = event.toDisplayString();
            var eventDate = event.getTimeStamp();
            eventDateTimestamp = eventDate.getTime();
        }
        // The group comes straight from the Group property.
        return new AgentRecord(name, status, agent.getProperty(AgentProperty.Group), lastCommTimestamp,
                lastEvent, eventDateTimestamp, usedGwbkBytes, id.toString(), resourceSignature);
    }

    /**
     * The serverid must match exactly one agent; zero or several matches give 404. Unlike
     * getAgents, a missing agent-management resource here only yields an empty signature. The
     * edition falls back to "Standard" when the PlatformEdition property is empty.
     */
    private AgentDetailsRecord getAgentOverview(RequestContext req, HttpServletResponse res) throws IOException {
        if (EAMGatewayHook.getInstance().getControllerHook() == null) {
            res.sendError(HttpServletResponse.SC_FORBIDDEN, "Agent info can only be retrieved from a controller.");
            return null;
        }

        // The "serverid" path value is matched against each agent's server id with an Equal string
        // condition.
        var filter = new AgentFilter();
        filter.and(AgentFilter.SERVERID, new StringCondition(req.getParameter("serverid"), ComparisonOperator.Equal));
        var agents = EAMGatewayHook.getInstance().getControllerHook().getAgentModel().queryAgents(filter);
        if (agents.size() != 1) {
            res.sendError(HttpServletResponse.SC_NOT_FOUND, ERR_AGENT_NOT_FOUND);
            return null;
        }

        var agent = agents.get(0);
        String group = agent.getProperty(AgentProperty.Group);
        // The management resource is optional here and only affects the signature.
        var resourceOpt = EAMGatewayHook.getInstance().getControllerHook().getAgentMgmtResource(agent.getServerId());
        String signature = resourceOpt.map(r -> r.resource().getResourceSignature().signature()
                .getAsHexString()).orElse("");
        // Status, backup bytes, timestamps and last event come from the shared record builder, so
        // they match what the agent list shows.
        AgentRecord agentRecord = createRecordFromAgent(agent, signature);

        // Example: an empty PlatformEdition gives "Standard", while "standard" is passed through
        // as it is.
        String edition = agent.getProperty(AgentProperty.PlatformEdition).isEmpty() ? "Standard" : agent.getProperty(AgentProperty.PlatformEdition);
        // The cast expects the agent model to hand out AgentImpl instances. Any other Agent type
        // throws ClassCastException here.
        return new AgentDetailsRecord(edition, agent.getProperty(AgentProperty.Version),
                ((AgentImpl) agent).getLicenseKeysString(), agentRecord.statusMessage(),
                group, agentRecord.usedGwbkBytes(), agentRecord.lastCommTimestamp, agentRecord.lastEvent(),
                agentRecord.eventDateTimestamp);
    }

    /**
     * Splits the comma-separated keys and labels each one by its length. Exactly 9 characters gets
     * " (leased)" and any other length gets " (hardware)". "ABCDEFGHI,XYZ" gives "ABCDEFGHI
     * (leased)" and "XYZ (hardware)". A null string gives an empty list, while "" gives the single
     * entry " (hardware)". Pieces are not trimmed.
     */
    private List<String> getAgentLicenseKeys(RequestContext req, HttpServletResponse res) throws IOException {
        if (EAMGatewayHook.getInstance().getControllerHook() == null) {
            res.sendError(HttpServletResponse.SC_FORBIDDEN, "Agents can only be queried from a controller.");
            return null;
        }

        // Same single-agent lookup as getAgentOverview, with the same 404 when zero or several
        // agents match.
        var filter = new AgentFilter();
        filter.and(AgentFilter.SERVERID, new StringCondition(req.getParameter("serverid"), ComparisonOperator.Equal));
        var agents = EAMGatewayHook.getInstance().getControllerHook().getAgentModel().queryAgents(filter);
        if (agents.size() != 1) {
            res.sendError(HttpServletResponse.SC_NOT_FOUND, ERR_AGENT_NOT_FOUND);
            return null;
        }
        var agent = agents.get(0);
        // The cast to AgentImpl reaches the raw comma-separated key string.
        String licenseKeys = ((AgentImpl)agent).getLicenseKeysString();
        if (licenseKeys == null) {
            return new ArrayList<>();
        }
        // String.split drops trailing empty pieces, so "A," yields one entry. A leading comma
        // yields an empty first piece, which is labelled hardware.
        return Arrays.stream(licenseKeys.split(",")).map(s -> {
            if (s.length() == 9) {
                return s + " (leased)";
            } else {
                return s + " (hardware)";
            }
        }).toList();
    }

    /**
     * Lists only the encoded ids of quarantined agents, in the order the agent model returns them.
     */
    private JsonArray getQuarantinedAgents(RequestContext req, HttpServletResponse res) throws IOException {
        if (EAMGatewayHook.getInstance().getControllerHook() == null) {
            res.sendError(HttpServletResponse.SC_FORBIDDEN, "Agents can only be queried from a controller.");
            return null;
        }

        var controllerHook = EAMGatewayHook.getInstance().getControllerHook();
        var jsonAgents = new JsonArray();
        controllerHook.getAgentModel().getQuarantinedAgents().forEach(agent -> {
            jsonAgents.add(agent.toEncodedString());
        });
        return jsonAgents;
    }

    /**
     * Only a server id currently in quarantine can be removed; any other id gives 404.
     */
    private Void removeQuarantinedAgent(RequestContext req, HttpServletResponse res) throws IOException {
        if (EAMGatewayHook.getInstance().getControllerHook() == null) {
            res.sendError(HttpServletResponse.SC_FORBIDDEN, "Agents can only be queried from a controller.");
            return null;
        }

        // Reads the ':serverid' segment. A blank value gives 400 before any parsing.
        String serverIdStr = req.getParameter("serverid");
        if (StringUtils.isBlank(serverIdStr)) {
            res.sendError(HttpServletResponse.SC_BAD_REQUEST, ERR_MISSING_SERVERID);
            return null;
        }
        ServerId serverId = ServerId.fromString(serverIdStr);
        var controllerHook = EAMGatewayHook.getInstance().getControllerHook();
        // removeQuarantinedAgent reports whether the id was present; false is answered with 404.
        boolean found = controllerHook.getAgentModel().removeQuarantinedAgent(serverId);
        if (!found) {
            res.sendError(HttpServletResponse.SC_NOT_FOUND, ERR_PENDING_AGENT_NOT_FOUND);
        }
        return null;
    }

    /**
     * An IllegalArgumentException from approveAgent is answered with 400 and its message.
     */
    private Void approveAgent(RequestContext req, HttpServletResponse res) throws IOException {
        if (EAMGatewayHook.getInstance().getControllerHook() == null) {
            res.sendError(HttpServletResponse.SC_FORBIDDEN, "Agents can only be approved from a controller.");
            return null;
        }

        String serverIdStr = req.getParameter("serverid");
        if (StringUtils.isBlank(serverIdStr)) {
            res.sendError(HttpServletResponse.SC_BAD_REQUEST, ERR_MISSING_SERVERID);
            return null;
        }
        // Parses the encoded form, the same format getQuarantinedAgents lists.
        ServerId serverId = ServerId.fromString(serverIdStr);
        var controllerHook = EAMGatewayHook.getInstance().getControllerHook();

        try {
            // Only IllegalArgumentException is caught here. Any other exception from approval
            // propagates out of the handler.
            controllerHook.getAgentModel().approveAgent(serverId);
        } catch (IllegalArgumentException e) {
            res.sendError(HttpServletResponse.SC_BAD_REQUEST, e.getMessage());
        }

        res.setStatus(HttpServletResponse.SC_NO_CONTENT);
        return null;
    }

	/**
	 * The group name and server id must together match exactly one agent. The upgrade is only
	 * triggered asynchronously, so 200 means the upgrade was requested, not that it finished.
	 */
	private JsonObject upgradeAgent(RequestContext req, HttpServletResponse res) throws IOException {
		// The gateway context comes from the request and supplies the network manager used to
		// reach the agent's UpgradeService.
		GatewayContext context = req.getGatewayContext();
        if (EAMGatewayHook.getInstance().getControllerHook() == null) {
            res.sendError(HttpServletResponse.SC_FORBIDDEN, "Upgrades can only be invoked from a controller.");
            return null;
        }
        String groupName = req.getParameter("groupName");
        String agentName = req.getParameter("serverid");
        // The group and server id conditions are combined with and, so both must match one agent.
        AgentFilter filter = new AgentFilter();
        filter.and(AgentFilter.GROUPNAME, new StringCondition(groupName, ComparisonOperator.Equal));
        filter.and(AgentFilter.SERVERID, new StringCondition(agentName, ComparisonOperator.Equal));
        var agents = EAMGatewayHook.getInstance().getControllerHook().getAgentModel().queryAgents(filter);
        if (agents.size() != 1) {
            res.sendError(HttpServletResponse.SC_NOT_FOUND, "No matching Agent found in group.");
            return null;
        }
        // The cast requires the agent model to return AgentImpl instances.
        var agent = (AgentImpl) agents.get(0);
        Service<UpgradeService> service = context.getGatewayNetworkManager()
                .getServiceManager()
                .getService(agent.getServerId(), UpgradeService.class);
        // The service must report Available before get() is called; otherwise the answer is 503.
        if (!service.getState().equals(ServiceState.Available)) {
            res.sendError(HttpServletResponse.SC_SERVICE_UNAVAILABLE, "Upgrade Service not available for Agent.");
            return null;
        }
        UpgradeService upgradeService = service.get();
        upgradeService.triggerUpgradeAsync();
        res.setStatus(HttpServletResponse.SC_OK);
        JsonObject json = new JsonObject();
        // Example: groupName "North" and serverid "s" give "Agent upgrade successfully initiated
        // for Agent s in Group North."
        json.addProperty("message", String.format("Agent upgrade successfully initiated for Agent %s in Group %s.",
                agentName, groupName));
        return json;
    }

    /**
     * Assumes the controller hook exists; every caller checks for it before calling this.
     */
    TaskManagerImpl getTaskManager() {
        return EAMGatewayHook.getInstance().getControllerHook().getTaskManager();
    }

    /**
     * Returns the task manager's retry data unchanged as a JsonArray.
     */
    JsonArray retryListHandler(RequestContext req, HttpServletResponse res) throws IOException {
        if (EAMGatewayHook.getInstance().getControllerHook() == null) {
            res.sendError(HttpServletResponse.SC_FORBIDDEN, ERR_NOT_CONTROLLER);
            return null;
        }
        return getTaskManager().getRetryTasks();
    }

    /**
     * Maps every stored status event through the HistoryRecord constructor. Stream.toList makes
     * the returned list unmodifiable.
     */
    List<HistoryRecord> taskHistoryHandler(RequestContext req, HttpServletResponse res) throws IOException {
        if (EAMGatewayHook.getInstance().getControllerHook() == null) {
            res.sendError(HttpServletResponse.SC_FORBIDDEN, ERR_NOT_CONTROLLER);
            return null;
        }
        return getTaskManager().getAllTaskStatusEvents()
                .stream()
                .map(HistoryRecord::new)
                .toList();
    }

    /**
     * "running" is read with Boolean.parseBoolean, so only "true" in any letter case selects
     * running tasks. Anything else, including a missing value, lists tasks in the Scheduled or
     * Suspended state. Tasks in any other state appear in neither list.
     */
    List<ScheduledTaskStatus> scheduledTasksHandler(RequestContext req, HttpServletResponse res) throws IOException {
        if (EAMGatewayHook.getInstance().getControllerHook() == null) {
            res.sendError(HttpServletResponse.SC_FORBIDDEN, ERR_NOT_CONTROLLER);
            return null;
        }
        // Filters the full status list in memory and keeps its order.
        List<ScheduledTaskStatus> taskList = getTaskManager().getTaskStatus();
        List<ScheduledTaskStatus> tasks = new ArrayList<>();
        boolean running = Boolean.parseBoolean(req.getParameter("running"));
        for (ScheduledTaskStatus task: taskList) {
            if (running && task.isRunning()) {
                tasks.add(task);
            } else if (!running && (TaskState.Scheduled.name().equals(task.getTaskState()) ||
                    TaskState.Suspended.name().equals(task.getTaskState()))) {
                tasks.add(task);
            }
        }
        return tasks;
    }

    /**
     * Suspends the named task through the task manager. A false result is answered with 500.
     */
    @Nullable
    Object suspendTaskHandler(RequestContext req, HttpServletResponse res) throws IOException {
        if (EAMGatewayHook.getInstance().getControllerHook() == null) {
            res.sendError(HttpServletResponse.SC_FORBIDDEN, ERR_NOT_CONTROLLER);
            return null;
        }

        // Reads the ':name' path segment. A blank value gives 400.
        String taskName = req.getParameter(PARAM_NAME);
        if(StringUtils.isBlank(taskName)) {
            res.sendError(HttpServletResponse.SC_BAD_REQUEST,
                    PARAM_MISSING_ERR.formatted(PARAM_NAME));
            return null;
        }

        boolean wasSuspended = getTaskManager().suspendTask(taskName);
        if (!wasSuspended) {
            res.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR, "Task could not be suspended");
        }
        res.setStatus(HttpServletResponse.SC_NO_CONTENT);
        return null;
    }

    /**
     * Mirrors suspendTaskHandler but calls resumeTask.
     */
    @Nullable
    Object resumeTaskHandler(RequestContext req, HttpServletResponse res) throws IOException {
        if (EAMGatewayHook.getInstance().getControllerHook() == null) {
            res.sendError(HttpServletResponse.SC_FORBIDDEN, ERR_NOT_CONTROLLER);
            return null;
        }

        String taskName = req.getParameter(PARAM_NAME);
        if(StringUtils.isBlank(taskName)) {
            res.sendError(HttpServletResponse.SC_BAD_REQUEST,
                    PARAM_MISSING_ERR.formatted(PARAM_NAME));
            return null;
        }

        boolean wasResumed = getTaskManager().resumeTask(taskName);
        if (!wasResumed) {
            res.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR, "Task could not be resumed");
        }
        res.setStatus(HttpServletResponse.SC_NO_CONTENT);
        return null;
    }

    /**
     * Deletion is tried first. Only a task that maybeDeleteTask did not remove is then cancelled.
     */
    @Nullable
    Object cancelTaskHandler(RequestContext req, HttpServletResponse res) throws IOException {
        if (EAMGatewayHook.getInstance().getControllerHook() == null) {
            res.sendError(HttpServletResponse.SC_FORBIDDEN, ERR_NOT_CONTROLLER);
            return null;
        }

        String taskName = req.getParameter(PARAM_NAME);
        if (StringUtils.isBlank(taskName)) {
            res.sendError(HttpServletResponse.SC_BAD_REQUEST, PARAM_MISSING_ERR.formatted(PARAM_NAME));
            return null;
        }
        // true means the task was removed outright, and cancelTask is then not called. Only a
        // false from both calls gives 500.
        boolean wasTaskDeleted = getTaskManager().maybeDeleteTask(taskName);
        if (!wasTaskDeleted) {
            boolean wasCancelled = getTaskManager().cancelTask(taskName);
            if (!wasCancelled) {
                res.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR, "Task could not be cancelled");
            }
        }
        res.setStatus(HttpServletResponse.SC_NO_CONTENT);
        return null;
    }

    /**
     * retry stays false unless the query parameter is present and parses as true.
     * ForcedTaskExistsException maps to 409, and IllegalArgumentException maps to 404.
     */
    @Nullable
    Object forceExecutionHandler(RequestContext req, HttpServletResponse res) throws IOException {
        if (EAMGatewayHook.getInstance().getControllerHook() == null) {
            res.sendError(HttpServletResponse.SC_FORBIDDEN, ERR_NOT_CONTROLLER);
            return null;
        }

        String taskName = req.getParameter(PARAM_NAME);
        String taskOwner = req.getParameter(PARAM_OWNER);
        boolean retry = false;
        // The blank check comes first, so an absent retry keeps false. "TRUE" gives true, while
        // "yes" gives false.
        if (!StringUtils.isBlank(req.getParameter(PARAM_RETRY))) {
            retry = Boolean.parseBoolean(req.getParameter(PARAM_RETRY));
        }

        // name is checked before owner, so a request missing both reports name.
        if (StringUtils.isBlank(taskName)) {
            res.sendError(HttpServletResponse.SC_BAD_REQUEST, PARAM_MISSING_ERR.formatted(PARAM_NAME));
            return null;
        }
        if (StringUtils.isBlank(taskOwner)) {
            res.sendError(HttpServletResponse.SC_BAD_REQUEST, PARAM_MISSING_ERR.formatted(PARAM_OWNER));
            return null;
        }

        try {
            // A false result means the task could not be rescheduled, which is answered with 500.
            // The two caught exceptions map to 409 and 404 as described above.
            boolean wasRescheduled = getTaskManager().forceImmediateExecution(taskName, taskOwner, retry);
            if (!wasRescheduled) {
                res.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR,
                        "Task could not be rescheduled to run immediately");
            }
        } catch (TaskManagerImpl.ForcedTaskExistsException e) {
            res.sendError(HttpServletResponse.SC_CONFLICT, e.getMessage());
        } catch (IllegalArgumentException e) {
            res.sendError(HttpServletResponse.SC_NOT_FOUND, e.getMessage());
        }

        res.setStatus(HttpServletResponse.SC_NO_CONTENT);
        return null;
    }

    /**
     * Deleting the retry file is what allows the task to be forced again. If the file does not
     * exist, the answer is 404.
     */
    @Nullable
    private Object clearTaskRetryData(RequestContext req, HttpServletResponse res) throws IOException {
        if (EAMGatewayHook.getInstance().getControllerHook() == null) {
            res.sendError(HttpServletResponse.SC_FORBIDDEN, ERR_NOT_CONTROLLER);
            return null;
        }

        String taskName = req.getParameter(PARAM_NAME);
        if (StringUtils.isBlank(taskName)) {
            res.sendError(HttpServletResponse.SC_BAD_REQUEST, PARAM_MISSING_ERR.formatted(PARAM_NAME));
            return null;
        }

        // The task manager derives the retry file path from the task name.
        Path retryPath = getTaskManager().getRetryFilePath(taskName);
        if (!Files.exists(retryPath)) {
            res.sendError(HttpServletResponse.SC_NOT_FOUND, "Task retry file not found.");
        } else {
            // Files.delete throws NoSuchFileException if the file disappears after the exists
            // check, and that IOException leaves the handler.
            Files.delete(retryPath);
        }
        res.setStatus(HttpServletResponse.SC_NO_CONTENT);
        return null;
    }

    /**
     * The example builders only feed the OpenAPI description. No handler reads them.
     */
    private JsonArray quarantinedAgentExample() {
        JsonArray jsonArray = new JsonArray();
        jsonArray.add("_0:0:MyAgent");
        return jsonArray;
    }


    @Nullable
    private JsonArray getArchivedModules(RequestContext req, HttpServletResponse resp) throws IOException {
        if (EAMGatewayHook.getInstance().getControllerHook() == null) {
            resp.sendError(HttpServletResponse.SC_FORBIDDEN, ERR_NOT_CONTROLLER);
            return null;
        }

        JsonArray jsonArray = new JsonArray();
        try {
            // Reads every archived module from the Archiver singleton. Any failure in this block
            // is rewrapped as IOException.
            List<ArchivedFile> modules = Archiver.getInstance().getModules();
            // Paths are reported relative to the archive root under "modules", for example
            // "modules/X__1.0__.modl". Path.toString uses the platform separator, so on Windows
            // the separator is a backslash.
            Path archiveDir = Path.of("modules");
            for (ArchivedFile module : modules) {
                JsonObject moduleJson = new JsonObject();
                // A module without a simple name or version is still listed, with "unknown" in
                // that field.
                moduleJson.addProperty(KEY_NAME, module.getSimpleName().orElse("unknown"));
                moduleJson.addProperty(KEY_FILEPATH, archiveDir.resolve(module.getTheFile().getName()).toString());
                String version = module.getVersion().map(Version::getBasicString).orElse("unknown");
                moduleJson.addProperty(KEY_VERSION, version);
                jsonArray.add(moduleJson);
            }
        } catch (Exception e) {
            throw new IOException(e);
        }
        return jsonArray;
    }

    /**
     * One entry in the shape getArchivedModules builds: name, filePath and version.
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
     * Lists the archived backups of each requested agent, together with the modules each backup
     * needs. Name and path are built from the descriptive agent name and the archive date
     * formatted as yyyyMMdd_HHmmss. With no date the text "unknown" is used: agent "a" gives name
     * "a.gwbk" and filePath "a/unknown/backup.gwbk".
     */
    @Nullable
    private JsonArray getArchivedGwbks(RequestContext req, HttpServletResponse resp) throws IOException {
        if (EAMGatewayHook.getInstance().getControllerHook() == null) {
            resp.sendError(HttpServletResponse.SC_FORBIDDEN, "This operation can only be performed when EAM is configured as a controller.");
            return null;
        }
        // Required comma-separated list; a blank value gives 400.
        String serverIdsParam = req.getParameter(PARAM_SERVER_IDS);
        if (StringUtils.isBlank(serverIdsParam)) {
            resp.sendError(HttpServletResponse.SC_BAD_REQUEST, "No serverids specified as a query parameter");
            return null;
        }
        // SimpleDateFormat keeps mutable state and must not be shared between threads, so one
        // instance is built per request.
        var df = new SimpleDateFormat("yyyyMMdd_HHmmss");
        // Two name forms: "<agent>-<date>.gwbk" when the backup has a date and "<agent>.gwbk" when
        // it does not.
        var formattedName = "%s-%s.gwbk";
        var formattedNameNoDate = "%s.gwbk";
        JsonArray jsonArray = new JsonArray();
        // Pieces are not trimmed, so a space after a comma stays part of the id passed to
        // fromString.
        String[] serverIds = serverIdsParam.split(",");
        for (String serverIdStr : serverIds) {
            ServerId serverId = ServerId.fromString(serverIdStr);
            // An unparseable id aborts the whole request with InvalidParameterException, even
            // after earlier ids have produced entries.
            if (serverId == null) {
                throw new InvalidParameterException("Invalid serverid %s".formatted(serverIdStr));
            }
            // Only archived files named backup.gwbk for this agent are listed.
            List<ArchivedFile> files = Archiver.getInstance().getAgentFiles(serverId, "backup.gwbk");
            for (ArchivedFile gwbk : files) {
                JsonObject gwbkJson = new JsonObject();
                String agentName = serverId.toDescriptiveString();
                // The formatted date is also a folder segment in filePath, so name and path stay
                // in step.
                String archiveDate = gwbk.getArchiveDate().map(df::format).orElse("unknown");
                gwbkJson.addProperty(KEY_ARCHIVE_DATE, archiveDate);
                if (UNKNOWN.equals(archiveDate)) {
                    gwbkJson.addProperty(KEY_NAME, formattedNameNoDate.formatted(agentName));
                } else {
                    gwbkJson.addProperty(KEY_NAME, formattedName.formatted(agentName, archiveDate));
                }
                gwbkJson.addProperty(KEY_FILEPATH, Path.of(agentName, archiveDate, gwbk.getTheFile().getName()).toString());
                // This returns null after it has already sent 500. The handler then returns null
                // as well, dropping any entries built so far.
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
     * Lists the modules from the manifest archived with the same date as the backup. A module
     * whose CRC matches no archived .modl reports version "MISSING", since the module archive
     * holds no copy of it. A null manifest yields an empty array.
     */
    private JsonArray getModulesForBackup(ServerId serverId, ArchivedFile gwbk, HttpServletResponse resp) throws IOException {
        // All manifest.xml files archived for the agent. The one whose date matches the backup is
        // picked below.
        List<ArchivedFile> manifests = Archiver.getInstance().getAgentFiles(serverId, "manifest.xml");
        JsonArray moduleArray = new JsonArray();
        // CRCs of every archived .modl. They are read again for each backup processed.
        List<Long> archivedCrc = new ArrayList<>();
        Manifest manifest;
        try {
            List<ArchivedFile> archivedModules = Archiver.getInstance().getModules();
            for (ArchivedFile archivedFile : archivedModules) {
                archivedCrc.add(archivedFile.getCrc());
            }
             // Manifests are paired with backups by comparing their archive dates as Optional
             // values. Two undated files therefore match each other, and the first undated
             // manifest is used for every undated backup.
             manifest = Manifest.parseFile(manifests.stream().filter(f -> f.getArchiveDate().equals(gwbk.getArchiveDate()))
                    .map(ArchivedFile::getTheFile).findFirst().orElse(null));
        } catch (Exception e) {
            // On a read failure this sends 500 and returns null to its caller.
            resp.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR,
                    "Error reading manifest file for %s: %s".formatted(gwbk.getTheFile().getName(), e.getMessage()));
            return null;
        }
        // A backup with no matching manifest still appears, with an empty modules array.
        if (manifest != null) {
            List<Manifest.InstalledModule> modules = manifest.getModules();
            for (Manifest.InstalledModule manifestModule : modules) {
                JsonObject module = new JsonObject();
                // The EAM module's own entry is left out of the list.
                if ("com.garvozo.eam".equals(manifestModule.getId())) {
                    continue;
                }
                module.addProperty(KEY_NAME, manifestModule.getName());
                // List.contains compares the boxed CRCs with equals, that is, by value. A match
                // gives the manifest's module version string, and no match gives "MISSING".
                module.addProperty(KEY_VERSION, archivedCrc.contains(manifestModule.getCrc()) ? manifestModule.getModuleVersion().toString() : "MISSING");
                moduleArray.add(module);
            }
        }
        return moduleArray;
    }

    /**
     * Shape of one backup entry with its nested module list, as getArchivedGwbks and
     * getModulesForBackup build it.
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
     * Gathers installation data from each listed agent to prepare a remote upgrade. Each id is
     * trimmed. String.split drops trailing empty pieces, so "a,b," is accepted. "a,,b" and ",a"
     * contain a blank piece and abort with InvalidParameterException.
     */
    @Nullable
    private JsonObject getAgentUpgradeInfo(RequestContext req, HttpServletResponse resp) throws IOException {
        if (EAMGatewayHook.getInstance().getControllerHook() == null) {
            resp.sendError(HttpServletResponse.SC_FORBIDDEN, ERR_NOT_CONTROLLER);
            return null;
        }
        // A missing or blank serverids value gives 400.
        String serverIdsParam = req.getParameter(PARAM_SERVER_IDS);
        if (StringUtils.isBlank(serverIdsParam)) {
            resp.sendError(HttpServletResponse.SC_BAD_REQUEST, "No serverids specified as a query parameter");
            return null;
        }

        // Ids go into a set, so a repeated id is queried only once.
        Set<ServerId> selected = new HashSet<>();
        String[] items = serverIdsParam.split(",");
        for (String item : items) {
            if (StringUtils.isBlank(item)) {
                throw new InvalidParameterException("Invalid serverid: %s".formatted(item));
            }
            ServerId serverId = ServerId.fromString(item.trim());
            // A null from fromString is treated as unparseable. The error message quotes the
            // untrimmed piece.
            if (serverId == null) {
                throw new InvalidParameterException("Invalid serverid: %s".formatted(item));
            }
            selected.add(serverId);
        }
        // Per-agent failures are reported inside the reply, not as an HTTP status.
        return archServiceCall(selected);
    }


    /**
     * Returns one object per server, keyed by descriptive name, each carrying a "result" string.
     * The checks run in this order: known agent, connected, UpgradeService available, then the
     * remote call. Only the first failing check is reported. Two ids with the same descriptive
     * name share one key, and the later one replaces the earlier.
     */
    private JsonObject archServiceCall(Set<ServerId> selectedServers) {

        // The context supplies both the server states and the ServiceManager used below.
        GatewayContext context = EAMGatewayHook.getInstance().getContext();
        var ret = new JsonObject();
        for (var server : selectedServers) {
            // Every entry starts with the encoded id under "serverid", whatever its result.
            var values = new JsonObject();
            values.addProperty(PARAM_SERVER_ID, server.toEncodedString());
            // The server state is read for every id, even one the agent model does not know.
            ServerState state = context.getGatewayNetworkManager().getServerState(server);
            Agent theAgent = EAMGatewayHook.getInstance().getControllerHook().getAgentModel().getAgent(server, false);
            if (theAgent == null) {
                values.addProperty(KEY_RESULT, "Agent not found");
            } else if (state != ServerState.Connected) {
                values.addProperty(KEY_RESULT, ERR_NOT_CONNECTED);
            } else {
                ServiceManager sm = context.getGatewayNetworkManager().getServiceManager();
                // The remote service state is checked before getService, so a call is made only
                // when the service reports Available.
                ServiceState svcState = sm.getRemoteServiceState(server, UpgradeService.class);
                if (svcState != ServiceState.Available) {
                    values.addProperty(KEY_RESULT, "UpgradeService not available");
                } else {
                    try {
                        // Fetches the agent's installation data as a JSON string. Any exception
                        // from here through the merge lands in the catch below.
                        UpgradeService us = sm.getService(server, UpgradeService.class).get();
                        String jsonStr = us.getInstallationInfo();
                        // A reply that is not a JSON object throws ClassCastException, which the
                        // catch below handles like any other failure.
                        var remoteValues = (JsonObject) JsonParser.parseString(jsonStr);
                        // Remote fields are merged over the local ones, so a remote "serverid"
                        // replaces ours. "result" is added afterwards and always wins.
                        for (var entry : remoteValues.entrySet()) {
                            values.add(entry.getKey(), entry.getValue());
                        }
                        // A missing "arch", or "unknown" in any letter case, is reported as a
                        // failure even when the call itself worked.
                        if (values.has("arch") && !"unknown".equalsIgnoreCase(values.get("arch").getAsString())) {
                            values.addProperty(KEY_RESULT, "Success");
                        } else {
                            values.addProperty(KEY_RESULT, "Cannot determine system architecture");
                        }

                    } catch (Exception e) {
                        // A failed call on an agent whose trial has expired is reported as that
                        // expiry instead of the exception message.
                        if (theAgent.agentTrialExpired()) {
                            values.addProperty(KEY_RESULT, "Trial period is expired on agent");
                        } else {
                            values.addProperty(KEY_RESULT, "Exception thrown: " + e.getMessage());
                        }
                    }
                }
            }
            ret.add(server.toDescriptiveString(), values);
        }
        return ret;
    }

    /**
     * Shows both outcomes: a successful entry carrying the merged remote fields, and a failed one
     * holding only serverid and result.
     */
    private JsonObject upgradeInfoExample() {
        JsonArray jsonArray = new JsonArray();
        JsonObject module = new JsonObject();
        module.addProperty("moduleDesc", "Provides alarm notifications via email.");
        module.addProperty("moduleVersion", "6.1.20");
        module.addProperty("moduleName", "Alarm Notification");
        module.addProperty("moduleId", "com.garvozo.alarm-notification");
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
        agent2.addProperty(KEY_RESULT, ERR_NOT_CONNECTED);
        JsonObject ret = new JsonObject();
        ret.add("agent", agent1);
        ret.add("agent2", agent2);
        return SchemaUtil.builder().example(ret).build();
    }

    /**
     * Copies an archived module into a fresh temp folder. filePath is relative to the archive
     * root, as listed by archived-modules, for example "modules/X__1.0__.modl". Only its last
     * segment, "X__1.0__.modl", becomes the temp file name.
     */
    @Nullable
    private JsonObject storeModuleFileFromArchive(RequestContext req, HttpServletResponse resp) throws IOException {
        if (EAMGatewayHook.getInstance().getControllerHook() == null) {
            resp.sendError(HttpServletResponse.SC_FORBIDDEN, ERR_NOT_CONTROLLER);
            return null;
        }

        Map<String, String[]> paramMap = req.getRequest().getParameterMap();
        // Only the first value of a repeated parameter is used. An absent parameter becomes "" and
        // is rejected below. The same pattern is used by every handler that reads getParameterMap.
        String filePath = paramMap.get(KEY_FILEPATH) != null ? String.valueOf(paramMap.get(KEY_FILEPATH)[0]) : "";

        if (filePath.isEmpty()) {
            resp.sendError(HttpServletResponse.SC_BAD_REQUEST, ERR_MISSING_FILE);
            return null;
        }
        // filePath is resolved against the absolute archive root, the same base the
        // archived-modules paths are relative to.
        Path modulePath = SecurePathUtils.resolvePath(
                Archiver.getInstance().getArchivePath().toPath().toAbsolutePath(), filePath);
        // The resolved absolute path is handed to the Archiver as a string. The try closes the
        // archive stream after storeTempModule has copied it.
        try (InputStream archivedModule = Archiver.getInstance().getModule(modulePath.toString())) {
            // Only the last path segment names the temp copy.
            return storeTempModule(Path.of(filePath).getFileName().toString(), archivedModule, resp);
        }
    }

    /**
     * The .modl arrives as the raw request body. The filename query parameter only names the
     * stored copy, after FileUtil.stripIllegalCharacters has been applied to it.
     */
    @Nullable
    private JsonObject storeModuleFile(RequestContext req, HttpServletResponse resp) throws IOException {
        if (EAMGatewayHook.getInstance().getControllerHook() == null) {
            resp.sendError(HttpServletResponse.SC_FORBIDDEN, ERR_NOT_CONTROLLER);
            return null;
        }

        Map<String, String[]> paramMap = req.getRequest().getParameterMap();
        String fileName = paramMap.get(KEY_FILENAME) != null ? String.valueOf(paramMap.get(KEY_FILENAME)[0]) : "";

        if (fileName.isEmpty()) {
            resp.sendError(HttpServletResponse.SC_BAD_REQUEST, "Missing parameter: fileName");
            return null;
        }
        // storeTempModule copies the request body stream, which is not closed here.
        return storeTempModule(FileUtil.stripIllegalCharacters(fileName),
               req.getRequest().getInputStream(), resp);
    }

    /**
     * Copies an uploaded module into a fresh temp folder and reports whether its EULA and its
     * certificate still need to be accepted. Every path in the result is relative to the temp
     * folder's parent. A folder "abc" holding "My.modl" gives modlFile "abc/My.modl". The
     * module-eula, module-cert and delete-temp-folder routes take such paths back. When module.xml
     * cannot be read, this sends 400 and returns null, and the copied file stays in its folder.
     */
    private JsonObject storeTempModule(String fileName, InputStream inputStream,
                                       HttpServletResponse resp) throws IOException {
        var ret = new JsonObject();
        // Each upload gets its own folder from newEAMTempFolder.
        var tempFolder = EAMHelper.newEAMTempFolder();
        // The relative path "<folder>/<fileName>" is returned later as modlFile.
        var relativePath = Path.of(tempFolder.getName(), fileName);
        // The relative path goes back through SecurePathUtils.resolvePath against the absolute
        // parent folder. Every other route that accepts a caller-supplied file path resolves it
        // the same way, so keep this step when changing how the name is built.
        var modlFile = SecurePathUtils.resolvePath(tempFolder.getParentFile().toPath().toAbsolutePath(), relativePath).toFile();
        // Declared outside the try, so the module info is still available after the file streams
        // close.
        ModuleInfo moduleInfo;
        try (FileOutputStream fileOutputStream = new FileOutputStream(modlFile)) {
            // FileOutputStream does not buffer, so the copied bytes are already in the file when
            // readModuleInfo opens it, even though the stream is still open.
            IOUtils.copy(inputStream, fileOutputStream);
            // Reads module.xml from the copied file; null means the descriptor is missing or
            // unreadable.
            moduleInfo = ModuleUtil.readModuleInfo(modlFile);
            if (moduleInfo == null) {
                resp.sendError(HttpServletResponse.SC_BAD_REQUEST,"module.xml missing or unreadable");
                return null;
            }
            // A null hash means the module has no license to accept.
            var licenseHash = ModuleUtil.readModuleLicenseHash(modlFile, moduleInfo);
            boolean licenseMatch = false;
            // With no license hash, the EULA counts as matched and needsEulaAcceptance is false.
            if (licenseHash != null) {
                // Do we have this signature?
                NamedResourceHandler<EamModuleEula> handler = EAMGatewayHook.getInstance().getControllerHook().getModuleEulaHandler();
                List<DecodedResource<EamModuleEula>> resources = handler.getResources();
                // Scans every stored EULA acceptance, and the first match ends the search.
                for (var resource : resources) {
                    EamModuleEula moduleEula = resource.config();
                    // A stored acceptance counts only when both the module id and the CRC match. A
                    // module whose license yields a different CRC therefore asks for acceptance
                    // again, even if its id was accepted before.
                    if (moduleEula.getModuleId().equals(moduleInfo.getId()) && moduleEula.getCrc() == licenseHash) {
                        licenseMatch = true;
                        break;
                    }
                }
            } else {
                licenseMatch = true;
            }
            // The eula needs acceptance if the module has a license that no stored resource matches
            ret.addProperty(KEY_NEEDS_EULA, !licenseMatch);
            if (!licenseMatch) {
                // license.html is written beside the .modl, so moduleEulaFile shares modlFile's
                // folder prefix, for example "abc/license.html". It is only written and reported
                // when acceptance is needed.
                File tempEula = new File(tempFolder, "license.html");
                try (FileOutputStream fos = new FileOutputStream(tempEula)) {
                    // Extracts the entry named by moduleInfo.getLicenseFile() into license.html.
                    GatewayUtils.unzipFile(modlFile, fos, moduleInfo.getLicenseFile());
                    ret.addProperty("moduleEulaFile", Path.of(tempFolder.getName(), tempEula.getName()).toString());
                }
            }
            boolean oldStyleSignature;
            boolean sigPropsExists;
            boolean p7bExists;
            // The zip is only probed for entry names and is closed before any certificate lookup.
            try (ZipFile moduleZip = new ZipFile(modlFile)) {
                // A module with a "module-signatures" entry is treated as matched without any
                // certificate lookup, even if the newer entries are also present, because this branch
                // is tested first.
                oldStyleSignature = GatewayUtils.zipEntryExists(moduleZip, "module-signatures");
                sigPropsExists = GatewayUtils.zipEntryExists(moduleZip, "signatures.properties");
                p7bExists = GatewayUtils.zipEntryExists(moduleZip, "certificates.p7b");
            }
            // The newer signature form needs both signatures.properties and certificates.p7b. A
            // module with only one of them falls through to the last else and is also treated as
            // matched.
            boolean newStyleSignature = sigPropsExists && p7bExists;

            boolean certMatch;
            if (oldStyleSignature) {
                certMatch = true;
            } else if (newStyleSignature) {
                // Fingerprint of the module's certificate, compared below with the stored
                // thumbprints.
                var providedThumbprint = ModuleUtil.getCertFingerprint(modlFile);
                // An empty fingerprint skips the lookup and counts as matched.
                if (providedThumbprint.length > 0) {
                    NamedResourceHandler<EamModuleCertificate> handler =
                            EAMGatewayHook.getInstance().
                                    getControllerHook().
                                    getModuleCertHandler();
                    List<DecodedResource<EamModuleCertificate>> resources = handler.getResources();
                    // Arrays.equals compares bytes, so any stored certificate with the same
                    // thumbprint counts as accepted.
                    certMatch = resources.stream()
                            .anyMatch(resource -> Arrays.equals(providedThumbprint, resource.config().getThumbprint()));
                } else {
                    certMatch = true;
                }
            } else {
                certMatch = true;
            }
            ret.addProperty(KEY_NEEDS_CERT, !certMatch);
            if (!certMatch) {
                // The certificate is extracted under its archive entry name, giving a
                // moduleCertFile such as "abc/certificates.p7b".
                File moduleCert = new File(tempFolder, "certificates.p7b");
                try (FileOutputStream fos = new FileOutputStream(moduleCert)) {
                    // Copies the certificates.p7b entry out of the .modl.
                    GatewayUtils.unzipFile(modlFile, fos, "certificates.p7b");
                    ret.addProperty("moduleCertFile", Path.of(tempFolder.getName(), "certificates.p7b").toString());
                }
            }
        }
        // moduleInfo is non-null here, because the null case already returned inside the try.
        var moduleInfoJson = new JsonObject();
        // Module details are reported whether or not any acceptance is needed.
        moduleInfoJson.addProperty("id", moduleInfo.getId());
        moduleInfoJson.addProperty(KEY_NAME, moduleInfo.getName());
        moduleInfoJson.addProperty(KEY_DESCRIPTION, moduleInfo.getDescription());
        moduleInfoJson.addProperty(KEY_VERSION, moduleInfo.getVersion().toString());
        moduleInfoJson.addProperty("requiredIgnitionVersion", moduleInfo.getRequiredIgnitionVersion().toString());
        moduleInfoJson.addProperty("isFree", moduleInfo.isFree());
        moduleInfoJson.addProperty("isSelfSigned", moduleInfo.isSelfSigned());

        ret.add("moduleInfo", moduleInfoJson);
        // Relative path of the copied module. Its folder prefix is the value delete-temp-folder
        // expects.
        ret.addProperty("modlFile", relativePath.toString());
        return ret;
    }

    /**
     * Example with both acceptance flags true, so both optional file fields appear.
     */
    private JsonObject storeModuleFileExample() {
        var ret = new JsonObject();
        ret.addProperty("modlFile", "e5335833-2e9e-4bb5-b6d4-d446e3cf4cf6/Perspective-signed.modl");
        ret.addProperty(KEY_NEEDS_EULA, true);
        ret.addProperty("moduleEulaFile", "e5335833-2e9e-4bb5-b6d4-d446e3cf4cf6/license.html");
        ret.addProperty(KEY_NEEDS_CERT, true);
        ret.addProperty("moduleCertFile", "e5335833-2e9e-4bb5-b6d4-d446e3cf4cf6/certificates.p7b");

        var moduleInfo = new JsonObject();
        moduleInfo.addProperty("id", "com.garvozo.perspective");
        moduleInfo.addProperty(KEY_NAME, "Perspective");
        moduleInfo.addProperty(KEY_DESCRIPTION, "A module that provides modern, responsive html based graphical interfaces for Ignition projects.");
        moduleInfo.addProperty(KEY_VERSION, "2.3.0.2024121110");
        moduleInfo.addProperty("requiredIgnitionVersion", "8.3.0");
        moduleInfo.addProperty("isFree", false);
        moduleInfo.addProperty("isSelfSigned", false);

        ret.add("moduleInfo", moduleInfo);

        return SchemaUtil.builder().example(ret).build();
    }

    /**
     * Reads a temp certificate file and returns details of its first certificate. Every failure,
     * including a missing file or an empty chain, surfaces as NotAvailableException. This handler
     * does not turn that into a status code itself.
     */
    private ModuleCertificate getModuleCert(RequestContext req, HttpServletResponse resp) throws IOException {
        if (EAMGatewayHook.getInstance().getControllerHook() == null) {
            resp.sendError(HttpServletResponse.SC_FORBIDDEN, ERR_NOT_CONTROLLER);
            return null;
        }

        Map<String, String[]> paramMap = req.getRequest().getParameterMap();
        String certFilePath = paramMap.get(KEY_FILEPATH) != null ? String.valueOf(paramMap.get(KEY_FILEPATH)[0]) : "";

        if (certFilePath.isEmpty()) {
            resp.sendError(HttpServletResponse.SC_BAD_REQUEST, ERR_MISSING_FILE);
            return null;
        }

        // The base for every temp-relative path that the file routes accept.
        var tempFolder = EAMHelper.getEAMTaskTempFolder();
        // The caller's filePath, such as "abc/certificates.p7b", is resolved under that base.
        var certFile = SecurePathUtils.resolvePath(tempFolder.toPath().toAbsolutePath(), certFilePath).toFile();
        try (var fis = new FileInputStream(certFile)) {
            List<X509Certificate> certificates = SecurityUtils.parseX509Certificates(fis);
            if (certificates.isEmpty()) {
                // This is thrown inside the try, so the catch below rewraps it. Callers see "Error
                // reading module certificate" with this exception as the cause.
                throw new NotAvailableException("Module certificate not found");
            }
            // Only the first certificate of the chain is described.
            return ModuleCertificate.from(certificates.get(0));
        } catch (Exception e) {
            throw new NotAvailableException("Error reading module certificate", e);
        }
    }

    private JsonObject getModuleCertExample() {
        var ret = new JsonObject();
        ret.addProperty("thumbprint", "1ac6a3849fb9aa609a319b79e4fa977e0388b8ce");
        ret.addProperty("notValidBefore", "Dec 13, 2024, 4:12:53 PM");
        ret.addProperty("notValidAfter", "Dec 13, 2029, 4:12:53 PM");
        ret.addProperty("subjectName", "MyCertificate");
        ret.addProperty("issuerName", "MyRootCA");

        return SchemaUtil.builder().example(ret).build();
    }

    /**
     * Accepts the first certificate of the uploaded chain by storing its thumbprint and common
     * name. storeTempModule compares later uploads against the stored thumbprint by content.
     */
    @Nullable
    private Object acceptModuleCert(RequestContext req, HttpServletResponse resp) throws IOException {
        if (EAMGatewayHook.getInstance().getControllerHook() == null) {
            resp.sendError(HttpServletResponse.SC_FORBIDDEN, ERR_NOT_CONTROLLER);
            return null;
        }

        Map<String, String[]> paramMap = req.getRequest().getParameterMap();
        String filePath = paramMap.get(KEY_FILEPATH) != null ? String.valueOf(paramMap.get(KEY_FILEPATH)[0]) : "";

        if (filePath.isEmpty()) {
            resp.sendError(HttpServletResponse.SC_BAD_REQUEST, ERR_MISSING_FILE);
            return null;
        }

        var tempFolder = EAMHelper.getEAMTaskTempFolder();
        var certFile = SecurePathUtils.resolvePath(tempFolder.toPath().toAbsolutePath(), filePath).toFile();
        // FileUtils.readFileToByteArray throws IOException when the file is missing, and that
        // exception leaves the handler.
        byte[] certBytes = FileUtils.readFileToByteArray(certFile);
        List<X509Certificate> certChain;
        try {
            certChain = SecurityUtils.parseX509Certificates(certBytes);
        } catch (CertificateException e) {
            throw new IOException("CertificateException thrown when parsing module certificate file", e);
        }

        // The first certificate is the one we want
        if (certChain.isEmpty()) {
            // An empty chain is answered with 400 rather than an exception, since there is no
            // first certificate to take.
            resp.sendError(HttpServletResponse.SC_BAD_REQUEST, "Certificate chain is empty");
            return null;
        }
        byte[] thumbprint;
        try {
            // Uses the first certificate of the chain; a CertificateEncodingException while
            // reading its thumbprint becomes IOException.
            thumbprint = SecurityUtils.getCertificateThumbprintBytes(certChain.get(0));
        } catch (CertificateEncodingException e) {
            throw new IOException("Exception thrown while extracting certificate thumbprint", e);
        }
        // The common name goes into both the resource and its name.
        var subjectName = GatewayUtils.getCertCommonName(certChain.get(0), false);

        var handler = EAMGatewayHook.getInstance().getControllerHook().getModuleCertHandler();
        var newResource = new EamModuleCertificate(thumbprint, subjectName);
        // The name joins the subject and the hex thumbprint as "<subject>_<hex>". Accepting the
        // same certificate twice therefore asks for the same name again.
        var newName = String.format("%s_%s", subjectName, HexUtils.convert(thumbprint));
        try {
            // A PushException while saving the resource becomes IOException.
            handler.create(newName, newResource);
        } catch (PushException e) {
            throw new IOException("Could not save new ModuleCertificate resource", e);
        }
        resp.setStatus(HttpServletResponse.SC_NO_CONTENT);
        return null;
    }

    /**
     * Streams the stored license file unchanged, and the route declares it as text/html. Returning
     * null leaves nothing further to render after the bytes are written.
     */
    private Object getModuleEula(RequestContext req, HttpServletResponse resp) throws IOException {
        if (EAMGatewayHook.getInstance().getControllerHook() == null) {
            resp.sendError(HttpServletResponse.SC_FORBIDDEN, ERR_NOT_CONTROLLER);
            return null;
        }

        Map<String, String[]> paramMap = req.getRequest().getParameterMap();
        String licenseFilePath = paramMap.get(KEY_FILEPATH) != null ? String.valueOf(paramMap.get(KEY_FILEPATH)[0]) : "";

        if (licenseFilePath.isEmpty()) {
            resp.sendError(HttpServletResponse.SC_BAD_REQUEST, ERR_MISSING_FILE);
            return null;
        }
        var tempFolder = EAMHelper.getEAMTaskTempFolder();
        // Resolved under the temp root like the other file routes.
        var licenseFile = SecurePathUtils.resolvePath(tempFolder.toPath().toAbsolutePath(), licenseFilePath).toFile();

        try (FileInputStream fis = new FileInputStream(licenseFile)) {
            // Copies the whole file into the response body. The try closes only the file stream.
            fis.transferTo(resp.getOutputStream());
        }
        return null;
    }

    /**
     * Records an accepted EULA as the module id plus the CRC of the license file. storeTempModule
     * matches on exactly this pair. Both moduleId and filePath are required. moduleId is checked
     * first, so a request missing both reports moduleId.
     */
    @Nullable
    private Object acceptModuleEula(RequestContext req, HttpServletResponse resp) throws IOException {
        if (EAMGatewayHook.getInstance().getControllerHook() == null) {
            resp.sendError(HttpServletResponse.SC_FORBIDDEN, ERR_NOT_CONTROLLER);
            return null;
        }

        Map<String, String[]> paramMap = req.getRequest().getParameterMap();
        String moduleId = paramMap.get(KEY_MODULEID) != null ? String.valueOf(paramMap.get(KEY_MODULEID)[0]) : "";
        if (moduleId.isEmpty()) {
            resp.sendError(HttpServletResponse.SC_BAD_REQUEST, "Missing parameter: moduleId");
            return null;
        }

        String licenseFilePath = paramMap.get(KEY_FILEPATH) != null ? String.valueOf(paramMap.get(KEY_FILEPATH)[0]) : "";

        if (licenseFilePath.isEmpty()) {
            resp.sendError(HttpServletResponse.SC_BAD_REQUEST, ERR_MISSING_FILE);
            return null;
        }
        var tempFolder = EAMHelper.getEAMTaskTempFolder();
        // Same temp-root resolution as getModuleEula.
        var licenseFile = SecurePathUtils.resolvePath(tempFolder.toPath().toAbsolutePath(), licenseFilePath).toFile();
        byte[] fileBytes = FileUtils.readFileToByteArray(licenseFile);
        // The CRC covers the full license bytes. Its value is what storeTempModule later compares
        // with the license hash of a new upload.
        var crc = ModuleUtil.calculateLicenseCrc(fileBytes);

        var resource = new EamModuleEula(moduleId, crc.getValue());
        var handler = EAMGatewayHook.getInstance().getControllerHook().getModuleEulaHandler();
        var newName = moduleId;
        // Names of all existing EULA resources, used to find a free name.
        List<String> names = handler.getResources().stream().map(DecodedResource::name).toList();
        int acc = 1;
        // Resource names must be unique, so a numeric suffix is appended until a free name is
        // found. With "m" and "m 1" taken, the new name is "m 2". The list of taken names is read
        // once, before the loop.
        while (names.contains(newName)) {
            newName=String.format("%s %s", moduleId, acc++);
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
     * deleteQuietly ignores a missing folder and any deletion error, so this answers 204 whenever
     * folderPath is given. The expected value is the folder prefix returned by an upload route,
     * for example "abc" from "abc/My.modl".
     */
    @Nullable
    private Object deleteTempFolder(RequestContext req, HttpServletResponse resp) throws IOException {
        if (EAMGatewayHook.getInstance().getControllerHook() == null) {
            resp.sendError(HttpServletResponse.SC_FORBIDDEN, ERR_NOT_CONTROLLER);
            return null;
        }

        Map<String, String[]> paramMap = req.getRequest().getParameterMap();
        String folderPath = paramMap.get(KEY_FOLDERPATH) != null ? String.valueOf(paramMap.get(KEY_FOLDERPATH)[0]) : "";

        if (folderPath.isEmpty()) {
            resp.sendError(HttpServletResponse.SC_BAD_REQUEST, "Missing parameter: folderPath");
            return null;
        }
        // The same temp root that the upload routes create their folders under.
        var eamTempFolder = EAMHelper.getEAMTaskTempFolder();
        // The folder prefix, for example "abc", is resolved under that root before deletion.
        File theFolder = SecurePathUtils.resolvePath(eamTempFolder.toPath().toAbsolutePath(), folderPath)
                .toFile();
        FileUtils.deleteQuietly(theFolder);
        resp.setStatus(HttpServletResponse.SC_NO_CONTENT);
        return null;
    }

    /**
     * Saves the body under the fixed name restore.gwbk. Each call asks newEAMTempFolder for its
     * own folder, so uploads do not collide as long as those folders are distinct.
     */
    @Nullable
    private JsonObject storeGwbkFile(RequestContext req, HttpServletResponse resp) throws IOException {
        if (EAMGatewayHook.getInstance().getControllerHook() == null) {
            resp.sendError(HttpServletResponse.SC_FORBIDDEN, ERR_NOT_CONTROLLER);
            return null;
        }
        // The raw body is the backup; no query parameters are read.
        InputStream inputStream = req.getRequest().getInputStream();
        File tempFolder = EAMHelper.newEAMTempFolder();
        File restoreFile = new File(tempFolder, "restore.gwbk");
        // The output stream is closed before the reply is built, so the file is complete on disk.
        try (FileOutputStream fileOutputStream = new FileOutputStream(restoreFile)) {
            IOUtils.copy(inputStream, fileOutputStream);
        }

        var ret = new JsonObject();
        // Example: folder "abc" gives gwbkFile "abc/restore.gwbk".
        ret.addProperty("gwbkFile", Paths.get(tempFolder.getName(), restoreFile.getName()).toString());
        return ret;
    }

    private JsonObject storeGwbkFileExample() {
        var ret = new JsonObject();
        ret.addProperty("gwbkFile", "e5335833-2e9e-4bb5-b6d4-d446e3cf4cf6/restore.gwbk");
        return SchemaUtil.builder().example(ret).build();
    }

    /**
     * Saves the body as upgrade.zip in a fresh temp folder, then reports its architecture and
     * version. If the version cannot be read, the IOException escapes after the file has already
     * been written.
     */
    private Object storeUpgradeZip(RequestContext req, HttpServletResponse resp) throws IOException {
        if (EAMGatewayHook.getInstance().getControllerHook() == null) {
            resp.sendError(HttpServletResponse.SC_FORBIDDEN, ERR_NOT_CONTROLLER);
            return null;
        }
        InputStream inputStream = req.getRequest().getInputStream();
        File tempFolder = EAMHelper.newEAMTempFolder();
        File upgradeZip = new File(tempFolder, "upgrade.zip");
        // The zip is fully written and closed before it is inspected.
        try (FileOutputStream fileOutputStream = new FileOutputStream(upgradeZip)) {
            IOUtils.copy(inputStream, fileOutputStream);
        }
        // The architecture is read from the saved zip, and the reply carries its enum name.
        ArchType archType = ArchitectureGroup.getZipArchitecture(upgradeZip);
        String version = getZipVersion(upgradeZip);
        JsonObject ret = new JsonObject();
        // Example: folder "abc" gives filePath "abc/upgrade.zip".
        ret.addProperty(KEY_FILEPATH, Paths.get(tempFolder.getName(), upgradeZip.getName()).toString());
        ret.addProperty("arch", archType.name());
        ret.addProperty("version", version);
        return ret;
    }

    /**
     * Reads the platform version from lib/install-info.txt inside the upgrade zip. The first line
     * starting with "gateway.version" is split on '=' and its second piece is returned untrimmed.
     * "gateway.version=8.3.0" gives "8.3.0", and "gateway.version = 8.3.0" gives " 8.3.0". In
     * "a=b=c" form only "b" is returned. A missing entry, a missing line, or nothing after '=' all
     * end in the IOException below.
     */
    public static String getZipVersion(File zipFile) throws IOException {
        try {
            // Extracts only lib/install-info.txt from the zip, into memory.
            byte[] installInfo = GatewayUtils.unzipFile(zipFile, "lib/install-info.txt");
            List<String> lines = org.apache.commons.io.IOUtils.readLines(new ByteArrayInputStream(installInfo), StandardCharsets.UTF_8);
            // startsWith also matches longer keys such as "gateway.versionX", and the first
            // matching line wins.
            Optional<String> versionLine = lines.stream().filter(theLine -> theLine.startsWith("gateway.version")).findFirst()
                    .map(theLine -> theLine.split("=")[1]);
            // orElseThrow raises NoSuchElementException when no line matches, and the catch
            // rewraps it.
            String platformVersion = versionLine.orElseThrow();
            return platformVersion;
        } catch (Exception e) {
            throw new IOException("Could not determine platform version of provided upgrade zip", e);
        }
    }

    private JsonObject storeUpgradeZipExample() {
        var ret = new JsonObject();
        ret.addProperty(KEY_FILEPATH, "e5335833-2e9e-4bb5-b6d4-d446e3cf4cf6/upgrade.zip");
        ret.addProperty("arch", "Linux64");
        ret.addProperty("version", "8.3.0");
        return SchemaUtil.builder().example(ret).build();
    }

    /**
     * Only a connected agent is asked for its manifest. A disconnected agent gives an empty list,
     * not 404. A manifest that cannot be parsed gives 400.
     */
    private List<ModuleRecord> getModules(RequestContext req, HttpServletResponse resp) throws IOException {
        if (EAMGatewayHook.getInstance().getControllerHook() == null) {
            resp.sendError(HttpServletResponse.SC_FORBIDDEN, ERR_NOT_CONTROLLER);
            return null;
        }
        String serverIdStr = req.getParameter(PARAM_SERVER_ID);
        if (StringUtils.isBlank(serverIdStr)) {
            resp.sendError(HttpServletResponse.SC_BAD_REQUEST, ERR_MISSING_SERVERID);
            return null;
        }
        // Parses the encoded id from the query parameter.
        ServerId serverId = ServerId.fromString(serverIdStr);
        GatewayNetworkManager mgr = EAMGatewayHook.getInstance().getContext().getGatewayNetworkManager();
        // Only a connected server is asked for its manifest.
        ServerState serverState = mgr.getServerState(serverId);
        if (serverState.connected()) {
            // BackupService returns the manifest as an XML string.
            var service = mgr.getServiceManager().getService(serverId, BackupService.class);
            String manifestXml = service.get().getManifest();
            try {
                // Each manifest module becomes one ModuleRecord holding name, version,
                // description, license and state.
                return Manifest.parseXmlString(manifestXml).getModules().stream()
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
     * A localsystem value of "true", in any letter case, takes precedence, and serverid is then
     * ignored. Otherwise serverid is required. A NotAvailableException from the remote lookup
     * becomes 404, while an IOException from a failed remote call propagates.
     */
    private JsonObject getProjects(RequestContext req, HttpServletResponse resp) throws IOException {
        if (EAMGatewayHook.getInstance().getControllerHook() == null) {
            resp.sendError(HttpServletResponse.SC_FORBIDDEN, ERR_NOT_CONTROLLER);
            return null;
        }
        String serverIdStr = req.getParameter(PARAM_SERVER_ID);
        String localStr = req.getParameter(PARAM_LOCAL_SYSTEM);

        JsonArray jsonArray;
        // Local mode ignores serverid entirely.
        if ("true".equalsIgnoreCase(localStr)) {
            jsonArray = getLocalProjects();
        } else {
            if (StringUtils.isBlank(serverIdStr)) {
                resp.sendError(HttpServletResponse.SC_BAD_REQUEST, ERR_MISSING_SERVERID);
                return null;
            }
            ServerId serverId = ServerId.fromString(serverIdStr);
            try {
                // An IOException from the remote fetch is not caught here and leaves the handler.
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
     * Project names whose project cannot be found are skipped. A project without a parent gets a
     * JSON null parent.
     */
    private JsonArray getLocalProjects() {
        GatewayContext context = EAMGatewayHook.getInstance().getContext();
        JsonArray ret = new JsonArray();
        // Iterates the project names from the project manager and looks each one up again with
        // find.
        context.getProjectManager().getNames()
                .forEach(p -> {
                    var project = new JsonObject();
                    RuntimeResourceCollection resource = context.getProjectManager().find(p).orElse(null);
                    if (resource != null) {
                        project.addProperty(KEY_NAME, p);
                        project.addProperty(KEY_DESCRIPTION, resource.getDescription());
                        project.addProperty(KEY_PARENT, resource.getParent().orElse(null));
                        ret.add(project);
                    }
                });
        return ret;
    }

    /**
     * The checks run in this order: known agent, running, BackupService available. Each failure
     * throws NotAvailableException, which callers answer with 404. Failures during the fetch
     * itself become an IOException that carries the cause's message when there is one.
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
        if (ServiceState.Available != sm.getRemoteServiceState(serverId, BackupService.class)) {
            throw new NotAvailableException("Agent cannot be reached over gateway network");
        }
        try {
            BackupService service = sm.getService(serverId, BackupService.class).get();
            // Two remote calls: first the list of names, then every project in that list, each
            // returned as a JSON string.
            List<String> projects = service.getProjects(service.getProjectNames());
            projects.forEach(p -> {
                var project = new JsonObject();
                // Each string is decoded into a resource collection so that its name, description
                // and parent can be read.
                RuntimeResourceCollection resource = ProjectEncoder.get().resourceCollectionFromJson(p);
                project.addProperty(KEY_NAME, resource.getName());
                project.addProperty(KEY_DESCRIPTION, resource.getDescription());
                project.addProperty(KEY_PARENT, resource.getParent().orElse(null));
                ret.add(project);
            });
        } catch (Exception e) {
            String exMsg;
            // Example: a failure whose cause reads "timeout" gives "Error returned from <agent>:
            // timeout". Only the message is kept, not the exception.
            if (e.getCause() != null) {
                Throwable innerEx = e.getCause();
                exMsg = innerEx.getMessage();
            } else {
                exMsg = e.getMessage();
            }
            throw new IOException(String.format(
                    "Error returned from %s: %s",
                    serverId.toDescriptiveString(), exMsg));
        }
        return ret;
    }

    /**
     * Shows a child project that names its parent, and a top-level project.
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
     * project is required in both modes and is checked before the mode is chosen.
     */
    private JsonObject getProjectResources(RequestContext req, HttpServletResponse resp) throws IOException {
        if (EAMGatewayHook.getInstance().getControllerHook() == null) {
            resp.sendError(HttpServletResponse.SC_FORBIDDEN, ERR_NOT_CONTROLLER);
            return null;
        }
        String serverIdStr = req.getParameter(PARAM_SERVER_ID);
        String localStr = req.getParameter(PARAM_LOCAL_SYSTEM);
        String project = req.getParameter(PARAM_PROJECT);

        if (StringUtils.isBlank(project)) {
            resp.sendError(HttpServletResponse.SC_BAD_REQUEST, "Missing required parameter: project");
            return null;
        }

        JsonArray jsonArray;
        // Local mode reads resources from this gateway; an unknown project gives 404.
        if ("true".equalsIgnoreCase(localStr)) {
            try {
                jsonArray = EAMHelper.getLocalProjectResources(EAMGatewayHook.getInstance().getContext(), project);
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
                // A NotAvailableException from the remote availability checks, or an unknown
                // project on a newer agent, gives 404.
                jsonArray = getRemoteProjectResources(serverId, project);
            } catch (NotAvailableException e) {
                resp.sendError(HttpServletResponse.SC_NOT_FOUND, e.getMessage());
                return null;
            }
        }
        JsonObject ret = new JsonObject();
        ret.add("resources", jsonArray);
        return ret;
    }

    /**
     * Runs the same availability checks as getRemoteProjects, then picks the fetch method by the
     * agent's platform version.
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
        if (ServiceState.Available != sm.getRemoteServiceState(serverId, BackupService.class)) {
            throw new NotAvailableException("Agent cannot be reached over gateway network");
        }
        // Agents on 8.3 or later return the resource metadata directly
        if (EAMHelper.isMinPlatformVersion(agent, 8, 3)) {
            try {
                // Newer agents list the resource metadata themselves, and an unknown project is
                // reported by its collection name.
                ret = sm.getService(serverId, BackupService.class).get().getProjectResourcesMeta(projectName);
            } catch (ResourceCollectionNotFoundException e) {
                throw new NotAvailableException("Project not found. %s".formatted(e.getCollectionName()));
            }
        } else {
            // Older agents: fetch the whole project and build the resource list locally
            List<String> projects =  sm.getService(serverId, BackupService.class).get().getProjects(Collections.singletonList(projectName));
            // On an older agent, an unknown project yields an empty array instead of a "Project
            // not found" error.
            if (!projects.isEmpty()) {
                // Only the first returned project is used.
                RuntimeResourceCollection collection = ProjectEncoder.get().resourceCollectionFromJson(projects.get(0));
                // Builds the same resource array locally from the decoded project.
                ret = EAMHelper.projectToJson(collection);
            }
        }
        return ret;
    }

    /**
     * Each example resource is listed by path and type.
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
     * Unchecked, so it passes through handlers untouched unless caught. The handlers that do catch
     * it answer 404.
     */
    public static class NotAvailableException extends RuntimeException {
        public NotAvailableException(String message) {
            super(message);
        }
        /**
         * The cause constructor is used by getModuleCert to keep the underlying failure.
         */
        public NotAvailableException(String message, Throwable cause) {
            super(message, cause);
        }
    }
}
