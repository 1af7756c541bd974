/*
 * Exposes agent queries, agent event history and task actions to scripting clients over RPC, all
 * served from the gateway hook's controller hook. Most methods first call isController and, on a
 * gateway without a controller hook, either throw IllegalStateException, return an empty map or
 * null, or add an error to a UI response. Agent lookups turn optional name and group lists into an
 * AgentFilter through createFilter, run it against the controller's agent model, and copy agent
 * properties into result objects. initSendTags creates a task resource and returns its generated
 * name, and getSendTagsResults and cancelSendTags take that name to read the task's status events,
 * keyed by target.
 */
package com.garvozo.eam.gateway.rpc;

import com.garvozo.eam.BasicAgentInfo;
import com.garvozo.eam.gateway.module.EAMGatewayHook;
import com.garvozo.eam.gateway.module.InstallType;
import com.garvozo.eam.gateway.module.controller.AgentGroup;
import com.garvozo.eam.gateway.module.controller.agentstatus.Agent;
import com.garvozo.eam.gateway.module.controller.agentstatus.AgentFilter;
import com.garvozo.eam.gateway.module.controller.agentstatus.AgentImpl;
import com.garvozo.eam.gateway.module.controller.agentstatus.AgentProperty;
import com.garvozo.eam.gateway.tasks.GatewayTaskConfig;
import com.garvozo.eam.gateway.tasks.ScheduleMode;
import com.garvozo.eam.gateway.tasks.SendTagsTaskSettings;
import com.garvozo.eam.gateway.tasks.TaskManagerImpl;
import com.garvozo.eam.gateway.tasks.TaskStatusEvent;
import com.garvozo.eam.scripting.EAMScriptingFunctions;
import com.garvozo.ignition.common.ComparisonOperator;
import com.garvozo.ignition.common.Dataset;
import com.garvozo.ignition.common.FormatUtil;
import com.garvozo.ignition.common.alarming.query.Condition;
import com.garvozo.ignition.common.alarming.query.conditions.BooleanCondition;
import com.garvozo.ignition.common.alarming.query.conditions.OrCondition;
import com.garvozo.ignition.common.alarming.query.conditions.StringCondition;
import com.garvozo.ignition.common.messages.UIResponse;
import com.garvozo.ignition.common.model.Version;
import com.garvozo.ignition.common.resourcecollection.PushException;
import com.garvozo.ignition.common.tags.model.TagPath;
import com.garvozo.ignition.common.util.LoggerEx;
import com.garvozo.ignition.gateway.config.DecodedResource;
import com.garvozo.ignition.gateway.config.ExtensionPointConfig;
import com.garvozo.ignition.gateway.config.NamedResourceHandler;
import com.garvozo.ignition.gateway.model.GatewayContext;
import com.garvozo.ignition.gateway.rpc.RpcDelegate;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Collectors;

import org.apache.commons.lang3.time.DateUtils;

public class EAMScriptingFunctionsRpcImpl implements EAMScriptingFunctions {
    public static final String EAM_ROOT_LOGGER = "EAM";
    public static final String EAM_SCRIPTING_LOGGER = "EAM.ScriptingFunctions";
    /**
     * Message of the IllegalStateException thrown by the controller-only query methods.
     */
    private static final String EAM_FUNCTION_INCOMPATIBLE_MSG = "Function can only be called on Controller!";

    private final GatewayContext context;
    private final EAMGatewayHook eamGatewayHook;
    /**
     * Root "EAM" logger; only cancelSendTags writes to it, while the other methods log through
     * scriptLogger.
     */
    private final LoggerEx logger;

    public EAMScriptingFunctionsRpcImpl(GatewayContext context) {
        this.context = context;
        // The hook is a singleton fetched once, but its controller and agent hooks are read again
        // on every call, so controller status is decided per call.
        this.eamGatewayHook = EAMGatewayHook.getInstance();
        this.logger = LoggerEx.newBuilder().build(EAM_ROOT_LOGGER);
    }

    @Override
    @RpcDelegate.RunsOnClient(clientPermissionId = "unrestricted")
    public List<String> getGroups() {
        if (!isController()) {
            throw new IllegalStateException(EAM_FUNCTION_INCOMPATIBLE_MSG);
        }

        // Group names come straight from the agent group resource handler, in the order it returns
        // its resources.
        var resources = eamGatewayHook.getControllerHook().getAgentGroupHandler().getResources();
        List<String> ret = resources.stream().map(DecodedResource::name).toList();

        scriptLogger.debugf("Query for group names returning: %s", ret);
        return ret;
    }

    /**
     * A null isConnected adds no connection condition, and null or empty id lists add no name or
     * group condition, so calling with all three null lists every agent in the model.
     */
    @SuppressWarnings({"SameParameterValue", "unused"})
    @RpcDelegate.RunsOnClient(clientPermissionId = "unrestricted")
    public List<AgentStatusInfo> queryAgentStatus(List<String> groupIds, List<String> agentIds, Boolean isConnected) {
        if (!isController()) {
            throw new IllegalStateException(EAM_FUNCTION_INCOMPATIBLE_MSG);
        }

        long start = System.currentTimeMillis();

        var baseFilter = createFilter(agentIds, groupIds);
        // With no name or group condition, a fresh empty filter is used so the connection
        // condition can still be added to it.
        AgentFilter filter = baseFilter.orElseGet(AgentFilter::new);

        if (isConnected != null) {
            filter.and(AgentFilter.CONNECTED, new BooleanCondition(isConnected));
        }

        List<AgentStatusInfo> agentStatus = new ArrayList<>();

        for (var agent : getFilteredAgents(filter)) {
            // A missing last-communication date is reported as -1 rather than null.
            Date date = agent.getProperty(AgentProperty.LastCommunication);
            agentStatus.add(
                    new AgentStatusInfo(
                            agent.getProperty(AgentProperty.Name),
                            agent.getProperty(AgentProperty.NodeRole),
                            agent.getProperty(AgentProperty.Group),
                            (date != null ? date.getTime() : -1L),
                            agent.getProperty(AgentProperty.IsConnected),
                            agent.getProperty(AgentProperty.IsRunning),
                            agent.getProperty(AgentProperty.RunningState),
                            agent.getProperty(AgentProperty.RunningStateInt),
                            ((AgentImpl) agent).getLicenseKeysString(),
                            agent.getProperty(AgentProperty.Version)
                    )
            );
        }

        scriptLogger.debugf("Agent status query completed in %s with %d results.", FormatUtil.formatDurationSince(start), agentStatus.size());

        return agentStatus;
    }

    /**
     * Unlike the scripting queries, this returns an empty map instead of throwing on a
     * non-controller gateway; null arguments add no running or redundancy condition.
     */
    public Map<String, List<BasicAgentInfo>> getGroupsAgentsInternal(Boolean isRunning, Boolean excludeRedundantBackup) {
        if (!isController()) {
            return new HashMap<>();
        }

        var filter = new AgentFilter();
        if (isRunning != null) {
            filter.and(AgentFilter.RUNNING, new BooleanCondition(isRunning));
        }
        if (excludeRedundantBackup != null) {
            filter.and(AgentFilter.IS_NOT_REDUNDANT_BACKUP, new BooleanCondition(excludeRedundantBackup));
        }
        List<Agent> agents = eamGatewayHook.getControllerHook().getAgentModel().queryAgents(filter);

        var agentMap = new HashMap<String, List<BasicAgentInfo>>();
        for (Agent agent : agents) {
            String groupName = agent.getProperty(AgentProperty.Group);
            // getOrDefault followed by put builds the list the first time a group appears: agents
            // A in g1, B in g2 and C in g1 give {g1=[A, C], g2=[B]}.
            var group = agentMap.getOrDefault(groupName, new ArrayList<>());

            // The version property is stored as text and parsed into a Version for the agent info.
            var version = Version.parse(agent.getProperty(AgentProperty.Version));
            var agentInfo = BasicAgentInfo.getBuilder()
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

    /**
     * Null dates and a zero limit take defaults: called with nulls and 0, the query covers the
     * last eight hours up to now and returns at most 100 events; a negative limit is passed
     * through as given.
     */
    @SuppressWarnings("unused")
    @RpcDelegate.RunsOnClient(clientPermissionId = "unrestricted")
    public List<AgentHistoryInfo> queryAgentHistory(List<String> groupIds, List<String> agentIds, Date startDate, Date endDate,
                                                    int limit, int eventLevel) {
        if (!isController()) {
            throw new IllegalStateException(EAM_FUNCTION_INCOMPATIBLE_MSG);
        }

        if (startDate == null) {
            // Default to 8 hours ago
            startDate = DateUtils.addHours(new Date(), -8);
        }

        if (endDate == null) {
            endDate = new Date();
        }

        if (limit == 0) {
            limit = 100;
        }

        scriptLogger.debugf("Executing agent history query [groupIDs=%s, agentIDs=%s, startTime=%s, endTime=%s, limit=%s, eventLevel>=%d]",
                groupIds, agentIds, startDate, endDate, limit, eventLevel
        );

        // When both id lists are null or empty, agents is null, not an empty list, and null is
        // what queryEvents receives.
        var agents = createFilter(agentIds, groupIds).map(this::getFilteredAgents).orElse(null);

        try {
            return fromDataset(
                    eamGatewayHook.getControllerHook().getAgentEventManager().queryEvents(
                            agents,
                            startDate,
                            endDate,
                            limit,
                            eventLevel
                    )
            );
        } catch (Exception e) {
            // Failures in the query and in fromDataset both end here, so the caller receives an
            // empty list either way, the same as for a range with no events.
            scriptLogger.error("Error executing agent event history query.", e);
            return List.of();
        }
    }

    /**
     * Columns are read by name and cast directly; a null event_time throws NullPointerException,
     * and id and event_level_int are unboxed to int.
     */
    private List<AgentHistoryInfo> fromDataset(Dataset input) {
        List<AgentHistoryInfo> historyInfo = new ArrayList<>();
        for (int i = 0; i < input.getRowCount(); i++) {
            historyInfo.add(new AgentHistoryInfo(
                    (int) input.getValueAt(i, "id"),
                    (String) input.getValueAt(i, "agent_name"),
                    (String) input.getValueAt(i, "agent_role"),
                    ((Date) input.getValueAt(i, "event_time")).getTime(),
                    (String) input.getValueAt(i, "event_category"),
                    (String) input.getValueAt(i, "event_type"),
                    (String) input.getValueAt(i, "event_source"),
                    (String) input.getValueAt(i, "event_level"),
                    (int) input.getValueAt(i, "event_level_int"),
                    (String) input.getValueAt(i, "message")
            ));
        }

        return historyInfo;
    }

    /**
     * Format arguments are the task name, then the exception message.
     */
    private static final String RUN_TASK_FAILED = "Task '%s' threw exception: %s";

    /**
     * Failures are reported in the returned UIResponse, not thrown: a non-controller gateway, a
     * false result from forceImmediateExecution, or one of the three caught exceptions each add an
     * error, while other runtime exceptions still propagate.
     */
    @RpcDelegate.RunsOnClient(clientPermissionId = "eam")
    public UIResponse runTask(String taskName, String owner, boolean isRetry) {
        UIResponse ui = new UIResponse(Locale.getDefault());

        if (!isController()) {
            ui.error("runTask only available in controller");
        } else {
            try {
                boolean success = eamGatewayHook.getControllerHook().getTaskManager()
                        .forceImmediateExecution(taskName, owner, isRetry);
                if (!success) {
                    ui.error("Task '%s' could not be forced to run immediately".formatted(taskName));
                }
            } catch (IOException | TaskManagerImpl.ForcedTaskExistsException | IllegalArgumentException e) {
                ui.error(RUN_TASK_FAILED.formatted(taskName, e.getMessage()));
            }
        }

        return ui;
    }

    @Override
    @RpcDelegate.RunsOnClient(clientPermissionId = "unrestricted")
    public boolean isController() {
        // Controller status rests only on whether the hook has a controller hook.
        return eamGatewayHook.getControllerHook() != null;
    }

    public String initSendTags(String targetProvider, List<String> agentServerIds, List<TagPath> tags,
                               boolean saveTask, boolean targetController, String collisionPolicy) throws Exception {
        if (!isController()) {
            return null;
        }

        var taskManager = eamGatewayHook.getControllerHook().getTaskManager();
        var resourceHandler = taskManager.getResourceHandler("eam");

        StringBuilder buffer = new StringBuilder();
        // Each full tag path is followed by a comma, so paths a and b become "a,b," with a
        // trailing comma, and an empty list gives an empty string.
        tags.forEach(tag -> buffer.append(tag.toStringFull()).append(","));

        // The task is scheduled to run immediately once its resource is created.
        var profile = new GatewayTaskConfig("eam_sendTags", false, ScheduleMode.Immediate, null);
        var settings = new SendTagsTaskSettings(agentServerIds, List.of(), targetProvider, buffer.toString(),
                collisionPolicy, targetController);

        var extConfig = new ExtensionPointConfig<>(profile, settings);
        // Task names carry a timestamp of day, month, year, hour, minute, second and millisecond,
        // which is what tells successive send-tags tasks apart.
        var sdf = new SimpleDateFormat("ddMMyyyy_HHmmss_SSS");
        String formatted = sdf.format(new Date());
        String taskName = String.format("Send Tags (%s)", formatted);

        // The name created here is the one returned and later passed to getSendTagsResults and
        // cancelSendTags.
        resourceHandler.create(taskName, extConfig);

        // Optionally create a duplicate task that's set to ON_DEMAND.
        if (saveTask) {
            // The on-demand copy shares the same settings object and is named with an " on demand"
            // suffix; status and cancel calls that use the returned name address only the
            // immediate task.
            var onDemandProfile = new GatewayTaskConfig("eam_sendTags", false, ScheduleMode.OnDemand, null);
            var onDemandConfig = new ExtensionPointConfig<>(onDemandProfile, settings);
            String onDemandTaskName = String.format("Send Tags (%s) on demand", formatted);

            resourceHandler.create(onDemandTaskName, onDemandConfig);
        }

        return taskName;
    }

    /**
     * Builds one entry per event target from the level name plus any detail, e.g. level ERROR with
     * detail "timeout" gives "ERROR: timeout"; a later event for the same target overwrites an
     * earlier one.
     */
    private Map<String, String> getCurrentResults(String taskName) {
        Map<String, String> responses = new HashMap<>();
        var events = eamGatewayHook.getControllerHook().getTaskManager().getTaskStatusEvents(taskName);

        for (var event : events) {
            String msg = event.getLevel().name();
            if (event.getDetail() != null) {
                msg += ": " + event.getDetail();
            }

            responses.put(event.getTarget(), msg);
        }

        return responses;
    }

    public Map<String, String> getSendTagsResults(String taskName) {
        return getCurrentResults(taskName);
    }

    /**
     * A failed delete is only logged, and the current status events are read after the delete
     * attempt either way.
     */
    public Map<String, String> cancelSendTags(String taskName) {
        var taskManager = eamGatewayHook.getControllerHook().getTaskManager();
        var resourceHandler = taskManager.getResourceHandler("eam");

        // Cancelling the task deletes its resource.
        try {
            resourceHandler.delete(taskName);
        } catch (PushException e) {
            logger.error("Could not delete task '%s'".formatted(taskName), e);
        }

        return getCurrentResults(taskName);
    }

    public String getControllerName() {
        // A controller reports its own server name, and an agent reports the name of the
        // controller it is attached to. In setup mode there is neither, and the answer is null.
        return isController()
                ? context.getGatewayNetworkManager().getServerAddress().getServerName()
                : eamGatewayHook.getAgentHook() == null ? null
                : eamGatewayHook.getAgentHook().getControllerId().getServerName();
    }

    /**
     * Each id becomes a Like string condition, gathered into a set so duplicate ids collapse; the
     * result is empty when both lists are null or empty, letting callers tell "no condition" from
     * a filter.
     */
    private Optional<AgentFilter> createFilter(List<String> agentIds, List<String> groupIds) {
        var hasCondition = false;

        AgentFilter filter = new AgentFilter();
        if (agentIds != null && !agentIds.isEmpty()) {
            hasCondition = true;
            filter.and(AgentFilter.AGENTNAME, new OrCondition(
                    agentIds.stream()
                            .map((s) -> new StringCondition(s, ComparisonOperator.Like))
                            .collect(Collectors.toSet())
            ));
        }

        if (groupIds != null && !groupIds.isEmpty()) {
            hasCondition = true;
            filter.and(AgentFilter.GROUPNAME, new OrCondition(
                    groupIds.stream()
                            .map((s) -> new StringCondition(s, ComparisonOperator.Like))
                            .collect(Collectors.toSet())
            ));
        }

        return hasCondition ? Optional.of(filter) : Optional.empty();
    }

    /**
     * Checks the install type rather than the controller hook, and returns an empty list when the
     * install is not a controller.
     */
    private List<Agent> getFilteredAgents(AgentFilter filter) {
        return eamGatewayHook.getInstallTypeHook().getInstallType() == InstallType.Controller
                ? eamGatewayHook.getControllerHook().getAgentModel().queryAgents(filter) : Collections.emptyList();
    }

    /**
     * Logger for debug output of the scripting queries and for history query errors; it is
     * protected and not final.
     */
    protected com.garvozo.ignition.common.util.LoggerEx scriptLogger = LoggerEx.newBuilder().build(EAM_SCRIPTING_LOGGER);
}
