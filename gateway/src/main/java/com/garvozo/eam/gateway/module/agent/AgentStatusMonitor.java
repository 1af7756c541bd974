/*
 * Keeps this agent gateway reporting to its controller. After start(), a scheduled task checks
 * approval, polls metric collectors against configurable thresholds and sends the report.
 * Listeners for license, project, route and server-state changes push system update messages.
 * Approval comes from hook.register() and is cached in a synchronized flag; the task retries
 * registration each cycle until approved, and a server reaching Connected also re-registers.
 * Depending on the remote service version, metrics go out as a queued message or a direct
 * StatusEventService call.
 */
package com.garvozo.eam.gateway.module.agent;

import com.garvozo.eam.gateway.EAMHelper;
import com.garvozo.eam.gateway.intents.AgentMetricReceiver;
import com.garvozo.eam.gateway.metrics.AgentMetricsReport;
import com.garvozo.eam.gateway.module.EAMGatewayHook;
import com.garvozo.eam.gateway.module.EventThresholdHandler;
import com.garvozo.eam.gateway.module.agent.events.ConnectedClientsAgentStatus;
import com.garvozo.eam.gateway.module.agent.events.CpuAgentStatus;
import com.garvozo.eam.gateway.module.agent.events.DbConnectionUtilizationAgentStatus;
import com.garvozo.eam.gateway.module.agent.events.ErrorsHourAgentStatus;
import com.garvozo.eam.gateway.module.agent.events.ErrorsMinAgentStatus;
import com.garvozo.eam.gateway.module.agent.events.MemoryAgentStatus;
import com.garvozo.eam.gateway.module.controller.EventThresholds;
import com.garvozo.eam.gateway.services.StatusEventService;
import com.garvozo.ignition.common.licensing.License;
import com.garvozo.ignition.common.resourcecollection.ResourceCollectionChangeEvent;
import com.garvozo.ignition.common.resourcecollection.ResourceCollectionListener;
import com.garvozo.ignition.common.util.LoggerEx;
import com.garvozo.ignition.gateway.datasource.Datasource;
import com.garvozo.ignition.gateway.gan.GatewayNetworkManager;
import com.garvozo.ignition.gateway.licensing.LicenseManagerImpl;
import com.garvozo.ignition.gateway.licensing.LicenseStateUpdateEvent;
import com.garvozo.ignition.gateway.licensing.LicenseStateUpdateListener;
import com.garvozo.ignition.gateway.model.GatewayContext;
import com.garvozo.metro.api.MessageQueue;
import com.garvozo.metro.api.RouteChangeListener;
import com.garvozo.metro.api.ServerId;
import com.garvozo.metro.api.ServerListener;
import com.garvozo.metro.api.ServerState;
import com.garvozo.metro.api.services.Service;
import com.garvozo.metro.api.services.ServiceState;

import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Checks and sends updates to the central controller periodically.
 */
public class AgentStatusMonitor implements LicenseStateUpdateListener, RouteChangeListener, ServerListener {

    private GatewayContext context;
    private GatewayNetworkManager centralMgr;
    private AgentHook hook;

    private LoggerEx logger;
    /**
     * Guards the three cached license fields, so each comparison and the overwrite that follows it
     * happen together.
     */
    private Object licenseLock = new Object();
    /**
     * Last primary license seen; null before the first check or when there is no primary license.
     */
    private License license;
    private List<License> secondaryLicenses;
    /**
     * Starts empty, so a non-empty leased set on the first check counts as a change.
     */
    private Set<String> leasedLicenses = new HashSet<>();
    /**
     * Set by start() from the controller server's "EAM" queue; used only for metric posts to
     * remote versions below 1.
     */
    private MessageQueue queue;

    /**
     * Read and written only through the synchronized accessors.
     */
    private boolean isApproved = false;

    private ServerId ganServerId;
    private int scheduleSeconds;
    private AgentEvents eventMgr;
    /**
     * Tells setUpdateRateSec whether the task is already registered with the execution manager.
     */
    private boolean started = false;

    /**
     * controllerId selects the queue and the StatusEventService target, while the server listener
     * uses hook.getControllerId() instead.
     */
    public AgentStatusMonitor(GatewayContext context, ServerId controllerId, int updateSeconds, AgentHook hook) {
        this.context = context;
        this.centralMgr = context.getGatewayNetworkManager();
        this.logger = LoggerEx.newBuilder().build("EAM.Services.AgentStatusMonitor");

        this.hook = hook;
        this.ganServerId = controllerId;
        this.setUpdateRateSec(updateSeconds);
    }

    /**
     * Before start() this only stores the rate; afterwards it registers eventMgr again under the
     * same "eam"/"AgentStatusMonitor" names with the new period, e.g. moving from 30 to 60
     * seconds.
     */
    public void setUpdateRateSec(int seconds) {
        this.scheduleSeconds = seconds;

        if (this.started) {
            context.getExecutionManager().register("eam", "AgentStatusMonitor", eventMgr, this.scheduleSeconds, TimeUnit.SECONDS);
        }
    }

    public void start() {

        // orElseThrow fails start() outright if the controller server has no "EAM" queue, before
        // any task or listener is registered.
        this.queue = centralMgr.getServer(this.ganServerId).getQueue("EAM").orElseThrow();

        EventThresholdHandler handler = EAMGatewayHook.getInstance().getEventThresholdsHandler();
        // Collectors take the thresholds current at start; the listener below keeps them in step
        // with later edits.
        this.eventMgr = new AgentEvents(handler.getResource());

        handler.addListener("AgentStatusMonitor", (res)->eventMgr.resourceUpdated(res));

        // eventMgr must already exist here, because the task runs eventMgr.run each period.
        context.getExecutionManager().register("eam", "AgentStatusMonitor", this.eventMgr, this.scheduleSeconds, TimeUnit.SECONDS);
        context.getLicenseManager().addLicenseStateUpdateListener(this);
        logger.debug(String.format("StatusEventService transmission has been started, a StatusEventService message will be sent every %d seconds.", this.scheduleSeconds));
        // Marked only after the task is registered, so setUpdateRateSec re-registers only once a
        // registration exists.
        this.started = true;

        // send an updated message any time projects are added, deleted or changed
        context.getProjectManager().addListener(projectListener);

        context.getGatewayNetworkManager().addRouteChangeListener(this);
        centralMgr.addServerListener(hook.getControllerId(), this);
    }

    /**
     * Undoes each registration made in start(); afterwards setUpdateRateSec only stores the rate
     * again.
     */
    public void stop() {
        EAMGatewayHook.getInstance().getEventThresholdsHandler().removeListener("AgentStatusMonitor");
        context.getExecutionManager().unRegister("eam", "AgentStatusMonitor");
        context.getLicenseManager().removeLicenseStateUpdateListener(this);
        context.getProjectManager().removeListener(projectListener);
        context.getGatewayNetworkManager().removeRouteChangeListener(this);

        centralMgr.removeServerListener(hook.getControllerId(), this);
        logger.debug("StatusEventService transmission has been stopped");
        this.started = false;
    }

    /**
     * Scheduled body: holds one collector per metric kind, each given its warning and error
     * thresholds, and builds a fresh report on each run.
     */
    private class AgentEvents implements Runnable {

        private final CpuAgentStatus cpuStatusEvent;
        private final MemoryAgentStatus memStatusEvent;
        private final ErrorsMinAgentStatus errMinStatusEvent;
        private final ErrorsHourAgentStatus errHourStatusEvent;
        private final ConnectedClientsAgentStatus clientStatusEvent;
        private final DbConnectionUtilizationAgentStatus dbConnectionUtilizationEvent;
        private final PerspectiveSessionsStatus perspectiveEvent;

        public AgentEvents(EventThresholds settings) {
            this.cpuStatusEvent = new CpuAgentStatus(context, settings.getCpuWarning(), settings.getCpuError());
            this.memStatusEvent = new MemoryAgentStatus(context, settings.getMemWarning(), settings.getMemError());
            this.errMinStatusEvent = new ErrorsMinAgentStatus(context, settings.getErrPerMinWarning(), settings.getErrPerMinError());
            this.errHourStatusEvent = new ErrorsHourAgentStatus(context, settings.getErrPerHourWarning(), settings.getErrPerHourError());
            this.clientStatusEvent = new ConnectedClientsAgentStatus(context, settings.getConnectedClientsWarning(), settings.getConnectedClientsError());
	        this.dbConnectionUtilizationEvent = new DbConnectionUtilizationAgentStatus(context,
		        settings.getDbConnUtilWarning(), settings.getDbConnUtilError());
            this.perspectiveEvent = new PerspectiveSessionsStatus(context, settings.getPerspectiveSessionsWarning(), settings.getPerspectiveSessionsError());
        }

        /**
         * Pushes new thresholds into the existing collectors rather than replacing them, so the
         * same collector objects keep polling.
         */
        public void resourceUpdated(EventThresholds settings) {
            this.cpuStatusEvent.setThresholds(settings.getCpuWarning(), settings.getCpuError());
            this.memStatusEvent.setThresholds(settings.getMemWarning(), settings.getMemError());
            this.errMinStatusEvent.setThresholds(settings.getErrPerMinWarning(), settings.getErrPerMinError());
            this.errHourStatusEvent.setThresholds(settings.getErrPerHourWarning(), settings.getErrPerHourError());
            this.clientStatusEvent.setThresholds(settings.getConnectedClientsWarning(), settings.getConnectedClientsError());
	        this.dbConnectionUtilizationEvent.setThresholds(settings.getDbConnUtilWarning(), settings.getDbConnUtilError());
            this.perspectiveEvent.setThresholds(settings.getPerspectiveSessionsWarning(), settings.getPerspectiveSessionsError());
        }

        /**
         * Perspective sessions are collected only when the remote version is above 0; database
         * utilization is polled once per configured datasource, so no datasources add no entries.
         */
        protected AgentMetricsReport pollStats(int eventServiceVersion) {

            AgentMetricsReport report = new AgentMetricsReport();

            this.cpuStatusEvent.poll(report);
            this.memStatusEvent.poll(report);
            this.errMinStatusEvent.poll(report);
            this.errHourStatusEvent.poll(report);
            this.clientStatusEvent.poll(report);

	        List<Datasource> datasources = context.getDatasourceManager().getDatasources();
	        for (Datasource datasource : datasources) {
		        this.dbConnectionUtilizationEvent.poll(report, datasource);
	        }
            if (eventServiceVersion > 0)
                this.perspectiveEvent.poll(report);

            return report;
        }

        @Override
        public void run() {
            try {
                // An unapproved agent tries to register on each cycle; if that fails, this run
                // ends without collecting metrics.
                if (!isApproved()) {
                    boolean approved = register();

                    // If not approved then we will exit from this run cycle and wait until the next run().
                    if (!approved) {
                        logger.debugf("The agent is not currently approved, statistics will not be collected.");
                        return;
                    }
                }
                if (!isApproved()) {
                    return;
                }

                // Looked up on every run, so a controller whose service becomes available later is
                // picked up.
                Service<StatusEventService> eventService = context.getGatewayNetworkManager().getServiceManager().getService(ganServerId, StatusEventService.class);
                int serviceVersion = -1;

                if (ServiceState.Available == eventService.getState ()) {
                    serviceVersion = eventService.getRemoteVersion ();
                    AgentMetricsReport report = this.pollStats (serviceVersion);

                    if (logger.isTraceEnabled())
                        logger.tracef ("Sending agent metric report: %s", report);

                    // A remote version below 1 takes the report through the message queue as
                    // "AGENT_METRIC_REC"; newer versions get a direct call carrying this agent's
                    // address.
                    if (serviceVersion < 1) {
                        EAMHelper.queuePost ("AGENT_METRIC_REC", AgentMetricReceiver.class,
                            queue, report);
                    }
                    else {
                        StatusEventService es = eventService.get ();
                        es.postAgentMetrics (hook.getGatewayContext ().getGatewayNetworkManager ().getServerAddress (),
                            report);
                        // Runs the license comparison after each direct post, without the trial
                        // check, so a license difference is also caught on the metric schedule and
                        // not only on license events.
                        maybeFireLicenseChange (false);
                    }
                } else {
                    logger.debug ("StatusEventService is not currently available, will try later");
                }
            } catch (Exception e) {
                // Every exception is caught and logged here, so run returns normally and the next
                // cycle tries again.
                logger.error("Error generating and sending agent metrics report.", e);
            }
        }




    }

    /**
     * Without a hook the result is false; it is stored through setApproved, so a later rejection
     * clears an earlier approval.
     */
    public boolean register() {
        boolean approved = false;
        if (this.hook != null) {
            approved = this.hook.register();
        }

        this.setApproved(approved);
        return approved;
    }

    /**
     * Coalesces bursts: while one update is queued or running, further requests are dropped, and
     * the finally block resets the flag even after a failure, so the next request can dispatch.
     */
    AtomicBoolean updateQueued = new AtomicBoolean(false);
    /**
     * Sends nothing unless a hook exists and the agent is approved; the message itself is sent off
     * the caller's thread through executeOnce.
     */
    protected void sendSystemUpdateMessage() {
        if(this.hook != null) {
            if (isApproved()) {
                if (updateQueued.compareAndSet(false, true)) {
                    logger.debug("Dispatching system update message");
                    context.getExecutionManager().executeOnce(() -> {
                        try {
                            this.hook.sendUpdateMessage();
                        } catch (Exception e) {
                            logger.error("Error sending system update message.", e);
                        } finally {
                            updateQueued.set(false);
                        }
                    });
                }
            }
        }
    }

    public synchronized boolean isApproved() {
        return this.isApproved;
    }

    /**
     * Logs at info on every call with true, not only when the flag changes.
     */
    public synchronized void setApproved(boolean isApproved) {
        this.isApproved = isApproved;
        if (this.isApproved) {
            logger.info("Confirmed that agent is approved on the controller, metrics can now be sent.");
        }
    }

    public void licenseStateUpdated(LicenseStateUpdateEvent event) {
        // Only events for one specific module id enable the trial-state check; all others compare
        // licenses only.
        this.maybeFireLicenseChange("com.garvozo.eam".equals(event.getModuleId()));
    }

    /**
     * Compares fresh license data with the cached copies and sends a system update when they
     * differ. The cache is overwritten every time, so a given difference triggers one message.
     * When the trial branch runs, the license comparison is skipped, but the caches still update.
     */
    private void maybeFireLicenseChange(boolean checkTrialStateChanged) {

        // The cast is needed for hardware activation access; a license manager of another type
        // would throw ClassCastException here.
        LicenseManagerImpl licenseManager = (LicenseManagerImpl)this.context.getLicenseManager();

        License updatedPrimaryLicense = licenseManager.getHardwareActivation().getPrimaryLicense().orElse(null);
        List<License> hwSecondaryLicenses = licenseManager.getHardwareActivation().getSecondaryLicenses();
        // Gathered before taking licenseLock, so the hook and license manager are not called while
        // the lock is held.
        Set<String> updatedLeasedLicenses = this.hook.getLeasedLicenses();

        synchronized (this.licenseLock) {
            // send the message if anything has changed
            if (checkTrialStateChanged && this.hook.trialModeChanged()) {
                // 1. If this method is being triggered by a license update event for the EAM module, and
                // 2. the state of EAM in "trial mode" has changed, then fire a system update message to the controller
                this.sendSystemUpdateMessage();

                // Logged only on the trial-change path, after the update message is dispatched.
                if(this.hook.isTrialExpired()) {
                    this.logger.info("Agent trial is expired, EAM comm is now disabled");
                }
            } else if (!Objects.equals(this.license, updatedPrimaryLicense) ||
                       !Objects.equals(this.secondaryLicenses, hwSecondaryLicenses) ||
                       !Objects.equals(this.leasedLicenses, updatedLeasedLicenses)) {

                this.logger.debug("License change detected, will send system update message");
                this.sendSystemUpdateMessage();
            }

            // register license state after checking if license has changed
            this.license = updatedPrimaryLicense;
            // Stores the list as returned, so later comparisons use Objects.equals against this
            // reference's contents.
            this.secondaryLicenses = hwSecondaryLicenses;
            this.leasedLicenses = updatedLeasedLicenses;
        }
    }

    // sends an updated message any time projects are added, deleted or changed
    private final ResourceCollectionListener projectListener = new ResourceCollectionListener() {
        // Each project collection event asks for a system update; approval and coalescing in
        // sendSystemUpdateMessage decide whether one is sent.
        public void collectionAdded(ResourceCollectionChangeEvent event) {
            sendSystemUpdateMessage();
        }

        public void collectionDeleted(ResourceCollectionChangeEvent event) {
            sendSystemUpdateMessage();
        }

        public void collectionUpdated(ResourceCollectionChangeEvent event) {
            sendSystemUpdateMessage();
        }
    };

    /**
     * Any route change asks for a system update, subject to the same approval and coalescing
     * rules.
     */
    public void routesChanged() {
        sendSystemUpdateMessage();
    }

	@Override
	public void serverStateChanged(ServerId server, ServerState state) {
		// Other states are ignored; registering on Connected lets approval follow soon after the
		// link comes up instead of waiting for the next scheduled run.
		if (state == ServerState.Connected) {
			logger.info("Contact has been made with remote machine, sending agent registration request.");
			register();
		}
	}
}
