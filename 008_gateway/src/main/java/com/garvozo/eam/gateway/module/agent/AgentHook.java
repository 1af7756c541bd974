/*
 * Runs a gateway in the agent role. On startup it registers agent-side services and network
 * intents, asks the controller gateway to create an EAM queue, and starts a status monitor with
 * the configured send interval. register() and sendUpdateMessage() both build a snapshot of local
 * system info and send it to the controller's StatusEventService. Once the agent is approved,
 * register() also starts a background poll of an upgrade status file and forwards its content to
 * the controller's UpgradeService. controllerId is the shared target of every remote call, and
 * changing the controller name in settings rebuilds services, queue and monitor through a
 * shutdown/startup cycle.
 */
package com.garvozo.eam.gateway.module.agent;

import com.garvozo.eam.gateway.intents.AgentSystemInfoRequest;
import com.garvozo.eam.gateway.intents.AgentThresholdUpdate;
import com.garvozo.eam.gateway.intents.ReceiveDownloadIntent;
import com.garvozo.eam.gateway.intents.RemoteSystemRenamed;
import com.garvozo.eam.gateway.module.EAMGatewayHook;
import com.garvozo.eam.gateway.module.InstallType;
import com.garvozo.eam.gateway.module.InstallTypeHook;
import com.garvozo.eam.gateway.module.agent.config.AgentSettingsRecord;
import com.garvozo.eam.gateway.module.agent.web.AgentSettingsPage;
import com.garvozo.eam.gateway.module.controller.agentstatus.AgentSystemInfo;
import com.garvozo.eam.gateway.services.BackupService;
import com.garvozo.eam.gateway.services.BackupServiceImpl;
import com.garvozo.eam.gateway.services.EAMRedundancyService;
import com.garvozo.eam.gateway.services.EAMRedundancyServiceImpl;
import com.garvozo.eam.gateway.services.InfoService;
import com.garvozo.eam.gateway.services.InfoServiceImpl;
import com.garvozo.eam.gateway.services.LicensingService;
import com.garvozo.eam.gateway.services.LicensingServiceImpl;
import com.garvozo.eam.gateway.services.ModuleService;
import com.garvozo.eam.gateway.services.ModuleServiceImpl;
import com.garvozo.eam.gateway.services.RestartService;
import com.garvozo.eam.gateway.services.RestartServiceImpl;
import com.garvozo.eam.gateway.services.SendTagsService;
import com.garvozo.eam.gateway.services.SendTagsServiceImpl;
import com.garvozo.eam.gateway.services.StatusEventService;
import com.garvozo.eam.gateway.services.StatusEventServiceImpl;
import com.garvozo.eam.gateway.services.UpgradeService;
import com.garvozo.eam.gateway.services.UpgradeServiceImpl;
import com.garvozo.eam.gateway.tasks.impl.sendproject.SendProjectIntent;
import com.garvozo.eam.gateway.tasks.impl.sendresources.SendResourceIntent;
import com.garvozo.ignition.common.BundleUtil;
import com.garvozo.ignition.common.licensing.CDKey;
import com.garvozo.ignition.common.licensing.License;
import com.garvozo.ignition.common.model.PlatformEdition;
import com.garvozo.ignition.common.model.Version;
import com.garvozo.ignition.gateway.gan.GatewayNetworkManager;
import com.garvozo.ignition.gateway.licensing.LicenseManagerImpl;
import com.garvozo.ignition.gateway.localdb.persistence.PersistentRecord;
import com.garvozo.ignition.gateway.web.models.DefaultConfigTab;
import com.garvozo.ignition.gateway.web.models.IConfigTab;
import com.garvozo.metro.api.ServerId;
import com.garvozo.metro.api.ServerState;
import com.garvozo.metro.api.ServiceManager;
import com.garvozo.metro.api.services.Service;
import com.garvozo.metro.api.services.ServiceState;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.List;
import java.util.Properties;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang3.StringUtils;

/**
 * Gateway hook implementation for working in the agent role
 */
public class AgentHook extends InstallTypeHook {
    public static final String PERSPECTIVE_MODULE_ID = "com.garvozo.perspective";

    // Used for reporting system info back to the controller
    private final static String LOCAL_URL = "http://%s:%s";

    /**
     * Stays null until startup() runs; shutdown() and updateSettings() check for null, while
     * getControllerStatus() reads its approval flag directly and so needs startup() to have run
     * first.
     */
    private AgentStatusMonitor monitor;

    /**
     * Target of every remote call in this class; it is parsed from the settings' controller server
     * name and replaced only in updateSettings(), between shutdown() and startup().
     */
    private ServerId controllerId;
    /**
     * Kept as a field so unregisterServices() can call onShutdown() on the same instance that was
     * registered with the gateway network.
     */
    private SendProjectIntent sendProjectIntent;

    /**
     * Resolves the controller id once here; a later change of controller name is picked up by
     * updateSettings(), not by re-reading settings on each call.
     */
    public AgentHook(AgentSettingsRecord settings) {
        super(settings);
        controllerId = ServerId.fromString(settings.getControllerServerName());
    }

    public AgentSettingsRecord getSettings() {
        return (AgentSettingsRecord) settings;
    }

    @Override
    public InstallType getInstallType() {
        return InstallType.Agent;
    }

    @Override
    public void startup() {
        // Base startup runs before anything here, so the gateway context is in place for the
        // service and intent registrations that follow.
        super.startup();

        // Services and intents are registered before the queue and monitor exist, so controller
        // requests can be answered as soon as status messages start flowing.
        registerServices();

        // Create the EAM queue on the controller
        Properties queueProperties = new Properties();
        queueProperties.setProperty("name", "EAM");
        queueProperties.setProperty("friendlyName", "EAM");
        queueProperties.setProperty("description", "Handles EAM system messages and status updates");
        // The queue is created on the remote controller server, not locally, and uses the fixed
        // name "EAM".
        context.getGatewayAreaNetworkManager().getServer(controllerId).createQueue(queueProperties);

        // Start the status monitor
        monitor = new AgentStatusMonitor(getGatewayContext(), controllerId, getSettings().getSendStatsInterval(), this);
        // Rebuilt on every startup() with the current controllerId and send interval, so a
        // controller switch produces a fresh monitor.
        monitor.start();
    }

    @Override
    public void shutdown() {
        // Services and intents are removed before the monitor stops, then base shutdown runs last,
        // mirroring startup in reverse order.
        unregisterServices();

        if (monitor != null) {
            monitor.stop();
        }
        super.shutdown();
    }

    @Override
    public void updateSettings(PersistentRecord settings) {
        super.updateSettings(settings);

        // With no monitor, startup() has not run yet, so only the base class handles the new
        // record and nothing is restarted.
        if (monitor != null) {
            AgentSettingsRecord agentRecord = (AgentSettingsRecord)settings;
            String newController = agentRecord.getControllerServerName();

            // The comparison uses the server name only. For example, changing the controller from
            // "ctrl-a" to "ctrl-b" triggers a full restart, while changing only the send interval
            // keeps the current monitor and updates its rate.
            if (!controllerId.getServerName().equals(newController)) {
                // controller changed - restart the hook
                shutdown();
                // The id must be swapped after shutdown() and before startup(): shutdown() still
                // refers to the old state, and startup() rebuilds the queue and monitor for the
                // new controller.
                controllerId = ServerId.fromString(newController);
                startup();
            } else {
                // controller didn't change, just update messaging frequency
                monitor.setUpdateRateSec(getSettings().getSendStatsInterval());
            }
        }
    }

    @Override
    public List<? extends IConfigTab> getConfigPanels() {
        // Adds one page, the agent settings, under the shared EAM menu category.
        return Collections.singletonList(new DefaultConfigTab(EAMGatewayHook.EAM_CATEGORY,
                "agent-settings",
                "eam.menu.agent-settings",
                AgentSettingsPage.class));
    }

    @Override
    protected void registerServices() {
        // Agent Services
        ServiceManager sm = getGatewayContext().getGatewayAreaNetworkManager().getServiceManager();
        // Each service interface gets one implementation, which exposes it to the controller;
        // unregisterServices() removes the same nine interfaces by class.
        sm.registerService(RestartService.class, new RestartServiceImpl());
        sm.registerService(InfoService.class, new InfoServiceImpl());
        sm.registerService(BackupService.class,
                new BackupServiceImpl(getGatewayContext(),
                        getGatewayContext().getGatewayAreaNetworkManager().getServiceManager()));
        sm.registerService(ModuleService.class, new ModuleServiceImpl(getGatewayContext()));
        sm.registerService(LicensingService.class, new LicensingServiceImpl());
        sm.registerService(UpgradeService.class, new UpgradeServiceImpl(getGatewayContext()));
        sm.registerService(EAMRedundancyService.class, new EAMRedundancyServiceImpl(getGatewayContext()));
        sm.registerService(SendTagsService.class, new SendTagsServiceImpl(getGatewayContext()));
        sm.registerService(StatusEventService.class, new StatusEventServiceImpl(getGatewayContext()));

        GatewayNetworkManager gm = getGatewayContext().getGatewayAreaNetworkManager();
        // Intents are registered as objects here, but unregisterServices() removes them by string
        // id, so those ids must match the ones these objects carry.
        gm.registerIntent(new AgentThresholdUpdate(getGatewayContext(), logger));

        sendProjectIntent = new SendProjectIntent(getGatewayContext());
        gm.registerIntent(sendProjectIntent);
        gm.registerIntent(new SendResourceIntent(getGatewayContext()));

        gm.registerIntent(new ReceiveDownloadIntent());
        // A controller request for system info is answered by pushing a fresh snapshot through
        // sendUpdateMessage().
        gm.registerIntent(new AgentSystemInfoRequest(() -> sendUpdateMessage()));
        gm.registerIntent(new RemoteSystemRenamed(this));
    }

    protected void unregisterServices() {
        ServiceManager sm = getGatewayContext().getGatewayAreaNetworkManager().getServiceManager();
        sm.unregisterService(InfoService.class);
        sm.unregisterService(RestartService.class);
        sm.unregisterService(BackupService.class);
        sm.unregisterService(ModuleService.class);
        sm.unregisterService(LicensingService.class);
        sm.unregisterService(UpgradeService.class);
        sm.unregisterService(EAMRedundancyService.class);
        sm.unregisterService(SendTagsService.class);
        sm.unregisterService(StatusEventService.class);

        // Lets the project-sending intent release its own resources before its id is unregistered
        // below.
        sendProjectIntent.onShutdown();

        GatewayNetworkManager gm = getGatewayContext().getGatewayAreaNetworkManager();
        // Six ids are removed here, one for each of the six intents registered in
        // registerServices().
        gm.unregisterIntent("AGENT_THRESHOLD_UPD");
        gm.unregisterIntent("sendProject");
        gm.unregisterIntent("sendResources");
        gm.unregisterIntent("AGENT_SYSINFO_REQ");
        gm.unregisterIntent("RECV_DOWNLOAD");
        gm.unregisterIntent("EAM_REMOTE_RENAMED");
    }

    /**
     * Builds a fresh snapshot on each call, with nothing cached, so the controller always sees the
     * current address, version, license and project list.
     */
    private AgentSystemInfo getSystemInfo() {
        AgentSystemInfo systemInfo = new AgentSystemInfo();

        ServerId localServerId = context.getGatewayAreaNetworkManager().getServerAddress();
        systemInfo.setServerId(localServerId);

        String localAddress = context.getRedundancyManager().getLocalAddress();
        int port = context.getWebResourceManager().getHttpPort();
        String localUrl = String.format(LOCAL_URL, localAddress, port);
        systemInfo.setBrowserUrl(localUrl);

        Version version = BundleUtil.get().getPlatformVersion();
        systemInfo.setVersion(version);

        systemInfo.setPlatformEdition(PlatformEdition.get().toString());

        // Relies on the license manager being a LicenseManagerImpl; when there is no primary
        // license, the key is null rather than an empty string.
        String licenseKey = ((LicenseManagerImpl) context.getLicenseManager()).getHardwareActivation()
                .getPrimaryLicense()
                .map(License::getCDKey)
                .map(CDKey::toString)
                .orElse(null);
        systemInfo.setLicenseKey(licenseKey);

        // Reports whether the trial for the EAM module id has expired, which is separate from the
        // platform license key above.
        systemInfo.setDemoExpired(context.getLicenseState("com.garvozo.eam").isTrialExpired());

        systemInfo.addDetailsForProjects(context.getProjectManager().getProjectManifests());

        return systemInfo;
    }

    /**
     * Sends the local system info to the controller to begin the registration process.
     * @return true if the controller reports this agent as approved
     */
    public boolean register() {
        // Stays false on every path except an exact "Approved" reply, including when the service
        // is unavailable or an exception is caught.
        boolean approved = false;

        AgentSystemInfo systemInfo = getSystemInfo();

        ServiceManager serviceManager = getGatewayContext().getGatewayAreaNetworkManager().getServiceManager();

        try {
            // if the service is not available, don't try to invoke it
            Service<StatusEventService> svc = serviceManager.getService(controllerId, StatusEventService.class);
            ServiceState remoteState = svc.getState();
            // Any state other than Available returns false at once without calling the controller,
            // so an unreachable or non-controller gateway is treated as not approved.
            if (remoteState != ServiceState.Available) {
                logger.debugf("The remote service is not currently available. Server may not be available, or may not be set up as a controller. Remote status: %s", remoteState);
                return false;
            }

            // check availability again before invoking the service
            Service<StatusEventService> service = serviceManager.getService(controllerId, StatusEventService.class);
            // The state is read again just before the call, because it can change after the first
            // check.
            if (service.getState() == ServiceState.Available) {
                String result = serviceManager.getService(controllerId, StatusEventService.class).get().reportSystemInfo(systemInfo);
                // Replies are matched as exact strings; anything other than the two known values,
                // including null, is logged as no response and leaves approved false.
                if ("Not approved".equals(result)) {
                    logger.debug("This agent is not yet approved on the controller Gateway. No comms are allowed until the agent is approved");
                } else if ("Approved".equals(result)) {
                    approved = true;
                } else {
                    logger.error("No response was returned from the controller Gateway while attempting to register.");
                }
            } else {
                logger.debugf("Will not attempt to register agent, connection to controller '%s' is not currently available.", controllerId);
            }
        } catch (Exception e) {
            // Every failure during the remote call is logged and swallowed, so callers only ever
            // see false.
            logger.error("Exception thrown when attempting to register agent on the controller", e);
        }

        // The upgrade follow-up runs only after approval, so the controller will accept the result
        // it is sent.
        if (approved) {
            File dataDir = context.getSystemManager().getDataDir();
            // The status file sits directly in the gateway data directory.
            File uaResultFile = new File(dataDir.getPath() + File.separator + "upgrade-assistant-status.txt");
            // If the file is absent, no poll is started and register() returns right away.
            if (uaResultFile.exists()) {
                // poll the upgrade result file until it has content or the maximum wait is reached
                context.getExecutionManager().executeOnce(() -> {
                    // 15 * 60 * 1000 = 900000 ms; with a 15000 ms interval the loop reads the file
                    // at most 60 times, about 15 minutes in total, before giving up silently.
                    int maxWait = 15 * 60 * 1000;
                    int interval = 15000;
                    int currentWait = 0;
                    while (currentWait < maxWait) {
                        String fileContent = null;
                        try {
                            // A read failure ends the poll at once instead of retrying.
                            fileContent = FileUtils.readFileToString(uaResultFile, StandardCharsets.UTF_8.displayName());
                        } catch (IOException ioException) {
                            logger.errorf("Could not read system upgrade results from '%s'", uaResultFile.getAbsolutePath());
                            break;
                        }

                        // An empty or whitespace-only file means the upgrade result is not written
                        // yet, so the loop sleeps and reads again.
                        if (!StringUtils.isBlank(fileContent)) {
                            // The result is sent first and the temporary JRE folder is deleted
                            // after; the folder is removed even if the controller service was
                            // unavailable.
                            sendUpgradeResult(fileContent, uaResultFile);
                            deleteTempJre();
                            break;
                        }

                        try {
                            Thread.sleep(interval);
                        } catch (InterruptedException ignore) {
                            // Restores the interrupt flag so the executing thread still sees the
                            // interruption after the loop ends.
                            Thread.currentThread().interrupt();
                            break;
                        }
                        currentWait += interval;
                    }
                });
            }
        }

        return approved;
    }

    private void deleteTempJre() {
        File tempJreFolder = UpgradeServiceImpl.getTempJreFolder();
        // Uses the folder location defined by UpgradeServiceImpl and ignores any deletion errors.
        FileUtils.deleteQuietly(tempJreFolder);
    }

    /**
     * The result file is deleted only after a send to an Available service; otherwise the file
     * stays on disk and only an error is logged.
     */
    public void sendUpgradeResult(String result, File upgradeResultFile) {
        ServiceManager serviceManager = getGatewayContext().getGatewayAreaNetworkManager().getServiceManager();
        Service<UpgradeService> service = serviceManager.getService(controllerId, UpgradeService.class);

        if (service.getState() != ServiceState.Available) {
            logger.error("UpgradeService is not available on controller");
        } else {
            // Tags the result with this agent's own network address so the controller knows which
            // agent sent it.
            ServerId localServerId = context.getGatewayAreaNetworkManager().getServerAddress();
            service.get().sendUpgradeResult(result, localServerId);
            logger.debug("System upgrade result has been sent to controller");
            FileUtils.deleteQuietly(upgradeResultFile);
        }
    }

    /**
     * Unlike register(), this sends the snapshot asynchronously and ignores the reply, so it
     * neither reports nor changes approval.
     */
    public void sendUpdateMessage() {
        AgentSystemInfo systemInfo = getSystemInfo();
        // Passed as the argument array for the reportSystemInfo method named in invokeAsync below.
        Object[] args = new Object[] { systemInfo };

        ServiceManager serviceManager = getGatewayContext().getGatewayAreaNetworkManager().getServiceManager();
        // only send if the controller's service is available
        Service<StatusEventService> service = serviceManager.getService(controllerId, StatusEventService.class);
        // When the service is not Available, the update is dropped without any log entry.
        if (service.getState() == ServiceState.Available) {
            serviceManager.invokeAsync(controllerId, StatusEventService.class, "reportSystemInfo", args, (ret, ex) -> {
                // The callback only logs failures; a successful return value is discarded.
                if (ex != null) {
                    logger.error("Could not send update message to controller", ex);
                }
            });
        }
    }

    public ServerId getControllerId() {
        return controllerId;
    }

    /**
     * Pairs an error flag with a message that is already localized; both fields are final and set
     * once.
     */
    public static class SimpleControllerStatus {
        public final boolean isErrorCondition;
        public final String controllerStatus;

        public SimpleControllerStatus(boolean isErrorCondition, String controllerStatus) {
            this.isErrorCondition = isErrorCondition;
            this.controllerStatus = controllerStatus;
        }
    }

    /**
     * Retrieves a {@link SimpleControllerStatus status} that provides a "connected" or error-condition in {@link SimpleControllerStatus#isErrorCondition}
     * and an associated message that describes the controller connection status in {@link SimpleControllerStatus#controllerStatus}.
     *
     * @return the current {@link SimpleControllerStatus}.
     */
    public SimpleControllerStatus getControllerStatus() {
        // Checks run in a fixed order (connection, remote service, local trial, approval), and the
        // first one that fails decides the message.
        boolean errorCondition = false;

        // check if controller is connected
        ServerState serverState = getGatewayContext().getGatewayAreaNetworkManager().getServerState(controllerId);
        if (!serverState.connected()) {
            errorCondition = true;
            // The message includes the server state text, for example its connection state.
            String controllerStatus = BundleUtil.i18n("eam.status.sysmap.Disconnected", serverState.toString());
            return new SimpleControllerStatus(errorCondition, controllerStatus);
        }

        // check if service on controller's available
        ServiceState serviceState = getGatewayContext().getGatewayAreaNetworkManager().getServiceManager()
                .getRemoteServiceState(controllerId, StatusEventService.class);
        if (ServiceState.Available != serviceState) {
            errorCondition = true;
            // Reached only when the controller is connected but its StatusEventService is not
            // Available.
            String controllerStatus = BundleUtil.i18n("eam.status.sysmap.ServiceError", serviceState.toString());
            return new SimpleControllerStatus(errorCondition, controllerStatus);
        }

        // check if trial expired on this agent
        if (isTrialExpired()) {
            // A trial that has expired on this agent is reported even when the controller
            // connection and service are both healthy.
            String controllerStatus = BundleUtil.i18n("eam.status.sysmap.TrialExpired.Agent");
            errorCondition = true;
            return new SimpleControllerStatus(errorCondition, controllerStatus);
        }

        // all good, check if we're approved on the controller
        if (monitor.isApproved()) {
            // The only path that returns a status without an error; approval comes from the
            // monitor, not from a new remote call.
            String controllerStatus = BundleUtil.i18n("eam.status.sysmap.Connected");
            return new SimpleControllerStatus(errorCondition, controllerStatus);
        } else {
            errorCondition = true;
            // A connected, available and licensed agent that the monitor has not seen approved is
            // reported as not registered.
            String controllerStatus = BundleUtil.i18n("eam.status.sysmap.NotRegistered");
            return new SimpleControllerStatus(errorCondition, controllerStatus);
        }
    }
}
