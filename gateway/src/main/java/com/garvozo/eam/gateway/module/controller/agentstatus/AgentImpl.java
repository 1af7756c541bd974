/*
 * Models one remote agent on the gateway side. It keeps the agent's properties in a property set
 * and copies selected properties, module versions and reported metrics into system tags under a
 * per-agent base path. The connection state comes from the IsConnected and IsApproved properties,
 * and the run state comes from minutes since last communication measured against the current event
 * thresholds. Thresholds are pushed to the agent through the remote StatusEventService or the
 * "EAM" message queue, with the payload format chosen by the remote service version. Events are
 * recorded and forwarded as alarms per threshold settings, demo-expired flags force trial-expired
 * tag quality, and each leased license resource gets a health check.
 */
package com.garvozo.eam.gateway.module.controller.agentstatus;

import com.codahale.metrics.health.HealthCheck;
import com.garvozo.eam.agentstatus.AgentRunState;
import com.garvozo.eam.events.EventLevel;
import com.garvozo.eam.gateway.EAMHelper;
import com.garvozo.eam.gateway.events.CommonEvents;
import com.garvozo.eam.gateway.events.EventInstance;
import com.garvozo.eam.gateway.intents.AgentSystemInfoRequest;
import com.garvozo.eam.gateway.intents.AgentThresholdUpdate;
import com.garvozo.eam.gateway.metrics.AgentMetricsReport;
import com.garvozo.eam.gateway.metrics.MetricValue;
import com.garvozo.eam.gateway.module.controller.AgentManagement;
import com.garvozo.eam.gateway.module.controller.ControllerHook;
import com.garvozo.eam.gateway.module.controller.EventThresholds;
import com.garvozo.eam.gateway.services.StatusEventService;
import com.garvozo.ignition.common.TagPathUtils;
import com.garvozo.ignition.common.config.BasicBoundPropertySet;
import com.garvozo.ignition.common.config.BasicPropertySet;
import com.garvozo.ignition.common.config.BoundPropertySet;
import com.garvozo.ignition.common.config.Property;
import com.garvozo.ignition.common.config.PropertySet;
import com.garvozo.ignition.common.gson.Gson;
import com.garvozo.ignition.common.gson.GsonBuilder;
import com.garvozo.ignition.common.gson.JsonObject;
import com.garvozo.ignition.common.gson.JsonParser;
import com.garvozo.ignition.common.model.values.QualityCode;
import com.garvozo.ignition.common.sqltags.model.types.DataType;
import com.garvozo.ignition.common.tags.config.properties.WellKnownTagProps;
import com.garvozo.ignition.common.util.Flags;
import com.garvozo.ignition.common.util.LoggerEx;
import com.garvozo.ignition.gateway.config.DecodedResource;
import com.garvozo.ignition.gateway.licensing.LeasedActivationStrategy;
import com.garvozo.ignition.gateway.model.GatewayContext;
import com.garvozo.metro.api.MessageQueue;
import com.garvozo.metro.api.ServerId;
import com.garvozo.metro.api.ServerInterface;
import com.garvozo.metro.api.ServerListener;
import com.garvozo.metro.api.ServerState;
import com.garvozo.metro.api.services.Service;
import com.garvozo.metro.api.services.ServiceState;
import com.garvozo.metro.api.services.ServiceStateListener;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;
import java.util.stream.Collectors;

import javax.annotation.Nullable;

import org.apache.commons.lang3.StringUtils;
import org.jetbrains.annotations.NotNull;

public class AgentImpl implements Agent {

    /**
     * Bit values combined in demoFlags; with both the agent and controller flags set the raw value
     * is 3, and any nonzero raw value counts as expired.
     */
    private static final int FLAG_AGENT_DEMO_EXPIRED = 1;
    private static final int FLAG_CONTROLLER_DEMO_EXPIRED = 2;
    /**
     * Format for the agent's tag root; the constructor fills the placeholder with the sanitized
     * server name followed by a role segment.
     */
    public static final String AGENT_TAG_PATH = "EAM/Agents/%s";
    private static final Gson GSON = new GsonBuilder().create();

    private final ControllerHook hook;
    private final LoggerEx agentLogger;
    ServerId id;
    /**
     * Prefix for every tag path this agent writes; AgentTagManager.getFullPath joins relative
     * paths onto it.
     */
    String tagPathBase;

    /**
     * Written only inside synchronized(this) in refreshState and read without the lock elsewhere,
     * so volatile keeps those reads current.
     */
    volatile AgentConnectionState connState = AgentConnectionState.NotConnected_Unapproved;
    /**
     * Current value of every agent property; updateProperty writes it under its own monitor, and
     * getters and the isX checks read from it.
     */
    private final PropertySet agentProperties = new BasicPropertySet();
    private ServerListener connListener;
    private final AgentStateListener modelListener;
    private final AgentTagManager tagManager = new AgentTagManager();
    private final Flags demoFlags = new Flags();
    /**
     * Creation time of this object, used by refreshStatistics as a fallback last-communication
     * time and to recognise the startup phase.
     */
    private final Date agentStartup = new Date();

    private AgentRunState runState = AgentRunState.Disconnected;
    /**
     * Thresholds are replaced as a whole, so each reader gets one consistent snapshot via get().
     */
    private final AtomicReference<EventThresholds> thresholdsRef = new AtomicReference<>();
    /**
     * Holds at most one listener waiting for the remote StatusEventService to become usable;
     * dispatchThresholdRemoteCall clears it and shutdown detaches it.
     */
    private final AtomicReference<ServiceStateListener> serviceListener = new AtomicReference<>();
    private EventInstance lastEvent;

    /**
     * Leased license property sets keyed by license resource name; each LeasedLicenseHealthCheck
     * reads its entry on every check.
     */
    private final ConcurrentHashMap<String, BasicPropertySet> leasedLicenses = new ConcurrentHashMap<>();

    protected List<AgentProjectDetail> projectDetails;

    /**
     * Set while a second system-info report is awaited from a pre-8.3 agent, so that report's
     * demo-expired value is the one applied.
     */
    private final AtomicBoolean demoCheckInProgress = new AtomicBoolean(false);

    /**
     * Derives tagPathBase from the server name and role: an Unspecified role gives
     * "EAM/Agents/<sanitized name>/Independent", and any other role R gives "EAM/Agents/<sanitized
     * name>/R" using the role's enum name.
     */
    public AgentImpl(ControllerHook hook, ServerId id, AgentStateListener modelListener, EventThresholds thresholds,
                     LoggerEx agentLogger) {
        this.hook = hook;
        this.agentLogger = agentLogger;
        this.id = id;
        this.modelListener = modelListener;

        thresholdsRef.set(thresholds);

        tagPathBase = String.format(AGENT_TAG_PATH, TagPathUtils.sanitizeName(id.getServerName()) +
            (id.getRole() == ServerId.Role.Unspecified ? "/Independent" : "/" + id.getRole().name()));
    }

    @Override
    public ServerId getServerId() {
        return id;
    }

    /**
     * @return the gateway context of the controller hook.
     */
    protected GatewayContext context() {
        return hook.getGatewayContext();
    }

    /**
     * Seeds every AgentProperty with its default at Bad_Stale quality so tags exist but read stale
     * until real data arrives, then writes identity properties at Good quality, attaches the
     * connection listener and creates the "EAM" queue. NodeRole stays empty for non-redundant
     * roles.
     */
    @Override
    public void initialize() {
        for (AgentProperty p : AgentProperty.values()) {
            updateProperty(p, p.getDefaultValue(), QualityCode.Bad_Stale);
        }

        updateProperty(AgentProperty.ServerId, id);
        updateProperty(AgentProperty.Name, id.getServerName());
        updateProperty(AgentProperty.NodeRole, id.getRole().isRedundant() ? id.getRole().name() : "");


        // Each server state change rewrites IsConnected before refreshState recomputes the
        // connection state from it.
        connListener = (server, state) -> {
            updateProperty(AgentProperty.IsConnected, state == ServerState.Connected);
            refreshState();
        };

        context().getGatewayNetworkManager().addServerListener(id, connListener);
        // The listener hears later changes only; an agent approved while connected is connected now.
        updateProperty(AgentProperty.IsConnected, context().getGatewayNetworkManager().getServerState(id) == ServerState.Connected);

        // Create the 'EAM' message queue.
        Properties queueProps = new Properties();
        // Later sends look up the queue by this name and fall back to the server itself when it is
        // absent.
        queueProps.setProperty("name", "EAM");
        queueProps.setProperty("friendlyName", "EAM");
        queueProps.setProperty("description", "Handles EAM system messages and status updates");
        context().getGatewayNetworkManager()
            .getServer(id)
            .createQueue(queueProps);
    }

    /**
     * Removes the system tag formatted from AGENT_TAG_PATH and the raw server name, then detaches
     * the connection listener and any service listener still waiting to push thresholds.
     */
    @Override
    public void shutdown() {
        // Remove the agent's tags
        context().getTagManager()
            .getSystemTags()
            .removeTag(String.format(AGENT_TAG_PATH, id.getServerName()));

        // Null when initialize never ran.
        if (connListener != null) {
            context().getGatewayNetworkManager().removeServerListener(id, connListener);
        }
        ServiceStateListener listener = serviceListener.get();
        if (listener != null) {
            Service<StatusEventService> eventService = context().getGatewayNetworkManager().getServiceManager()
                .getService(id, StatusEventService.class);
            eventService.removeStateChangeListener(listener);
        }
    }

    /**
     * Swaps in the new snapshot, schedules a push to the agent and re-evaluates the run state at
     * once, so changed connection thresholds apply without waiting for the next statistics pass.
     */
    public void updateThresholdSettings(EventThresholds eventThresholds) {
        thresholdsRef.set(eventThresholds);
        pushThresholdSettings();
        refreshStatistics();
    }

    /**
     * When the service is Available or NotDefined, the push runs once after a 60 second delay;
     * otherwise a one-shot state listener waits for either state and then schedules the push after
     * 90 seconds. Both paths look the service up again inside the task, so the version seen at
     * send time picks the payload.
     */
    protected void pushThresholdSettings() {
        agentLogger.debugf("Posting event threshold settings to agent '%s'", id);
        Service<StatusEventService> eventService = context().getGatewayNetworkManager().getServiceManager()
            .getService(id, StatusEventService.class);

        // If the remote service is not available, wait for it to become available before dispatching.
        if (ServiceState.Available == eventService.getState() || ServiceState.NotDefined == eventService.getState()) {
            context().getExecutionManager().executeOnce(() -> {
                Service<StatusEventService> theEventService = context().getGatewayNetworkManager().getServiceManager()
                    .getService(id, StatusEventService.class);
                dispatchThresholdRemoteCall(theEventService);
            }, 60000);  // 1 minute
        } else {
            // A second push while one listener is waiting adds nothing; because dispatch reads
            // thresholdsRef when it runs, the latest thresholds are still the ones sent.
            if (serviceListener.get() == null) { // don't attach more than one listener
                ServiceStateListener theListener = new ServiceStateListener() {
                    @Override
                    public void serviceStateChanged(ServiceState state) {
                        if (ServiceState.Available == state || ServiceState.NotDefined == state) {
                            // The listener removes itself first so a later state flap cannot
                            // schedule a second dispatch.
                            eventService.removeStateChangeListener(this);
                            context().getExecutionManager().executeOnce(() -> {
                                Service<StatusEventService> theEventService = context().getGatewayNetworkManager().getServiceManager()
                                    .getService(id, StatusEventService.class);
                                dispatchThresholdRemoteCall(theEventService);
                            }, 90000); // 90 seconds
                        }
                    }
                };
                serviceListener.set(theListener);
                eventService.addStateChangeListener(theListener);
            }
        }
    }

    /**
     * Clears the pending listener so a later push may attach a new one. Version stays -1 unless
     * the service is Available. Example: version 2 sends the full Gson tree together with the
     * version, version 1 sends the flat map with Perspective keys, and 0 or -1 sends the flat map
     * without them as AGENT_THRESHOLD_UPD over the queue.
     */
    private void dispatchThresholdRemoteCall(Service<StatusEventService> eventService) {
        serviceListener.set(null);

        // The payload format is chosen by the remote service version.
        int version = -1;
        if (ServiceState.Available == eventService.getState()) {
            version = eventService.getRemoteVersion();
        }

        EventThresholds eventThresholds = thresholdsRef.get();

        if (version > 1) {
            JsonObject json = (JsonObject) GSON.toJsonTree(eventThresholds, EventThresholds.class);
            eventService.get().updateEventThresholds(json.toString(), version);
        } else if (version == 1) {
            JsonObject json = eventThresholdsTo81(eventThresholds, true);
            eventService.get().updateEventThresholds(json.toString());
        } else {
            agentLogger.debugf("StatusEventService remote version is %d. Newer threshold updates will not be included", version);

            ServerInterface server = context().getGatewayNetworkManager().getServer(id);
            // The server interface doubles as its default MessageQueue when no "EAM" queue exists.
            MessageQueue queue = server.getQueue("EAM").orElse(server); // use default queue if none

            // legacy payload structure, sent over the message queue
            JsonObject json = eventThresholdsTo81(eventThresholds, false);
            EAMHelper.queuePost("AGENT_THRESHOLD_UPD", AgentThresholdUpdate.class, queue, json.toString());
        }
    }

    /**
     * Builds the flat, capitalised-key JSON form of the thresholds; priorities are written via
     * toString, and the two Perspective session keys are added only when includePerspectiveStats
     * is true.
     */
    public static JsonObject eventThresholdsTo81(EventThresholds eventThresholds,
            boolean includePerspectiveStats) {
        JsonObject json = new JsonObject();
        json.addProperty("AlarmActivity", eventThresholds.getAlarmOnActivity());
        json.addProperty("AlarmMetrics", eventThresholds.getAlarmOnMetrics());
        json.addProperty("AlarmTasks", eventThresholds.getAlarmOnTasks());
        json.addProperty("WarningPriority", eventThresholds.getWarningPriority().toString());
        json.addProperty("ErrorPriority", eventThresholds.getErrorPriority().toString());
        json.addProperty("ActivePipeline", eventThresholds.getActivePipeline());
        json.addProperty("AckPipeline", eventThresholds.getAckPipeline());
        json.addProperty("ConnectionWarning", eventThresholds.getConnectionWarning());
        json.addProperty("ConnectionError", eventThresholds.getConnectionError());
        json.addProperty("CPUWarning", eventThresholds.getCpuWarning());
        json.addProperty("CPUError", eventThresholds.getCpuError());
        json.addProperty("MemWarning", eventThresholds.getMemWarning());
        json.addProperty("MemError", eventThresholds.getMemError());
        json.addProperty("ErrPerMinWarning", eventThresholds.getErrPerMinWarning());
        json.addProperty("ErrPerMinError", eventThresholds.getErrPerMinError());
        json.addProperty("ErrPerHourWarning", eventThresholds.getErrPerHourWarning());
        json.addProperty("ErrPerHourError", eventThresholds.getErrPerHourError());
        json.addProperty("ConnectedClientsWarning", eventThresholds.getConnectedClientsWarning());
        json.addProperty("ConnectedClientsError", eventThresholds.getConnectedClientsError());
        json.addProperty("DBConnUtilWarning", eventThresholds.getDbConnUtilWarning());
        json.addProperty("DBConnUtilError", eventThresholds.getDbConnUtilError());

        if (includePerspectiveStats) {
            json.addProperty("PerspectiveSessionsWarning", eventThresholds.getPerspectiveSessionsWarning());
            json.addProperty("PerspectiveSessionsError", eventThresholds.getPerspectiveSessionsError());
        }

        return json;
    }

    /**
     * Reverses eventThresholdsTo81 by renaming each known capitalised key to the lower camel-case
     * key Gson maps onto EventThresholds. Unknown keys are logged and dropped, and keys absent
     * from the input are simply not set. The cast fails with ClassCastException when the text is
     * not a JSON object.
     */
    public static EventThresholds from81EventThresholds(String jsonStr, LoggerEx logger) {
        JsonObject oldJson = (JsonObject) JsonParser.parseString(jsonStr);
        JsonObject newJson = new JsonObject();

        Set<String> keys = oldJson.keySet();
        for (String key : keys) {
            switch (key) {
                case "AlarmActivity" -> newJson.addProperty("alarmOnActivity", oldJson.get(key).getAsBoolean());
                case "AlarmMetrics" -> newJson.addProperty("alarmOnMetrics", oldJson.get(key).getAsBoolean());
                case "AlarmTasks" -> newJson.addProperty("alarmOnTasks", oldJson.get(key).getAsBoolean());
                case "WarningPriority" -> newJson.addProperty("warningPriority", oldJson.get(key).getAsString());
                case "ErrorPriority" -> newJson.addProperty("errorPriority", oldJson.get(key).getAsString());
                case "ActivePipeline" -> newJson.addProperty("activePipeline", oldJson.get(key).getAsString());
                case "AckPipeline" -> newJson.addProperty("ackPipeline", oldJson.get(key).getAsString());
                case "ConnectionWarning" -> newJson.addProperty("connectionWarning", oldJson.get(key).getAsInt());
                case "ConnectionError" -> newJson.addProperty("connectionError", oldJson.get(key).getAsInt());
                case "CPUWarning" -> newJson.addProperty("cpuWarning", oldJson.get(key).getAsInt());
                case "CPUError" -> newJson.addProperty("cpuError", oldJson.get(key).getAsInt());
                case "MemWarning" -> newJson.addProperty("memWarning", oldJson.get(key).getAsInt());
                case "MemError" -> newJson.addProperty("memError", oldJson.get(key).getAsInt());
                case "ErrPerMinWarning" -> newJson.addProperty("errPerMinWarning", oldJson.get(key).getAsInt());
                case "ErrPerMinError" -> newJson.addProperty("errPerMinError", oldJson.get(key).getAsInt());
                case "ErrPerHourWarning" -> newJson.addProperty("errPerHourWarning", oldJson.get(key).getAsInt());
                case "ErrPerHourError" -> newJson.addProperty("errPerHourError", oldJson.get(key).getAsInt());
                case "ConnectedClientsWarning" -> newJson.addProperty("connectedClientsWarning", oldJson.get(key).getAsInt());
                case "ConnectedClientsError" -> newJson.addProperty("connectedClientsError", oldJson.get(key).getAsInt());
                case "DBConnUtilWarning" -> newJson.addProperty("dbConnUtilWarning", oldJson.get(key).getAsInt());
                case "DBConnUtilError" -> newJson.addProperty("dbConnUtilError", oldJson.get(key).getAsInt());
                case "PerspectiveSessionsWarning" -> newJson.addProperty("perspectiveSessionsWarning", oldJson.get(key).getAsInt());
                case "PerspectiveSessionsError" -> newJson.addProperty("perspectiveSessionsError", oldJson.get(key).getAsInt());
                default -> logger.warn("Unknown event threshold key: " + key);
            }
        }
        return GSON.fromJson(newJson, EventThresholds.class);
    }

    @Override
    public EventInstance getLatestEvent() {
        return lastEvent;
    }

    /**
     * Publishes one state three ways, as name, ordinal and an IsRunning boolean, so all three tags
     * stay consistent.
     */
    protected void setRunningState(AgentRunState newState) {
        runState = newState;
        updateProperty(AgentProperty.RunningState, newState.name());
        updateProperty(AgentProperty.RunningStateInt, newState.ordinal());
        updateProperty(AgentProperty.IsRunning, newState == AgentRunState.Running);
    }

    /**
     * Marks the agent Disconnected, nulls Version and the license properties with Error_IO
     * quality, emits AGENT_DISCONNECTED and releases the agent's alarms. A null Version also makes
     * isRunning report false.
     */
    public void disconnect() {
        agentLogger.infof("Agent '%s' has remotely requested to be disconnected.", id.toDescriptiveString());

        setRunningState(AgentRunState.Disconnected);

        // Zero out some values, otherwise they will persist.
        updateProperty(AgentProperty.Version, null, QualityCode.Error_IO);
        updateProperty(AgentProperty.LicenseKey, null, QualityCode.Error_IO);
        updateProperty(AgentProperty.LicenseKeys, null, QualityCode.Error_IO);
        // emit the disconnected event
        reportEvent(EventInstance
            .id(CommonEvents.AGENT_DISCONNECTED)
            .setLevel(EventLevel.NORMAL)
            .setData("Disconnect requested by agent.")
        );

        // The alarm manager may be absent, in which case release is skipped.
        if (hook.getAgentAlarmManager() != null) {
            hook.getAgentAlarmManager().release(id);
        }
    }

    /**
     * Maps the two flags onto four states: not connected gives NotConnected_Approved or
     * NotConnected_Unapproved, and connected gives Connected_Approved or Connected_Unapproved. The
     * lock makes compute-and-assign atomic, while the listener and disconnect run outside it.
     */
    protected void refreshState() {
        AgentConnectionState oldState = this.connState;
        boolean changed;

        synchronized (this) {
            boolean connected = isConnected();
            boolean approved = isApproved();

            AgentConnectionState newState;
            if (!connected) {
                newState = approved ? AgentConnectionState.NotConnected_Approved
                    : AgentConnectionState.NotConnected_Unapproved;
            } else {
                newState = approved ? AgentConnectionState.Connected_Approved
                    : AgentConnectionState.Connected_Unapproved;
            }

            changed = (this.connState != newState);
            this.connState = newState;
        }

        // fire the event if the state changes
        if (changed) {
            agentLogger.debugf("[%s] Agent state changed from %s->%s", id, oldState, connState);
            modelListener.agentStateChanged(getServerId(), oldState, connState);

            // Losing approval forces a disconnect: for example, a change from Connected_Approved
            // to Connected_Unapproved nulls version and license data and releases alarms.
            if (oldState.isApproved() && !connState.isApproved()) {
                disconnect();
            }
        }
    }

    /**
     * Evaluates the run state only when a last-communication time exists and the agent is
     * approved; otherwise the state becomes Disconnected with no event.
     */
    public void refreshStatistics() {
        AgentRunState newState = AgentRunState.Disconnected;
        EventLevel evtLevel = null;

        Optional<Date> lastComm = context().getGatewayNetworkManager().getLastCommTime(id);
        if (lastComm.isPresent() && connState.isApproved()) {
            updateProperty(AgentProperty.LastCommunication, lastComm.get());

            Date lastCommVal = getProperty(AgentProperty.LastCommunication);
            if (lastCommVal == null) { // shouldn't ever happen
                lastCommVal = agentStartup;
            }

            // minutes since the last communication
            int timeSinceLastComm = (int) (TimeUnit.MILLISECONDS.toSeconds(System.currentTimeMillis() - lastCommVal.getTime()) / 60);

            evtLevel = EventLevel.NORMAL;
            boolean startupPhase = lastCommVal.equals(agentStartup);
            EventThresholds eventThresholds = thresholdsRef.get();

            // With warning 5 and error 10, 3 minutes gives Running, 7 gives Warned and 12 gives
            // Errored. In the startup phase, a time below the warning threshold matches no branch,
            // so the state stays Disconnected at NORMAL level.
            if (timeSinceLastComm < eventThresholds.getConnectionWarning() && !startupPhase) {
                newState = AgentRunState.Running;
            } else if (timeSinceLastComm >= eventThresholds.getConnectionWarning() && timeSinceLastComm < eventThresholds.getConnectionError()) {
                newState = AgentRunState.Warned;
                evtLevel = EventLevel.WARNING;
            } else if (timeSinceLastComm >= eventThresholds.getConnectionError()) {
                newState = AgentRunState.Errored;
                evtLevel = EventLevel.ERROR;
            }
        }

        // Acts only on an actual transition; an activity event is raised only when thresholds were
        // evaluated, so falling back to Disconnected for lack of data or approval emits none.
        if (newState != runState) {
            agentLogger.infof("[%s] Agent state has transitioned to %s", id.toDescriptiveString(), newState);
            setRunningState(newState);

            if (evtLevel != null) {
                reportEvent(EventInstance
                    .id(CommonEvents.AGENT_ACTIVITY_MONITOR)
                    .setLevel(evtLevel));
            }
        }
    }

    /**
     * Takes the group from the resource's config when present, else from newConfig. Approval
     * follows the resource's enabled flag, or true without a resource. A false-to-true change runs
     * onAgentApproved before refreshState recomputes the connection state.
     */
    public void updateProperties(@Nullable DecodedResource<AgentManagement> resource, @Nullable AgentManagement newConfig) {
        if (resource == null && newConfig == null) {
            throw new IllegalStateException("Both resource and newConfig were null");
        }

        String groupName = (resource != null ? resource.config().getGroupName() : newConfig.getGroupName());
        updateProperty(AgentProperty.Group, groupName == null ? "" : groupName);

        boolean wasApproved = isApproved();

        boolean nowApproved;
        if (resource != null) {
            nowApproved = resource.enabled();
        } else {
            // without a resource, the agent is treated as approved
            nowApproved = true;
        }
        updateProperty(AgentProperty.IsApproved, nowApproved);

        // If we did not have approval before, we do now.
        if (!wasApproved && nowApproved) {
            onAgentApproved();
        }

        refreshState();
    }

    /**
     * Builds the path as "category/name", or just the name when the category is blank, and uses
     * String when the property type has no DataType.
     */
    protected <T> void updatePropertyTag(Property<T> prop, T value, QualityCode quality) {
        String category = prop instanceof AgentProperty ? ((AgentProperty<?>) prop).getCategory() : "";
        String fullPath = (!StringUtils.isBlank(category) ? category + "/" : "") + prop.getName();
        DataType dt = DataType.getTypeForClass(prop.getType());

        // if we are updating module tags, we need to keep track of which tags were previously created,
        //  and invalidate ones that are no longer installed
        if (fullPath.contains("ModuleVersions")) {
            // A ModuleVersions map becomes one String tag per module under the property path.
            // Stale module tags are invalidated first, and a non-map or empty value writes
            // nothing, leaving existing module tags untouched.
            if (value instanceof Map<?,?> modules && !modules.isEmpty()) {
                // Paths are converted to full paths so they compare with registeredPaths, which
                // stores full paths.
                tagManager.invalidateOldModuleTags(modules.keySet().stream()
                    .map(m -> tagManager.getFullPath(fullPath.concat("/").concat((String) m)))
                    .collect(Collectors.toSet()));
                modules.forEach((k, v) -> {
                    String modulePath = fullPath.concat("/").concat((String) k);
                    tagManager.updateTag(modulePath, DataType.String, v, quality);
                });
            }
        } else {
            tagManager.updateTag(fullPath, dt == null ? DataType.String : dt, value, quality);
        }
    }

    /**
     * Yields "Metrics/<category>/<display name>", or "Metrics/<display name>" when the category is
     * blank; metric tags are always written at Good quality.
     */
    protected void updateMetricTag(MetricValue metricValue) {
        String category = metricValue.getMetric().getCategory();
        String fullPath = String.format("Metrics/%s%s", category, (StringUtils.isBlank(category) ? "" : "/")
            + metricValue.getMetric().getDisplayName());
        tagManager.updateTag(fullPath, metricValue.getMetric().getType().getDataType(), metricValue.getValue(),
            QualityCode.Good);
    }

    @Override
    public <T> void updateProperty(Property<T> property, T value) {
        updateProperty(property, value, QualityCode.Good);
    }

    /**
     * Every property is stored, but only AgentProperty values flagged for system tags are mirrored
     * to tags; the lock covers the store only.
     */
    public <T> void updateProperty(Property<T> property, T value, QualityCode quality) {
        synchronized (agentProperties) {
            agentProperties.set(property, value);
        }

        // Only properties for which AgentProperty.shouldCreateSystemTag returns 'true' are written to system tags.
        if ((property instanceof AgentProperty) &&
            ((AgentProperty<?>) property).shouldCreateSystemTag()) {
            updatePropertyTag(property, value, quality);
        }
    }

    /**
     * Events in the report are recorded before its metric values are written to tags.
     */
    public void updateMetrics(AgentMetricsReport report) {
        if (agentLogger.isTraceEnabled()) {
            agentLogger.tracef("[%s] Metrics received from remote agent: %s", id, report);
        }

        // a report may carry no events
        if (report.getEvents() != null) {
            report.getEvents().forEach(this::reportEvent);
        }

        for (MetricValue v : report.getValues()) {
            updateMetricTag(v);
        }
    }

    /**
     * NORMAL events are never alarmed. Otherwise the case-insensitive category selects a switch:
     * for example, a WARNING event in category "metric" is alarmed only while AlarmOnMetrics is
     * true, and categories other than agent, metric and task are never alarmed.
     */
    protected boolean isAlarmed(EventInstance event) {
        String cat = event.getEventId().getCategory();
        boolean alarmedLevel = event.getLevel() != EventLevel.NORMAL;
        EventThresholds eventThresholds = thresholdsRef.get();

        return alarmedLevel && (("agent".equalsIgnoreCase(cat) && eventThresholds.getAlarmOnActivity()) ||
            ("metric".equalsIgnoreCase(cat) && eventThresholds.getAlarmOnMetrics()) ||
            ("task".equalsIgnoreCase(cat) && eventThresholds.getAlarmOnTasks()));
    }

    /**
     * Every event becomes the latest event and goes to the event manager when one exists; only
     * events passing isAlarmed reach the alarm manager.
     */
    public void reportEvent(EventInstance event) {
        // update the event model
        lastEvent = event;
        if (hook.getAgentEventManager() != null) {
            hook.getAgentEventManager().updateEvent(id, event);
        }

        // reflect the event as an alarm, if applicable
        if (isAlarmed(event)) {
            hook.getAgentAlarmManager().updateEvent(id, event);
        }
    }

    /**
     * Returns the stored list itself; updateSystemInfo replaces it on each report rather than
     * changing it.
     */
    @Override
    public List<AgentProjectDetail> getKnownProjects() { // avoid NPEs upstream due to nulls
        return projectDetails == null ? Collections.emptyList() : projectDetails;
    }

    /**
     * Copies reported system info into properties and tags, then applies the demo-expired value.
     * For a pre-8.3 agent the first report is not trusted: another system-info request is posted
     * after 10 seconds, and the next report's value is applied and the flag cleared. Project
     * details are replaced on every report.
     */
    public void updateSystemInfo(AgentSystemInfo systemInfo) {
        agentLogger.debugf("[%s] Agent system info received: %s", id, systemInfo);

        updateProperty(AgentProperty.Version, systemInfo.getVersion().getBasicString());
        updateProperty(AgentProperty.LicenseKey, systemInfo.getLicenseKey());
        updateProperty(AgentProperty.LicenseKeys, getLicenseKeys(systemInfo));
        updateProperty(AgentProperty.LicenseType, systemInfo.isLeasedLicenseOnly() ? "leased" : "hardware");
        updateProperty(AgentProperty.BrowserURL, systemInfo.getBrowserUrl());
        updateProperty(AgentProperty.PlatformEdition, systemInfo.getPlatformEdition());
        updateProperty(AgentProperty.CloudPlatformKey, systemInfo.getCloudPlatformKey());
        updateProperty(AgentProperty.ModuleVersions, systemInfo.getModuleVersions());

        if (demoCheckInProgress.get()) { // a delayed re-check for a pre-8.3 agent was already requested
            demoCheckInProgress.set(false);
            agentLogger.debugf("[%s] Delayed demo check for pre-8.3 agent is complete, demoExpired=%b",
                id, systemInfo.isDemoExpired());
            setDemoExpired(systemInfo.isDemoExpired(), false);
        } else if (!EAMHelper.isMinPlatformVersion(this, 8, 3) && !demoCheckInProgress.get()) {
            demoCheckInProgress.set(true);
            agentLogger.debugf("[%s] Remote gateway is pre-8.3, will request another system info check in 10 seconds", id);
            context().getExecutionManager().executeOnce(() -> {
                ServerInterface server = context().getGatewayNetworkManager().getServer(id);
                MessageQueue queue = server.getQueue("EAM").orElse(server);
                EAMHelper.queuePost("AGENT_SYSINFO_REQ", AgentSystemInfoRequest.class, queue, null);
            }, 10000, TimeUnit.MILLISECONDS);
        } else {
            agentLogger.debugf("[%s] Remote gateway is 8.3 or later, demo expired value can be set now", id);
            setDemoExpired(systemInfo.isDemoExpired(), false);
        }

        projectDetails = systemInfo.getProjectDetails();
    }

    /**
     * Order is leased keys, then the primary key when not null, then supplemental hardware keys;
     * for example, leased [L1], primary P and supplemental [S1] give [L1, P, S1].
     */
    private List<String> getLicenseKeys(AgentSystemInfo systemInfo) {
        List<String> allKeys = new ArrayList<>(systemInfo.getLeasedLicenseKeys());
        if (systemInfo.getLicenseKey() != null) {
            allKeys.add(systemInfo.getLicenseKey());
        }
        allKeys.addAll(systemInfo.getSupplementalHardwareLicenseKeys());
        return allKeys;
    }

    /**
     * Returns null rather than an empty string when there are no keys; otherwise the keys joined
     * with commas, such as "L1,P,S1".
     */
    public String getLicenseKeysString() {
        List<String> licenseKeys = getProperty(AgentProperty.LicenseKeys);
        if (licenseKeys == null || licenseKeys.isEmpty()) {
            return null;
        }

        return String.join(",", licenseKeys);
    }

    @Override
    @Nullable
    public <T> T getProperty(Property<T> property) {
        return agentProperties.getOrDefault(property);
    }

    @Override
    public <T> T getPropertyOrElse(Property<T> property, T defaultValue) {
        return agentProperties.getOrElse(property, defaultValue);
    }

    /**
     * Copies only properties that are present, so absent ones are left out rather than set to
     * null.
     */
    @Override
    public PropertySet getProperties(List<Property> properties) {
        PropertySet ret = new BasicPropertySet();
        for (Property p : properties) {
            if (agentProperties.contains(p)) {
                ret.set(p, agentProperties.get(p));
            }
        }

        return ret;
    }

    /**
     * Both flags read as false until set.
     */
    @Override
    public boolean isConnected() {
        return agentProperties.getNonNull(AgentProperty.IsConnected, false);
    }

    @Override
    public boolean isApproved() {
        return agentProperties.getNonNull(AgentProperty.IsApproved, false);
    }

    /**
     * A null Version overrides a stale IsRunning, so an agent after disconnect() reports not
     * running.
     */
    @Override
    public boolean isRunning() {
        if (agentProperties.get(AgentProperty.Version) == null) { // a NULL version might have been a soft disconnect
            return false;
        }
        return agentProperties.getNonNull(AgentProperty.IsRunning, false);
    }

    @Override
    public boolean controllerTrialExpired() {
        // Masks out the agent bit, so only the controller flag decides.
        Flags f = demoFlags.and(FLAG_CONTROLLER_DEMO_EXPIRED);
        return f.getRawValue() > 0;
    }

    @Override
    public boolean agentTrialExpired() {
        Flags f = demoFlags.and(FLAG_AGENT_DEMO_EXPIRED);
        return f.getRawValue() > 0;
    }

    /**
     * Requests fresh system info over the "EAM" queue (or the default queue) and pushes thresholds
     * again, so a newly approved agent gets both without waiting.
     */
    protected void onAgentApproved() {
        agentLogger.debugf("[%s] Executing approved agent actions...", id);

        // update the system info only upon approval
        ServerInterface server = context().getGatewayNetworkManager().getServer(id);
        MessageQueue queue = server.getQueue("EAM").orElse(server);

        EAMHelper.queuePost("AGENT_SYSINFO_REQ", AgentSystemInfoRequest.class, queue, null);

        // push the thresholds down one more time when a new agent is approved.
        pushThresholdSettings();
    }

    /**
     * Sets one flag and retags only when the combined expired status flips. For example, with the
     * agent bit already set, setting the controller bit moves raw 1 to 3, both still expired, so
     * no tags are rewritten.
     */
    public synchronized void setDemoExpired(boolean expired, boolean isController) {
        agentLogger.debugf("[%s] Setting demo expired flag '%s' from '%s' perspective.",
            id, expired, isController ? "controller" : "agent");

        boolean prevExpired = demoFlags.getRawValue() > 0;

        demoFlags.setFlag(isController ? FLAG_CONTROLLER_DEMO_EXPIRED : FLAG_AGENT_DEMO_EXPIRED, expired);

        boolean curExpired = demoFlags.getRawValue() > 0;
        if (prevExpired != curExpired) {
            synchronized (agentProperties) {
                tagManager.setDemoExpired(curExpired);
            }
        }
    }

    public boolean hasLeasedLicenses() {
        return !leasedLicenses.isEmpty();
    }

    /**
     * Registers one health check per license resource name on the first call; later calls only
     * replace the property set, which the existing check reads on each run.
     */
    public void setLeasedLicenseProps(@NotNull String licenseResourceName, BasicPropertySet leasedProps) {

        String healthCheckPath = "eam.leased-licenses.%s.status".formatted(licenseResourceName);
        HealthCheck existingHealthCheck = context().getHealthCheckRegistry().getHealthCheck(healthCheckPath);
        if (existingHealthCheck == null) {
            context().getHealthCheckRegistry().register(healthCheckPath, new LeasedLicenseHealthCheck(licenseResourceName));
        } // else it exists; can't add a new one if it already exists.


        leasedLicenses.put(licenseResourceName, leasedProps);
    }

    /**
     * Drops the props and unregisters the health check, so a later setLeasedLicenseProps registers
     * a fresh one.
     */
    public void clearAllLeasedLicenseProps(@NotNull String leasedLicenseResource) {
        String healthId = "eam.leased-licenses.%s.status".formatted(leasedLicenseResource);
        leasedLicenses.remove(leasedLicenseResource);
        context().getHealthCheckRegistry().unregister(healthId);
    }

    /**
     * Manages agent TagPaths.
     */
    protected class AgentTagManager {
        /**
         * Full paths already configured as system tags; updateTag checks and fills it under its
         * monitor so each tag is configured once.
         */
        final Set<String> registeredPaths = new HashSet<>();
        /**
         * Last value written per full path, replayed by setDemoExpired when qualities change.
         */
        Map<String, Object> lastValues = new HashMap<>();
        /**
         * Non-good quality per path; it wins over the demo status in setDemoExpired and is cleared
         * by the next good update.
         */
        Map<String, QualityCode> qualityOverrides = new HashMap<>();

        boolean demoexpired = false;

        protected String getFullPath(String path) {
            return tagPathBase + "/" + path;
        }

        /**
         * Creates the tag on first use, records quality and value, then writes the value. An
         * expired demo replaces any given quality with Bad_TrialExpired.
         */
        public void updateTag(String path, DataType type, Object value, QualityCode quality) {
            String fullPath = getFullPath(path);
            synchronized (registeredPaths) {
                if (!registeredPaths.contains(fullPath)) {
                    createTag(fullPath, type);
                }
            }
            if (!quality.isGood()) {
                qualityOverrides.put(fullPath, quality);
            } else {
                qualityOverrides.remove(fullPath);
            }

            lastValues.put(fullPath, value);

            context().getTagManager()
                .getSystemTags()
                .updateValue(fullPath, value, demoexpired ? QualityCode.Bad_TrialExpired : quality);
        }

        /**
         * Configures only the data type; the path is registered after configuration so updateTag
         * does not configure it again.
         */
        protected void createTag(String fullpath, DataType type) {
            BoundPropertySet cfg = new BasicBoundPropertySet();
            cfg.set(WellKnownTagProps.DataType, type);
            context().getTagManager().getSystemTags().configureTag(fullpath, cfg);

            registeredPaths.add(fullpath);
        }

        /**
         * Example: registered paths ".../ModuleVersions/A" and ".../ModuleVersions/B" with new set
         * {A} leave B, which is set to "Uninstalled" with Bad_NotFound and unregistered, so it is
         * recreated if it returns.
         */
        private void invalidateOldModuleTags(Set<String> newModules) {
            Set<String> currentModules = new HashSet<>(registeredPaths);

            // remove non-module tags from our collection
            currentModules.removeIf(path -> !path.contains("ModuleVersions"));

            // remove the new module tags from our current collection
            currentModules.removeAll(newModules);

            if (!currentModules.isEmpty()) {
                // invalidate everything remaining in 'currentModules', which isn't currently installed on the agent.
                for (String p : currentModules) {
                    context().getTagManager().getSystemTags().updateValue(p, "Uninstalled", QualityCode.Bad_NotFound);
                    registeredPaths.remove(p);
                }
            }
        }

        /**
         * Rewrites every registered tag with its last value: a stored override quality is kept,
         * otherwise the quality becomes Bad_TrialExpired or Good according to the new flag.
         */
        public void setDemoExpired(boolean expired) {
            this.demoexpired = expired;

            synchronized (registeredPaths) {
                for (String p : registeredPaths) {

                    QualityCode q;
                    if (qualityOverrides.containsKey(p)) {
                        q = qualityOverrides.get(p);
                    } else {
                        q = demoexpired ? QualityCode.Bad_TrialExpired : QualityCode.Good;
                    }

                    context().getTagManager()
                        .getSystemTags()
                        .updateValue(p, lastValues.get(p), q);
                }
            }
        }
    }

    /**
     * Reports one leased license's status from its entry in leasedLicenses at each check and
     * throws when the entry is gone.
     */
    private class LeasedLicenseHealthCheck extends HealthCheck {
        private final String licenseKey;

        public LeasedLicenseHealthCheck(@NotNull String licenseKey) {
            this.licenseKey = licenseKey;
        }

        @Override
        protected Result check() {
            var props = leasedLicenses.get(licenseKey);

            if (props == null) {
                throw new IllegalStateException("No props available for leased license '%s'".formatted(licenseKey));
            }

            AgentImpl.this.getServerId().toDescriptiveString();

            String status = props.get(AgentProperty.LeasedLicenseStatus);
            Long lastCheckTimestamp = props.getOrDefault(AgentProperty.LeasedLicenseLastCheck);
            Long nextCheckTimestamp = props.getOrDefault(AgentProperty.LeasedLicenseNextCheck);
            Long expirationTimestamp = props.getOrDefault(AgentProperty.LeasedLicenseExpiration);
            String sessionId = props.getOrDefault(AgentProperty.LeaseSessionId);

            // Only the Inactive status is unhealthy, with the last known activation problem or
            // "Unknown" as its message; any other status, including a missing one, reports healthy
            // with the same timestamp and session details.
            if (LeasedActivationStrategy.LicenseLeaseState.Status.Inactive.name().equals(status)) {
                String problem = props.get(AgentProperty.LeaseLastKnownActivationProblem);
                if (StringUtils.isBlank(problem)) {
                    problem = "Unknown";
                }

                // Inactive is an error state.

                return Result.builder()
                    .unhealthy()
                    .withMessage(status)
                    .withMessage(problem)
                    .withDetail(AgentProperty.LeasedLicenseLastCheck.getName(), lastCheckTimestamp)
                    .withDetail(AgentProperty.LeasedLicenseNextCheck.getName(), nextCheckTimestamp)
                    .withDetail(AgentProperty.LeasedLicenseExpiration.getName(), expirationTimestamp)
                    .withDetail(AgentProperty.LeaseSessionId.getName(), sessionId)
                    .build();
            } else {
                return Result.builder()
                    .healthy()
                    .withMessage(status)
                    .withDetail(AgentProperty.LeasedLicenseLastCheck.getName(), lastCheckTimestamp)
                    .withDetail(AgentProperty.LeasedLicenseNextCheck.getName(), nextCheckTimestamp)
                    .withDetail(AgentProperty.LeasedLicenseExpiration.getName(), expirationTimestamp)
                    .withDetail(AgentProperty.LeaseSessionId.getName(), sessionId)
                    .build();
            }
        }
    }

}
