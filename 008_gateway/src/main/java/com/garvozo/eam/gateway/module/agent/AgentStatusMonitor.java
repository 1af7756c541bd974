package com.garvozo.eam.gateway.module.agent;

import com.garvozo.eam.gateway.EAMHelper;
import com.garvozo.eam.gateway.intents.AgentMetricReceiver;
import com.garvozo.eam.gateway.metrics.AgentMetricsReport;
import com.garvozo.eam.gateway.module.agent.events.ConnectedClientsAgentStatus;
import com.garvozo.eam.gateway.module.agent.events.CpuAgentStatus;
import com.garvozo.eam.gateway.module.agent.events.DbConnectionUtilizationAgentStatus;
import com.garvozo.eam.gateway.module.agent.events.ErrorsHourAgentStatus;
import com.garvozo.eam.gateway.module.agent.events.ErrorsMinAgentStatus;
import com.garvozo.eam.gateway.module.agent.events.MemoryAgentStatus;
import com.garvozo.eam.gateway.module.controller.agentstatus.EventThresholdRecord;
import com.garvozo.eam.gateway.services.StatusEventService;
import com.garvozo.ignition.common.licensing.License;
import com.garvozo.ignition.common.project.ProjectListener;
import com.garvozo.ignition.common.util.LoggerEx;
import com.garvozo.ignition.gateway.datasource.Datasource;
import com.garvozo.ignition.gateway.gan.GatewayNetworkManager;
import com.garvozo.ignition.gateway.licensing.LicenseManagerImpl;
import com.garvozo.ignition.gateway.licensing.LicenseStateUpdateEvent;
import com.garvozo.ignition.gateway.licensing.LicenseStateUpdateListener;
import com.garvozo.ignition.gateway.localdb.persistence.RecordListenerAdapter;
import com.garvozo.ignition.gateway.model.GatewayContext;
import com.garvozo.ignition.gateway.model.GatewayModule;
import com.garvozo.ignition.gateway.model.ModuleObserver;
import com.garvozo.metro.api.MessageQueue;
import com.garvozo.metro.api.RouteChangeListener;
import com.garvozo.metro.api.ServerId;
import com.garvozo.metro.api.ServerListener;
import com.garvozo.metro.api.ServerState;
import com.garvozo.metro.api.services.Service;
import com.garvozo.metro.api.services.ServiceState;

import java.util.List;
import java.util.Objects;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * This class is responsible for managing the monitoring of the gateway and the
 * posting of gateway statistics to the controller for processing.
 *
 */
public class AgentStatusMonitor implements LicenseStateUpdateListener, RouteChangeListener, ServerListener {
	private GatewayContext context;
	private GatewayNetworkManager centralMgr;
	private AgentHook hook;
	private LoggerEx logger;
	private License license;
	private MessageQueue queue;
	private PerspectiveModuleObserver perspectiveObserver;
	private boolean isApproved = false;
	private ServerId ganServerId;
	private int scheduleSeconds;
	private AgentEvents eventMgr;
	private boolean started = false;

	/** triggers an update every time a project is changed */
	private ProjectListener projectListener = new ProjectListener() {
		@Override public void projectAdded(String projectName) {
			sendSystemUpdateMessage();
		}

		@Override public void projectDeleted(String projectName) {
			sendSystemUpdateMessage();
		}

		@Override public void projectUpdated(String projectName) {
			sendSystemUpdateMessage();
		}
	};

	/**
	 * Constructs an instance which can be used to monitor and report stats
	 * via the StatusEventService.
	 * @param context Gateway Context
	 * @param controllerId Identifier for the Ignition instance which
	 * represents the controller to which we will send system status updates.
	 * @param updateSeconds how often to report agent status to the controller
	 * @param hook EAM specific notification hooks for logging/updating agent
	 * specific details.
	 */
	public AgentStatusMonitor(GatewayContext context,
							  ServerId controllerId,
							  int updateSeconds,
							  AgentHook hook) {
		this.context = context;
		centralMgr = context.getGatewayAreaNetworkManager();
		logger = LoggerEx.newBuilder().build("EAM.Services.AgentStatusMonitor");
		this.hook = hook;
		ganServerId = controllerId;
		setUpdateRateSec(updateSeconds);
	}
	
	/**
	 * Updates the schedule which this agent uses to report its
	 * current status to the controller.
	 * @param seconds how often to send status (in seconds).  Fractional number of seconds * 1000 (ie, 0.5 seconds) are not allowed
	 */
	public void setUpdateRateSec(int seconds) {
		// The rate is always stored. The task is only re-registered once start() has run, under
		// the same "eam"/"AgentStatusMonitor" key that start() and stop() use.
		scheduleSeconds = seconds;
		if (started) {
			// check that the scheduler thread was previously started up, if so restart the scheduling with appropriate delay
			context.getExecutionManager().register("eam", "AgentStatusMonitor", eventMgr, scheduleSeconds, TimeUnit.SECONDS);
		}
	}
	
	/* start will kick off a monitoring thread that will collect and post
	 * statistics for consumption by the controller. It will also setup and
	 * register listeners for license, project, route, server and module changes.
	 */
	public void start() {

		/* we get the message mailbox so we can leverage it to update
		 * agents when changes occur.
		 */
		queue = context.getGatewayAreaNetworkManager().getServer(ganServerId)
			.getQueue("EAM")
			.orElseThrow();

		/* check to see if there are any thresholds defined for the stat
		 * polling that occurs in this system.
		 */
		EventThresholdRecord record = context.getPersistenceInterface().find(EventThresholdRecord.META, 0L);
		// Thresholds are read once here, from record id 0. Later edits reach the trackers through
		// the record listener registered next.
		eventMgr = new AgentEvents(record);
		EventThresholdRecord.META.addRecordListener(eventMgr);

		/* we register the stat polling/transmission to execute on a schedule */
		context.getExecutionManager().register("eam", "AgentStatusMonitor", eventMgr, scheduleSeconds, TimeUnit.SECONDS);
			
		/* this object will listen to license changes so we can notify the
		 * controller if any license events occur (such as a module being
		 * removed or added).
		 */
		context.getLicenseManager().addLicenseStateUpdateListener(this);
		
		// started becomes true only after the task is registered, so setUpdateRateSec re-registers
		// only a task that already exists.
		logger.debug(String.format("StatusEventService transmission has been started, a StatusEventService message will be sent every %d seconds.", scheduleSeconds));
		started = true;

		/* We setup a callback which is triggered anytime a project is updated
		 * or deleted so we can notify EAM of potential changes.
		 */
		context.getProjectManager().addProjectListener(projectListener);

		/* we request notification if the routes within Metro change
		 * so we can tell EAM when things are updated (ie vnr being
		 * approved then added) etc.
		 */
		context.getGatewayAreaNetworkManager().addRouteChangeListener(this);
		
		/* listen for changes in the GAN Server state so that we can trigger re-registration to the controller */
		centralMgr.addServerListener(hook.getControllerId(), this);
		
		/* create, and register listener, for module related updates. */
		perspectiveObserver = new PerspectiveModuleObserver();
		// The observer is kept in a field so that stop() removes the same instance.
		context.getModuleManager().addModuleObserver(perspectiveObserver);
	}

	public void stop() {
		EventThresholdRecord.META.removeRecordListener(eventMgr);
		context.getExecutionManager().unRegister("eam", "AgentStatusMonitor");

		context.getLicenseManager().removeLicenseStateUpdateListener(this);
		
		/* If we have registered our project listener, we remove it,
		 * so we can avoid generating update messages.
		 */
		context.getProjectManager().removeProjectListener(projectListener);
		
		context.getGatewayAreaNetworkManager().removeRouteChangeListener(this);
		centralMgr.removeServerListener(hook.getControllerId(), this);
		logger.debug("StatusEventService transmission has been stopped");
		
		/* remove the perspective module observer. */
		if (perspectiveObserver != null) {
			// perspectiveObserver is only assigned in start().
			context.getModuleManager().removeModuleObserver(perspectiveObserver);
		}
		// After stop, a rate change only stores the value and does not schedule the task again.
		started = false;
	}

	/** A little housekeeping to avoid thrashing the executor.
	 * This is to make sure we only have one update request at a time.
	 * The execution manager implementation would handle it anyway, but
	 * this is faster.
	 */
	AtomicBoolean updateQueued = new AtomicBoolean(false);
	
	/**
	 * Helper method that will trigger hook that sends agent status
	 * details to the controller. This can be used to trigger
	 * updates when other events occur within the Gateway that
	 * affect the subsystem resources (such as when a project is
	 * added or removed).
	 */
	protected void sendSystemUpdateMessage() {
		// compareAndSet is tested last, so the flag is only claimed when an update will really be
		// scheduled. A burst of project, license or route events therefore collapses into one
		// pending send until that task runs.
		if (hook != null && isApproved() && updateQueued.compareAndSet(false, true)) {
			context.getExecutionManager().executeOnce(() -> {
				try {
					hook.sendUpdateMessage();
				} catch (Exception e) {
					logger.error("Error sending system update message.", e);
				} finally {
					// The flag is cleared in finally, so a send that throws does not block every
					// later update.
					updateQueued.set(false);
				}
			});
		}
	}

	/**
	 * Returns true if the agent has been approved on the central controller.  When true, metric reports will be sent
	 */
	public synchronized boolean isApproved() {
		// This is synchronized together with setApproved, so the scheduled task and the listener
		// threads see the same flag.
		return isApproved;
	}

	/**
	 * Set by hooks, sets the internal isApproved flag. Indicates to the AgentStatusMonitor that metric reports can now be sent.
	 * @param isApproved
	 */
	public synchronized void setApproved(boolean isApproved) {
		this.isApproved = isApproved;
		if (isApproved) {
			logger.info("Confirmed that agent is approved on the controller, metrics can now be sent.");
		}
	}

	/**
	 * Called whenever the license state is updated.  Used to adjust trial mode limitations.
	 */
	public void licenseStateUpdated(LicenseStateUpdateEvent event) {
		LicenseManagerImpl licenseManager = (LicenseManagerImpl) context.getLicenseManager();
		// A missing primary license becomes null, so going from no license to a license, or back,
		// counts as a change.
		License updatedLicense = licenseManager.getHardwareActivation().getPrimaryLicense().orElse(null);
		
		// Objects.equals accepts null on both sides. On the first event the stored license is
		// still null.
		if (!Objects.equals(license, updatedLicense)) {
			// license has changed, we should report the change to the controller
			sendSystemUpdateMessage();
		} else {
			// if there was no license change, check if we went into, or out of, perpetual trial mode
			if (hook.trialModeChanged()) {
				sendSystemUpdateMessage();
				if (hook.isTrialExpired()) {
					logger.info("Agent trial is expired, EAM comm is now disabled");
				}
			}
		}
		
		// The license is stored after the comparison, so the next event is compared against this
		// one.
		license = updatedLicense;
	}

	/**
	 * Fired whenever the Metro routes change. This happens when a new
	 * connection is made to the controller being monitored.
	 */
	public void routesChanged() {
		sendSystemUpdateMessage();
	}

	@Override
	public void serverStateChanged(ServerId server, ServerState state) {
		// we only report on when we have been connected, not on disconnection
		if (state == ServerState.Connected) {
			logger.info("Contact has been made with remote machine, sending agent registration request.");
			// Clearing approval makes the next scheduled run call hook.register() again before any
			// metrics are sent. Other states, including disconnection, leave approval as it is.
			setApproved(false); // need to go through re-approval process before system reports resume, the server may have been pointed at a new controller, etc
		}
	}

	/**
	 * One instance serves both as the scheduled task and as the listener for threshold record
	 * changes.
	 */
	private class AgentEvents extends RecordListenerAdapter<EventThresholdRecord> implements Runnable {

		private final CpuAgentStatus cpuStatusEvent;
		private final MemoryAgentStatus memStatusEvent;
		private final ErrorsMinAgentStatus errMinStatusEvent;
		private final ErrorsHourAgentStatus errHourStatusEvent;

		private final ConnectedClientsAgentStatus clientStatusEvent;
		private final DbConnectionUtilizationAgentStatus dbConnectionUtilizationEvent;
		private final PerspectiveSessionsStatus perspectiveEvent;

		public AgentEvents(EventThresholdRecord record) {
			cpuStatusEvent = new CpuAgentStatus(context, record);
			memStatusEvent = new MemoryAgentStatus(context, record);
			errMinStatusEvent = new ErrorsMinAgentStatus(context, record);
			errHourStatusEvent = new ErrorsHourAgentStatus(context, record);
			clientStatusEvent = new ConnectedClientsAgentStatus(context, record);
			dbConnectionUtilizationEvent = new DbConnectionUtilizationAgentStatus(context, record);
			perspectiveEvent = new PerspectiveSessionsStatus(context, record);
		}

		@Override
		public void recordUpdated(EventThresholdRecord record) {
			cpuStatusEvent.setThresholds(record.getCpuWarn(), record.getCpuError());
			memStatusEvent.setThresholds(record.getMemWarn(), record.getMemError());
			errMinStatusEvent.setThresholds(record.getErrPerMinWarn(), record.getErrPerMinError());
			errHourStatusEvent.setThresholds(record.getErrPerHourWarn(), record.getErrPerHourError());
			clientStatusEvent.setThresholds(record.getConnectedClientsWarn(), record.getConnectedClientsError());
			dbConnectionUtilizationEvent.setThresholds(record.getDbConnectionUtilizationWarn(), record.getDbConnectionUtilizationError());
			perspectiveEvent.setThresholds(record.getPerspectiveSessionsWarn(), record.getPerspectiveSessionsError());
		}

		/** Called whenever the perspective module is started.  Used to detect module updates. */
		private synchronized void perspectiveModuleStarted() {
			perspectiveEvent.setModuleRestartDetected();
		}
		
		/**
		 * This method is used in conjunction with the Metro service to
		 * manage the transmission of system metrics/statistics.
		 * @param eventServiceVersion remote version of the StatusEventService, used to determine message postAgentMetrics behavior
		 * @return the system statistics.
		 */
		protected AgentMetricsReport pollStats(int eventServiceVersion) {
			AgentMetricsReport report = new AgentMetricsReport();
			cpuStatusEvent.poll(report);
			memStatusEvent.poll(report);
			errMinStatusEvent.poll(report);
			errHourStatusEvent.poll(report);
			clientStatusEvent.poll(report);
			
			// Utilization is polled once per configured datasource. With no datasources, no
			// database utilization is polled.
			List<Datasource> datasources = context.getDatasourceManager().getDatasources();
			for (Datasource datasource : datasources) {
				dbConnectionUtilizationEvent.poll(report,  datasource);
			}
			
			// The Perspective metric is only included when the remote service reports a version
			// above 0.
			if (eventServiceVersion > 0) {
				perspectiveEvent.poll(report);
			}
			return report;
		}

		@Override
		public void run() {
			try {
				
				/* For each run we need to check to see if the agent is valid.  This
				 * will avoid sending registration details unintentionally between
				 * gateways.
				 */
				if (!isApproved()) {					
					
					// Without a hook, approval stays false and every run returns below without
					// collecting.
					boolean checkApproval = false;
					if (hook != null) {
						checkApproval = hook.register();
					}
					setApproved(checkApproval);
					
					if (!checkApproval) {
						logger.debugf("The agent is not currently approved, statistics will not be collected.");
						return;
					}
					
				}
				
				/* if the agent is not approved on the controller, we don't want to collect data as it is unnecessary. */
				if (!isApproved()) {
					return;
				}

				/*
				 * After we know that our agent id is valid, we define a Metro
				 * service ref. As long as that service is available we continue
				 * to deliver our status to the controller for processing.
				 */
				Service<StatusEventService> eventService = context
						.getGatewayAreaNetworkManager().getServiceManager()
						.getService(ganServerId, StatusEventService.class);

				// The value stays -1 only when the service is not available. In that case nothing
				// is polled or sent.
				int serviceVersion = -1;

				/*
				 * If the controller goes away, and hence the status event
				 * service as well, we will only deliver agent status info when
				 * the service is available on the remote machine.
				 */
				if (ServiceState.Available == eventService.getState()) {
					
					serviceVersion = eventService.getRemoteVersion();
					
					// gather the metrics from across the gateway
					AgentMetricsReport report = pollStats(serviceVersion);
					if (logger.isTraceEnabled()) {
						logger.tracef("Sending agent metric report: %s", report);
					}
					
					// Remote version 0 or below goes through the "EAM" queue; version 1 or above
					// calls the service directly with this gateway's address. For example, a
					// remote version of 0 also skips the Perspective metric in pollStats, since
					// that needs a version above 0.
					if (serviceVersion < 1) {
						EAMHelper.queuePost("AGENT_METRIC_REC", AgentMetricReceiver.class, queue, report);
					} else {
						eventService.get().postAgentMetrics(hook.getGatewayContext().getGatewayAreaNetworkManager().getServerAddress(), report);
					}

				} else {
					logger.debug("StatusEventService is not currently available, will try later");
				}
				
			} catch (Exception e) {
				// The exception never leaves run(). It is logged, and the executor sees a normal
				// completion.
				logger.error("Error generating and sending agent metrics report.", e);
			}
		}

	}

	private class PerspectiveModuleObserver implements ModuleObserver {

		@Override
		public void moduleStarted(GatewayModule module) {
			// This module id string matches the one PerspectiveSessionsStatus looks up.
			if ("com.garvozo.perspective".equals(module.getInfo().getId())) {
				eventMgr.perspectiveModuleStarted();
			}
		}
	}



}
