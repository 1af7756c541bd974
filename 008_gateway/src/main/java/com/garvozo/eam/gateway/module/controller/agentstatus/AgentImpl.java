/*
 * Keeps a gateway-side model of one remote agent, mirroring its properties, run state and metrics
 * into system tags under a per-agent folder. initialize registers a connection listener and
 * creates the EAM queue on the remote server. Connection and approval changes flow through
 * updateProperty into refreshState, which derives one of four connection states and notifies the
 * model listener. refreshStatistics turns the time since last communication into a run state using
 * the current threshold record. reportEvent forwards events to the event manager and, for enabled
 * categories at non-normal levels, to the alarm manager, while demo-expiry flags from either side
 * switch every registered tag to a trial-expired quality.
 */
package com.garvozo.eam.gateway.module.controller.agentstatus;

import com.garvozo.eam.agentstatus.AgentRunState;
import com.garvozo.eam.events.EventLevel;
import com.garvozo.eam.gateway.EAMHelper;
import com.garvozo.eam.gateway.events.CommonEvents;
import com.garvozo.eam.gateway.events.EventInstance;
import com.garvozo.eam.gateway.intents.AgentSystemInfoRequest;
import com.garvozo.eam.gateway.intents.AgentThresholdUpdate;
import com.garvozo.eam.gateway.metrics.AgentMetricsReport;
import com.garvozo.eam.gateway.metrics.MetricValue;
import com.garvozo.eam.gateway.module.controller.AgentGroupRecord;
import com.garvozo.eam.gateway.module.controller.AgentRecord;
import com.garvozo.eam.gateway.module.controller.ControllerHook;
import com.garvozo.eam.gateway.services.StatusEventService;
import com.garvozo.ignition.common.TagPathUtils;
import com.garvozo.ignition.common.config.BasicBoundPropertySet;
import com.garvozo.ignition.common.config.BasicPropertySet;
import com.garvozo.ignition.common.config.BoundPropertySet;
import com.garvozo.ignition.common.config.Property;
import com.garvozo.ignition.common.config.PropertySet;
import com.garvozo.ignition.common.model.values.QualityCode;
import com.garvozo.ignition.common.sqltags.model.types.DataType;
import com.garvozo.ignition.common.tags.config.properties.WellKnownTagProps;
import com.garvozo.ignition.common.util.Flags;
import com.garvozo.ignition.common.util.LoggerEx;
import com.garvozo.ignition.gateway.localdb.persistence.PersistenceSession;
import com.garvozo.ignition.gateway.model.GatewayContext;
import com.garvozo.metro.api.MessageQueue;
import com.garvozo.metro.api.ServerId;
import com.garvozo.metro.api.ServerInterface;
import com.garvozo.metro.api.ServerListener;
import com.garvozo.metro.api.ServerState;
import com.garvozo.metro.api.services.Service;
import com.garvozo.metro.api.services.ServiceState;
import com.garvozo.metro.api.services.ServiceStateListener;

import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

import javax.annotation.Nullable;

import org.apache.commons.lang3.StringUtils;

public class AgentImpl implements Agent {

    /**
     * Bit flags inside demoFlags; either bit set counts as expired for tag quality, while
     * agentTrialExpired and controllerTrialExpired each test only their own bit.
     */
    private static final int FLAG_AGENT_DEMO_EXPIRED = 1;
    private static final int FLAG_CONTROLLER_DEMO_EXPIRED = 2;

    /**
     * The constructor fills this with the sanitized server name plus a role segment; the tag
     * manager prefixes every tag path with the result.
     */
    public static final String AGENT_TAG_PATH = "EAM/Agents/%s";


    private final ControllerHook hook;
    private final LoggerEx agentLogger;
    ServerId id;
    Long dbId;
    String tagPathBase;
    /**
     * Volatile because refreshState writes it inside a lock on this, while other methods such as
     * refreshStatistics read it without that lock.
     */
    volatile AgentConnectionState connState = AgentConnectionState.NotConnected_Unapproved;
    private PropertySet agentProperties = new BasicPropertySet();
    private ServerListener connListener;
    private AgentStateListener modelListener;
    private AgentTagManager tagManager = new AgentTagManager();
    private Flags demoFlags = new Flags();
    private Date agentStartup = new Date();
    private AgentRunState runState = AgentRunState.Disconnected;
    /**
     * Held in an AtomicReference so updateThresholdSettings can swap the record while
     * refreshStatistics, isAlarmed and delayed dispatch tasks read it.
     */
    private final AtomicReference<EventThresholdRecord> thresholdsRef = new AtomicReference<>();
    /**
     * Non-null while a listener waiting for StatusEventService is registered;
     * pushThresholdSettings checks it so it registers only one, and dispatchThresholdRemoteCall
     * clears it.
     */
    private final AtomicReference<ServiceStateListener> serviceListener = new AtomicReference<>();
    private EventInstance lastEvent;
    /**
     * Null until the first system info arrives, then replaced wholesale by each updateSystemInfo
     * call.
     */
    protected List<AgentProjectDetail> projectDetails;

    public AgentImpl(ControllerHook hook, ServerId id, Long dbId, AgentStateListener modelListener,
                     EventThresholdRecord thresholds, LoggerEx agentLogger) {
        this.hook = hook;
        this.agentLogger = agentLogger;
        this.id = id;
        this.dbId = dbId;
        this.modelListener = modelListener;
        this.thresholdsRef.set(thresholds);

        // For role Unspecified the folder is "EAM/Agents/<sanitized name>/Independent"; any other
        // role appends its enum name instead of "Independent".
        tagPathBase = String.format(AGENT_TAG_PATH,
                TagPathUtils.sanitizeName(id.getServerName()) +
                        (
                                (id.getRole() == ServerId.Role.Unspecified)
                                        ? "/Independent"
                                        : "/" + id.getRole().name()
                        )
        );

    }

    @Override
    public ServerId getServerId() {
        return id;
    }

    public Long getDbId(){
        return dbId;
    }

    protected GatewayContext context() {
        return hook.getGatewayContext();
    }

    /**
     * Sets initial property values, adds the listener for server connectivity and creates the EAM message queue
     * on the remote server.
     */
    @Override
    public void initialize() {

        // initialize property values.
        for (AgentProperty p : AgentProperty.values()) {
            // Every property starts at its default with Bad_Stale quality, so each tag is created
            // up front and reads as stale until real data replaces it.
            updateProperty(p, p.getDefaultValue(), QualityCode.Bad_Stale);
        }

        // many items bootstrapped from ServerId
        updateProperty(AgentProperty.ServerId, id);
        updateProperty(AgentProperty.Name, id.getServerName());
        // Non-redundant roles leave NodeRole as an empty string.
        updateProperty(AgentProperty.NodeRole, id.getRole().isRedundant() ? id.getRole().name() : "");

        connListener = new ServerListener() {
            public void serverStateChanged(ServerId server, ServerState state) {
                // IsConnected must be written before refreshState, which reads it back from
                // agentProperties to choose the new connection state.
                updateProperty(AgentProperty.IsConnected, state == ServerState.Connected);
                refreshState();
            }
        };

        context().getGatewayAreaNetworkManager().addServerListener(id, connListener);

        Properties queueProps = new Properties();
        queueProps.setProperty("name", "EAM");
        queueProps.setProperty("friendlyName", "EAM");
        queueProps.setProperty("description", "Handles EAM system messages and status updates");
        // Later posts look up this queue by the name "EAM" and fall back to the server interface
        // itself when it is absent.
        context().getGatewayAreaNetworkManager().getServer(id).createQueue(queueProps);
    }


    /**
     * Removes the agent's tags and the registered listeners.
     */
    @Override
    public void shutdown() {
        // remove the agent's tag folder
        context().getTagManager().getSystemTags().removeTag(String.format(AGENT_TAG_PATH, id.getServerName()));

        // Null when initialize never ran, in which case there is nothing to remove.
        if (connListener != null) {
            context().getGatewayAreaNetworkManager().removeServerListener(id, connListener);
        }

        // A stored listener means pushThresholdSettings is still waiting for the service; removing
        // it stops it from scheduling a dispatch later.
        ServiceStateListener listener = serviceListener.get();

        if (listener != null) {
            Service<StatusEventService> eventService = context().getGatewayAreaNetworkManager().getServiceManager().getService(id, StatusEventService.class);
            eventService.removeStateChangeListener(listener);
        }

    }


    /**
     * Update the event threshold settings for the remote agent
     */
    public void updateThresholdSettings(EventThresholdRecord eventRecord) {

        // Stored before pushing because the delayed dispatch reads thresholdsRef when it finally
        // runs, so it sends whichever record is current then.
        thresholdsRef.set(eventRecord);

        pushThresholdSettings();

        refreshStatistics();  // force a refresh since times could now be different.

    }


    /**
     * Sends the thresholds after a delay: 60 s when StatusEventService is Available or NotDefined
     * now, otherwise 90 s after a state listener sees it reach one of those states. The scheduled
     * tasks fetch the service again rather than reuse the one captured here.
     */
    protected void pushThresholdSettings() {

        agentLogger.debugf("Posting event threshold settings to agent '%s'", id);
        Service<StatusEventService> eventService = context().getGatewayAreaNetworkManager().getServiceManager().getService(id, StatusEventService.class);

        if (ServiceState.Available == eventService.getState() || ServiceState.NotDefined == eventService.getState()) {

            // add one-time task to dispatch the thresholds after a delay
            context().getExecutionManager().executeOnce(() -> {
                Service<StatusEventService> theEventService = context().getGatewayAreaNetworkManager().getServiceManager().getService(id, StatusEventService.class);
                dispatchThresholdRemoteCall(theEventService);
            }, 60000);

        }
        else {

            // Only one listener is registered at a time; a push while one is pending relies on
            // that listener, which dispatches the newest record from thresholdsRef.
            if (serviceListener.get() == null) {

                //register listener if not already
                ServiceStateListener theListener = new ServiceStateListener() {
                    @Override
                    public void serviceStateChanged(ServiceState state) {
                        if (ServiceState.Available == state || ServiceState.NotDefined == state) {
                            // The listener removes itself, so each registration schedules at most
                            // one dispatch.
                            eventService.removeStateChangeListener(this);

                            // dispatch the thresholds after 90 secs
                            context().getExecutionManager().executeOnce(() -> {
                                Service<StatusEventService> theEventService = context().getGatewayAreaNetworkManager().getServiceManager().getService(id, StatusEventService.class);
                                dispatchThresholdRemoteCall(theEventService);
                            }, 90000);

                        }
                    }
                };

                serviceListener.set(theListener);

                eventService.addStateChangeListener(theListener);
            }

        }
    }

    /**
     * Clearing serviceListener lets a later push register a fresh listener if the service becomes
     * unavailable again.
     */
    private void dispatchThresholdRemoteCall(Service<StatusEventService> eventService) {
        serviceListener.set(null);

        int version = -1;

        if (ServiceState.Available == eventService.getState()) {
            version = eventService.getRemoteVersion();
        }

        // Version stays -1 unless the service is Available; any version below 1 uses the queued
        // AGENT_THRESHOLD_UPD message, while 1 or higher calls updateEventThresholds directly, and
        // both pass the version to toJson.
        if (version < 1) {
            agentLogger.debugf("StatusEventService remote version is %d. Newer threshold updates will not be included", version);
            ServerInterface server = context().getGatewayAreaNetworkManager().getServer(id);
            // Falls back to posting on the server interface when no EAM queue is found.
            MessageQueue queue = server.getQueue("EAM").orElse(server);
            EAMHelper.queuePost("AGENT_THRESHOLD_UPD", AgentThresholdUpdate.class, queue, thresholdsRef.get().toJson(version));
        }
        else {
            eventService.get().updateEventThresholds(thresholdsRef.get().toJson(version));
        }

    }

    @Override
    public EventInstance getLatestEvent() {
        return lastEvent;
    }

    /**
     * Keeps runState and three tags in step: the state name, its ordinal and the IsRunning
     * boolean.
     */
    protected void setRunningState(AgentRunState newState) {
        runState = newState;
        updateProperty(AgentProperty.RunningState, newState.name());
        updateProperty(AgentProperty.RunningStateInt, newState.ordinal());
        updateProperty(AgentProperty.IsRunning, newState == AgentRunState.Running);
    }

    /**
     * Runs on a remote request and from refreshState when approval is lost; nulling Version also
     * makes isRunning return false.
     */
    public void disconnect() {

        agentLogger.infof("Agent '%s' has remotely requested to be disconnected.", id.toDescriptiveString());

        setRunningState(AgentRunState.Disconnected);
        updateProperty(AgentProperty.Version, null, QualityCode.Error_IO);
        updateProperty(AgentProperty.LicenseKey, null, QualityCode.Error_IO);
        reportEvent(EventInstance.id(CommonEvents.AGENT_DISCONNECTED).setLevel(EventLevel.NORMAL)
                        .setData("Disconnect requested by agent."));

        // The alarm manager may be absent, so alarms are released only when it exists.
        if (hook.getAgentAlarmManager() != null) {
            hook.getAgentAlarmManager().release(id);
        }

    }


    /**
     * refresh the connection state according to particular flags
     */
    protected void refreshState() {

        boolean changed = false;
        AgentConnectionState oldState = connState;

        // The state comes only from the IsConnected and IsApproved properties, for example
        // connected but unapproved gives Connected_Unapproved; the lock makes reading and
        // replacing connState one step for concurrent callers.
        synchronized (this) {
            boolean connected = isConnected();
            boolean approved = isApproved();
            AgentConnectionState newState;

            if (!connected) {

                newState = approved ? AgentConnectionState.NotConnected_Approved : AgentConnectionState.NotConnected_Unapproved;

            } else {

                newState = approved ? AgentConnectionState.Connected_Approved : AgentConnectionState.Connected_Unapproved;

            }

            changed = connState != newState;
            connState = newState;
        }

        // Logging and the listener run outside the lock and only on a real change, so repeated
        // connection events with the same outcome notify nobody.
        if (changed) {

            agentLogger.debugf("[%s] Agent state changed from %s->%s", id, oldState, connState);
            modelListener.agentStateChanged(getServerId(), oldState, connState);

            // Losing approval, such as Connected_Approved to Connected_Unapproved, triggers
            // disconnect, which marks the agent Disconnected and releases its alarms.
            if (oldState.isApproved() && !connState.isApproved()) {
                this.disconnect();
            }

        }
    }

    /**
     * When no last communication time is known or the agent is not approved, the state stays
     * Disconnected and, because evtLevel stays null, no event is reported.
     */
    public void refreshStatistics() {

        AgentRunState newState = AgentRunState.Disconnected;
        EventLevel evtLevel = null;

        Optional<Date> lastComm = context().getGatewayAreaNetworkManager().getLastCommTime(id);
        if (lastComm.isPresent() && connState.isApproved()) {

            updateProperty(AgentProperty.LastCommunication, lastComm.get());
            // Read back through the property set so a null stored value falls through to the
            // startup fallback below.
            Date lastCommVal = getProperty(AgentProperty.LastCommunication);

            if (lastCommVal == null)
                lastCommVal = agentStartup;
            // Whole minutes since last communication, truncated: 150000 ms gives 150 s and then 2
            // minutes.
            int timeSinceLastComm = (int) (TimeUnit.MILLISECONDS.toSeconds(System.currentTimeMillis() - lastCommVal.getTime()) / 60L);
            evtLevel = EventLevel.NORMAL;

            // True only when the agentStartup fallback above was used.
            boolean startupPhase = lastCommVal.equals(agentStartup);

            EventThresholdRecord eventRecord = thresholdsRef.get();

            // With warn 5 and error 10 minutes, 3 minutes gives Running, 7 gives Warned and 12
            // gives Errored; in the startup phase below the warn limit no branch matches, so the
            // state stays Disconnected with a NORMAL level.
            if (timeSinceLastComm < eventRecord.getConnectionWarn() && !startupPhase) {
                newState = AgentRunState.Running;
            }
            else if (timeSinceLastComm >= eventRecord.getConnectionWarn() && timeSinceLastComm < eventRecord.getConnectionError()) {
                newState = AgentRunState.Warned;
                evtLevel = EventLevel.WARNING;
            }
            else if (timeSinceLastComm >= eventRecord.getConnectionError()) {
                newState = AgentRunState.Errored;
                evtLevel = EventLevel.ERROR;
            }

        }

        // Only transitions rewrite properties and report events, so steady states cause no
        // repeated tag writes or events.
        if (newState != runState) {

            agentLogger.infof("[%s] Agent state has transitioned to %s", id.toDescriptiveString(), newState);

            setRunningState(newState);

            // only dispatch events when the last communication was evaluated
            if (evtLevel != null) {
                reportEvent(
                        EventInstance.id(CommonEvents.AGENT_ACTIVITY_MONITOR)
                                .setLevel(evtLevel)
                );
            }

        }

    }


    /**
     * Update the metadata from the database ORM record
     */
    public void updateSettings(AgentRecord record) {

        PersistenceSession session = null;

        try {
            // The session is opened on the record's own data set and closed in the finally block
            // whether or not the lookup fails.
            session = context().getPersistenceInterface().getSession(record.getDataSet());

            // Find the new group name so we can set it
            AgentGroupRecord grp = session.find(AgentGroupRecord.META, record.getGroupId());

            // A group id with no matching record gives an empty group name; an exception leaves
            // Group unchanged but approval is still applied below.
            updateProperty(AgentProperty.Group, grp == null ? "" : grp.getName());
        }
        catch (Exception e) {
            agentLogger.error("Could not update group on agent record", e);
        }
        finally {
            if (session != null) {
                session.close();
            }
        }

        updateProperty(AgentProperty.IsApproved, record.isApproved());
        // Runs on every call with an approved record, not only when approval first turns on, so
        // each call re-requests system info and re-pushes thresholds.
        if (record.isApproved()) {
            onAgentApproved();
        }

        // Must follow the IsApproved update, since refreshState derives the connection state from
        // that property.
        refreshState();

    }


    /**
     * Update tag with provided property
     */
    protected <T> void updatePropertyTag(Property<T> prop, T value, QualityCode quality) {
        String category = (prop instanceof AgentProperty) ? ((AgentProperty) prop).getCategory() : "";
        String fullPath = (StringUtils.isBlank(category) ? "" : "/") + prop.getName();
        // Property types with no matching tag data type are published as String tags.
        DataType dt = DataType.getTypeForClass(prop.getType());
        tagManager.updateTag(fullPath, dt == null ? DataType.String : dt, value, quality);
    }


    protected void updateMetricTag(MetricValue metricValue) {
        String category = metricValue.getMetric().getCategory();
        // Category "cpu" with display name "Load" gives "Metrics/cpu/Load"; a blank category gives
        // "Metrics/Load". Metric tags are always written with Good quality.
        String fullPath = String.format("Metrics/%s%s", category, (StringUtils.isBlank(category) ? "" : "/") + metricValue.getMetric().getDisplayName());
        tagManager.updateTag(fullPath, metricValue.getMetric().getType().getDataType(), metricValue.getValue(), QualityCode.Good);
    }

    /**
     * Update property value and tag value if relevant
     */
    @Override
    public <T> void updateProperty(Property<T> property, T value) {
        updateProperty(property, value, QualityCode.Good);
    }


    /**
     * Update property value and tag value if relevant
     */
    public <T> void updateProperty(Property<T> property, T value, QualityCode quality) {
        // Only the property set write is locked; the tag write that follows runs outside the lock.
        synchronized (agentProperties) {
            agentProperties.set(property, value);
        }

        updatePropertyTag(property, value, quality);
    }


    /**
     * Events are reported before metric tags are written; a report with null events still updates
     * every metric tag.
     */
    public void updateMetrics(AgentMetricsReport report) {

        if (agentLogger.isTraceEnabled()) {
            agentLogger.tracef("[%s] Metrics received from remote agent: %s", id, report);
        }

        if (report.getEvents() != null) {
            report.getEvents().forEach(this::reportEvent);
        }

        for (MetricValue v : report.getValues()) {

            updateMetricTag(v);

        }

    }


    /**
     * Check if the event should raise an alarm
     */
    protected boolean isAlarmed(EventInstance event) {

        // Alarms need a non-NORMAL level and a category of agent, metric or task, compared
        // ignoring case, each gated by its own flag in the current threshold record; any other
        // category never alarms.
        String cat = event.getEventId().getCategory();
        boolean alarmedLevel = event.getLevel() != EventLevel.NORMAL;

        EventThresholdRecord eventRecord = thresholdsRef.get();

        // if the level is not normal and category is enabled... alarm
        return alarmedLevel &&
                (("agent".equalsIgnoreCase(cat) && eventRecord.isActivityAlarmed()) ||
                        ("metric".equalsIgnoreCase(cat) && eventRecord.isMetricsAlarmed()) ||
                        ("task".equalsIgnoreCase(cat) && eventRecord.isTaskAlarmed())
                );

    }


    /**
     * Process an agent-reported system event through the system.
     */
    public void reportEvent(EventInstance event) {

        // Stored before forwarding so getLatestEvent returns this event even when neither manager
        // handles it.
        lastEvent = event;

        // The event manager is optional and skipped when absent.
        if (hook.getAgentEventManager() != null) {
            hook.getAgentEventManager().updateEvent(id, event);
        }

        if (isAlarmed(event)) {
            hook.getAgentAlarmManager().updateEvent(id, event);
        }

    }


    @Override
    public List<AgentProjectDetail> getKnownProjects() {
        // Callers get an empty list instead of null before any system info has arrived.
        return projectDetails == null ? Collections.emptyList() : projectDetails;
    }

    /**
     * Called by intents to update agent properties
     */
    public void updateSystemInfo(AgentSystemInfo systemInfo) {

        agentLogger.debugf("[%s] Agent system info received: %s", id, systemInfo);

        updateProperty(AgentProperty.Version, systemInfo.getVersion().getBasicString());
        updateProperty(AgentProperty.LicenseKey, systemInfo.getLicenseKey());
        updateProperty(AgentProperty.BrowserURL, systemInfo.getBrowserUrl());
        updateProperty(AgentProperty.PlatformEdition, systemInfo.getPlatformEdition());

        // Sets only the agent-side bit; the controller bit is changed through the isController
        // path.
        setDemoExpired(systemInfo.isDemoExpired(), false);

        projectDetails = systemInfo.getProjectDetails();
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

    @Override
    public PropertySet getProperties(List<Property> properties) {

        PropertySet ret = new BasicPropertySet();

        // Properties absent from the set are omitted from the result rather than copied with a
        // default value.
        for (Property p : properties) {
            if (agentProperties.contains(p)) {
                ret.set(p, agentProperties.get(p));
            }
        }

        return ret;

    }

    @Override
    public boolean isConnected() {
        // Missing or null values count as false.
        return agentProperties.getNonNull(AgentProperty.IsConnected, false);
    }

    @Override
    public boolean isApproved() {
        return agentProperties.getNonNull(AgentProperty.IsApproved, false);
    }

    /**
     * An agent with no known version is never considered running.
     */
    @Override
    public boolean isRunning() {
        // Version is nulled on disconnect, so a stale IsRunning value cannot report a disconnected
        // agent as running.
        if (agentProperties.get(AgentProperty.Version) == null) return false;
        return agentProperties.getNonNull(AgentProperty.IsRunning, false);
    }

    @Override
    public boolean controllerTrialExpired() {
        // Masks everything but the controller bit: a raw value of 3 ANDed with 2 gives 2, so the
        // result is true.
        Flags f = demoFlags.and(FLAG_CONTROLLER_DEMO_EXPIRED);
        return f.getRawValue() > 0;
    }

    @Override
    public boolean agentTrialExpired() {
        Flags f = demoFlags.and(FLAG_AGENT_DEMO_EXPIRED);
        return f.getRawValue() > 0;
    }


    /**
     * Manages the updates to tags.
     */
    protected class AgentTagManager {

        /**
         * Full paths of tags already configured; the set also serves as the lock for tag creation
         * and for the demo-expired sweep.
         */
        Set<String> registeredPaths = new HashSet<>();
        Map<String, Object> lastValues = new HashMap<>();
        /**
         * Non-good qualities per path, kept so the demo-expired sweep re-applies them instead of
         * overwriting them with Good or Bad_TrialExpired.
         */
        Map<String, QualityCode> qualityOverrides = new HashMap<>();
        /**
         * While true, every tag write uses Bad_TrialExpired regardless of the quality passed in.
         */
        boolean demoexpired = false;

        protected String getFullPath(String path) {
            return tagPathBase + "/" + path;
        }

        /**
         * Configures the tag with the given data type the first time a path is seen, then records
         * value and quality and writes them; a later call with another type does not reconfigure
         * an existing tag.
         */
        public void updateTag(String path, DataType type, Object value, QualityCode quality) {

            String fullPath = getFullPath(path);

            synchronized (registeredPaths) {
                if (!registeredPaths.contains(fullPath)) {
                    createTag(fullPath, type);
                }
            }

            // A Good update clears any earlier override, so later sweeps fall back to the Good or
            // trial-expired quality.
            if (!quality.isGood()) {
                qualityOverrides.put(fullPath, quality);
            }
            else {
                qualityOverrides.remove(fullPath);
            }
            // Kept so setDemoExpired can republish the value under a new quality without a fresh
            // update.
            lastValues.put(fullPath, value);
            context().getTagManager().getSystemTags().updateValue(fullPath, value, demoexpired ? QualityCode.Bad_TrialExpired : quality);

        }


        protected void createTag(String fullpath, DataType type) {

            BoundPropertySet cfg = new BasicBoundPropertySet();
            cfg.set(WellKnownTagProps.DataType, type);

            context().getTagManager().getSystemTags().configureTag(fullpath, cfg);

            registeredPaths.add(fullpath);

        }


        /**
         * Rewrites every registered tag with its last value: a stored override quality wins,
         * otherwise Bad_TrialExpired when expired and Good when not.
         */
        public void setDemoExpired(boolean expired) {
            demoexpired = expired;
            synchronized (registeredPaths) {
                for (String p : registeredPaths) {
                    QualityCode q = null;
                    if (qualityOverrides.containsKey(p)) {
                        q = qualityOverrides.get(p);
                    }
                    else {
                        q = demoexpired ? QualityCode.Bad_TrialExpired : QualityCode.Good;
                    }
                    context().getTagManager().getSystemTags().updateValue(p, lastValues.get(p), q);
                }
            }
        }

    }

    /**
     * Set or clear the demo expired flag in this instance
     */
    public synchronized void setDemoExpired(boolean expired, boolean isController) {

        agentLogger.debugf("[%s] Setting demo expired flag '%s' from '%s' perspective.", id, expired, isController ? "controller" : "agent");

        // Either bit counts: if the agent bit is set (1) and the controller then sets its bit (3),
        // the agent is expired before and after, so the tags are left alone; they change only when
        // the combined state flips.
        boolean prevExpired = demoFlags.getRawValue() > 0;

        demoFlags.setFlag(isController ? FLAG_CONTROLLER_DEMO_EXPIRED : FLAG_AGENT_DEMO_EXPIRED, expired);

        boolean curExpired = demoFlags.getRawValue() > 0;

        if (prevExpired != curExpired) {
            synchronized (agentProperties) {
                tagManager.setDemoExpired(curExpired);
            }
        }
    }


    /**
     * Called when the agent record is approved; requests the agent's system info and pushes the threshold settings.
     */
    protected void onAgentApproved() {

        agentLogger.debugf("[%s] Executing approved agent actions...", id);

        ServerInterface server = context().getGatewayAreaNetworkManager().getServer(id);
        // Falls back to posting on the server interface when no EAM queue is found; the system
        // info request carries no payload.
        MessageQueue queue = server.getQueue("EAM").orElse(server);
        EAMHelper.queuePost("AGENT_SYSINFO_REQ", AgentSystemInfoRequest.class, queue, null);
        pushThresholdSettings();

    }

}
