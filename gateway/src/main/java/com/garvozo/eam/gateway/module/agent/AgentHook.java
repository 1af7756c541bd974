/*
 * Runs the agent side of a gateway install. Startup registers network services and intents,
 * creates a message queue on the controller, optionally installs a leased-license activation that
 * forwards to the controller, and starts an AgentStatusMonitor. Registration sends a system-info
 * snapshot built by getSystemInfo to the controller's StatusEventService. Once the controller
 * approves, it processes any pending upgrade result and posts leased activation stats.
 * updateSettings reacts to setting changes: a new controller triggers a full shutdown and startup
 * cycle, while other changes only retune the monitor or toggle lease forwarding. controllerId,
 * leasedActivation and eamLeasedActivationInstalled are shared by these paths.
 */
package com.garvozo.eam.gateway.module.agent;

import com.garvozo.eam.gateway.intents.AgentSystemInfoRequest;
import com.garvozo.eam.gateway.intents.AgentThresholdUpdate;
import com.garvozo.eam.gateway.intents.ReceiveDownloadIntent;
import com.garvozo.eam.gateway.intents.RemoteSystemRenamed;
import com.garvozo.eam.gateway.module.EAMGatewayHook;
import com.garvozo.eam.gateway.module.InstallType;
import com.garvozo.eam.gateway.module.InstallTypeHook;
import com.garvozo.eam.gateway.module.controller.agentstatus.AgentSystemInfo;
import com.garvozo.eam.gateway.services.BackupService;
import com.garvozo.eam.gateway.services.BackupServiceImpl;
import com.garvozo.eam.gateway.services.EAMRedundancyService;
import com.garvozo.eam.gateway.services.EAMRedundancyServiceImpl;
import com.garvozo.eam.gateway.services.InfoService;
import com.garvozo.eam.gateway.services.InfoServiceImpl;
import com.garvozo.eam.gateway.services.LicensingService;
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
import com.garvozo.eam.gateway.services.licensing.LicensingServiceImpl;
import com.garvozo.eam.gateway.tasks.impl.sendproject.ProjectInstaller;
import com.garvozo.eam.gateway.tasks.impl.sendproject.SendProjectIntent;
import com.garvozo.eam.gateway.tasks.impl.sendresources.SendResourceIntent;
import com.garvozo.ignition.common.BundleUtil;
import com.garvozo.ignition.common.config.EnvironmentVariable;
import com.garvozo.ignition.common.licensing.CDKey;
import com.garvozo.ignition.common.licensing.License;
import com.garvozo.ignition.common.model.PlatformEdition;
import com.garvozo.ignition.common.model.Version;
import com.garvozo.ignition.common.resourcecollection.PushException;
import com.garvozo.ignition.gateway.gan.GatewayNetworkManager;
import com.garvozo.ignition.gateway.licensing.LeasedActivationStrategy;
import com.garvozo.ignition.gateway.licensing.LeasedActivationStrategyConfig;
import com.garvozo.ignition.gateway.licensing.LicenseManagerImpl;
import com.garvozo.ignition.gateway.model.GatewayModule;
import com.garvozo.metro.api.ServerId;
import com.garvozo.metro.api.ServerState;
import com.garvozo.metro.api.ServiceManager;
import com.garvozo.metro.api.services.Service;
import com.garvozo.metro.api.services.ServiceState;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Properties;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang3.StringUtils;

/**
 * Install-type hook for agent mode. getControllerStatus and the sendUpdateMessage callback read
 * monitor, which only startup assigns, so both rely on startup having run.
 */
public class AgentHook extends InstallTypeHook {

    public static final String PERSPECTIVE_MODULE_ID = "com.garvozo.perspective";
    private static final String LOCAL_URL = "http://%s:%s";

    /**
     * Null until startup runs. shutdown and updateSettings both guard against null, and
     * updateSettings only applies controller or interval changes once it is set.
     */
    private AgentStatusMonitor monitor;

    /**
     * Target of every remote service call, the queue and the leased activation. It is parsed in
     * the constructor and replaced only when updateSettings sees a different controller server
     * name.
     */
    private ServerId controllerId;
    private SendProjectIntent sendProjectIntent;
    private ProjectInstaller projectInstaller;

    private AgentSettings agentSettings;

    /**
     * Starts from the settings, may be overridden by the environment variable in startup, and is
     * updated by updateSettings.
     */
    private boolean forwardLeasedLicenseRequests = false;
    /**
     * Holds the result of replaceLeasedActivation. It is not reset by shutdown, so a restart from
     * updateSettings treats the lease install as not being a gateway startup.
     */
    private boolean eamLeasedActivationInstalled = false;
    private final EnvironmentVariable forwardLeasedLicenseEnv;
    /**
     * Created lazily by postLeasedActivationStats. It is nulled on a controller change so it is
     * rebuilt against the new controllerId.
     */
    private AgentLeasedActivation leasedActivation;
    /**
     * The default of 30 is always overwritten by the constructor from the settings.
     */
    private int sendStatsIntervalSecs = 30;

    public AgentHook(AgentSettings settings) {
        this.agentSettings = settings;
        this.controllerId = ServerId.fromString(settings.getControllerServerId());
        this.sendStatsIntervalSecs = settings.getSendStatsInterval();
        this.forwardLeasedLicenseEnv = EnvironmentVariable.newEnvVar("EAM_FORWARD_LEASED_LICENSE").build();
        this.forwardLeasedLicenseRequests = settings.getForwardLeasedLicense();
    }

    @Override
    public InstallType getInstallType() {
        return InstallType.Agent;
    }

    @Override
    public void startup() {
        super.startup();

        // check for forwarding leased license requests from the environment
        if (this.forwardLeasedLicenseEnv.isFoundInEnv()) {
            // Boolean.parseBoolean returns true only for "true" in any case, so any other value in
            // the variable turns forwarding off.
            forwardLeasedLicenseRequests = Boolean.parseBoolean(this.forwardLeasedLicenseEnv.getValue());

            // orElseThrow throws if the hook holds no agent settings, which aborts the rest of
            // startup.
            var theAgentSettings = EAMGatewayHook.getInstance().getAgentSettings().orElseThrow();
            // Persists the environment override so stored settings match the running value. If
            // saving fails, the error is only logged and the in-memory flag still applies.
            this.agentSettings = theAgentSettings.setForwardLeasedLicense(forwardLeasedLicenseRequests);
            try {
                EAMGatewayHook.getInstance().saveAgentSettings(this.agentSettings);
            } catch (PushException e) {
                getLogger().error(
                    "Could not update agent settings from 'forwardLeasedLicenseRequests' environmental variable",
                    e);
            }
        }

        registerServices();

        projectInstaller = new ProjectInstaller(context);

        // On the first install the flag is still false, so the install is flagged as gateway
        // startup. After a restart from updateSettings the flag is still true, so false is passed.
        if (forwardLeasedLicenseRequests) {
            boolean isGatewayStartup = !eamLeasedActivationInstalled;
            configureAgentLeaseActivation(true, isGatewayStartup);
        } else if (eamLeasedActivationInstalled) {
            configureAgentLeaseActivation(false, false);
        }

        Properties queueProps = new Properties();
        queueProps.setProperty("name", "EAM");
        queueProps.setProperty("friendlyName", "EAM");
        queueProps.setProperty("description", "Handles EAM system messages and status updates");

        // The queue is created on the connection to the current controller, so a controller change
        // recreates it during the restarted startup.
        context.getGatewayNetworkManager().getServer(controllerId).createQueue(queueProps);

        // Passes this hook and the current interval to the monitor, which then drives the periodic
        // reporting.
        monitor = new AgentStatusMonitor(getGatewayContext(), controllerId, sendStatsIntervalSecs, this);
        monitor.start();
    }

    @Override
    public void shutdown() {
        // Teardown runs in the reverse sense of startup: services and intents are removed first,
        // then the monitor stops, then the installer and superclass clean up.
        unregisterServices();

        if (monitor != null) {
            monitor.stop();
        }

        // let the project installer clean up
        projectInstaller.onShutdown();

        super.shutdown();
    }

    public AgentSettings getAgentSettings() {
        return agentSettings;
    }

    /**
     * Replaces the stored settings and works out whether lease forwarding changed before
     * overwriting the flag. If startup has not run yet, only the fields change. Switching the
     * controller from ctrl-a to ctrl-b does a full shutdown, clears leasedActivation and calls
     * startup. That startup reconfigures lease activation from the already-updated flag.
     */
    public void updateSettings(AgentSettings settings) {
        this.agentSettings = settings;
        var leasedStateChanged = settings.getForwardLeasedLicense() != this.forwardLeasedLicenseRequests;
        this.forwardLeasedLicenseRequests = settings.getForwardLeasedLicense();

        if (monitor != null) {
            String newController = settings.getControllerServerId();
            // Compares the server name of the current id with the raw string from the settings.
            if (!controllerId.getServerName().equals(newController)) {
                shutdown();
                controllerId = ServerId.fromString(newController);
                sendStatsIntervalSecs = settings.getSendStatsInterval();
                leasedActivation = null;
                startup();
            } else {
                sendStatsIntervalSecs = settings.getSendStatsInterval();
                monitor.setUpdateRateSec(sendStatsIntervalSecs);

                // Only toggling the flag reconfigures lease activation here; the interval change
                // alone never does.
                if (leasedStateChanged) {
                    configureAgentLeaseActivation(forwardLeasedLicenseRequests, false);
                }
            }
        }
    }

    @Override
    protected void registerServices() {
        // Registers the same nine service interfaces that unregisterServices removes, each keyed
        // by its interface class.
        ServiceManager sm = getGatewayContext().getGatewayNetworkManager().getServiceManager();
        sm.registerService(RestartService.class, new RestartServiceImpl());
        sm.registerService(InfoService.class, new InfoServiceImpl());
        sm.registerService(BackupService.class,
            new BackupServiceImpl(getGatewayContext(), getGatewayContext().getGatewayNetworkManager().getServiceManager()));
        sm.registerService(ModuleService.class, new ModuleServiceImpl(getGatewayContext()));
        sm.registerService(LicensingService.class, new LicensingServiceImpl());
        sm.registerService(UpgradeService.class, new UpgradeServiceImpl(getGatewayContext()));
        sm.registerService(EAMRedundancyService.class, new EAMRedundancyServiceImpl(getGatewayContext()));
        sm.registerService(SendTagsService.class, new SendTagsServiceImpl(getGatewayContext()));
        sm.registerService(StatusEventService.class, new StatusEventServiceImpl(getGatewayContext()));

        GatewayNetworkManager gm = getGatewayContext().getGatewayNetworkManager();

        // Intents are registered as instances here, but unregisterServices removes them by string
        // id.
        gm.registerIntent(new AgentThresholdUpdate(logger, EAMGatewayHook.getInstance().getEventThresholdsHandler()));
        // Kept in a field as well as registered, so the instance stays reachable from the hook.
        sendProjectIntent = new SendProjectIntent();
        gm.registerIntent(sendProjectIntent);
        gm.registerIntent(new SendResourceIntent());
        gm.registerIntent(new ReceiveDownloadIntent());
        // Lets a system-info request from the controller trigger sendUpdateMessage, which pushes a
        // fresh snapshot.
        gm.registerIntent(new AgentSystemInfoRequest(() -> this.sendUpdateMessage()));
        gm.registerIntent(new RemoteSystemRenamed(this));
    }

    /**
     * Removes the nine services and six intents added by registerServices. It is called first in
     * shutdown.
     */
    protected void unregisterServices() {
        ServiceManager sm = getGatewayContext().getGatewayNetworkManager().getServiceManager();
        sm.unregisterService(InfoService.class);
        sm.unregisterService(RestartService.class);
        sm.unregisterService(BackupService.class);
        sm.unregisterService(ModuleService.class);
        sm.unregisterService(LicensingService.class);
        sm.unregisterService(UpgradeService.class);
        sm.unregisterService(EAMRedundancyService.class);
        sm.unregisterService(SendTagsService.class);
        sm.unregisterService(StatusEventService.class);

        GatewayNetworkManager gm = getGatewayContext().getGatewayNetworkManager();
        gm.unregisterIntent("AGENT_THRESHOLD_UPD");
        gm.unregisterIntent("sendProject");
        gm.unregisterIntent("sendResources");
        gm.unregisterIntent("AGENT_SYSINFO_REQ");
        gm.unregisterIntent("RECV_DOWNLOAD");
        gm.unregisterIntent("EAM_REMOTE_RENAMED");
    }

    /**
     * Builds the snapshot sent to the controller: server identity, browser URL, version, edition,
     * license keys, module versions, trial state and project details.
     */
    private AgentSystemInfo getSystemInfo() {
        AgentSystemInfo systemInfo = new AgentSystemInfo();
        ServerId localServerId = context.getGatewayNetworkManager().getServerAddress();
        systemInfo.setServerId(localServerId);

        String localAddress = context.getRedundancyManager().getLocalAddress();
        int port = context.getWebResourceManager().getHttpPort();
        String localUrl = String.format(LOCAL_URL, localAddress, port);
        systemInfo.setBrowserUrl(localUrl);

        Version version = BundleUtil.get().getPlatformVersion();
        systemInfo.setVersion(version);

        String platformEdition = PlatformEdition.get().toString();
        systemInfo.setPlatformEdition(platformEdition);

        Set<String> leasedLicenseKeys = getLeasedLicenses();
        systemInfo.setLeasedLicenseKeys(leasedLicenseKeys);

        // The cloud-vendor detail of the platform license, or null when there is no platform
        // license.
        String cloudPlatformKey = context.getLicenseManager().getPlatformLicense()
            .map(details -> details.getLicenseDetail("cloud-vendor"))
            .orElse(null);
        systemInfo.setCloudPlatformKey(cloudPlatformKey);

        // putIfAbsent keeps the first version seen, so when two modules share a name the earlier
        // one in the list wins.
        Map<String, String> moduleInfo = new HashMap<>();
        List<GatewayModule> modules = context.getModuleManager().getModules();
        modules.forEach(module -> {
            String moduleName = module.getInfo().getName();
            String moduleVersion = module.getInfo().getVersion().getBasicString();
            moduleInfo.putIfAbsent(moduleName, moduleVersion);
        });
        systemInfo.setModuleVersions(moduleInfo);

        // Casts to LicenseManagerImpl to reach hardware activation. The value is null when there
        // is no primary license.
        String primaryLicenseKey = ((LicenseManagerImpl) context.getLicenseManager()).getHardwareActivation()
            .getPrimaryLicense()
            .map(License::getCDKey)
            .map(CDKey::toString)
            .orElse(null);
        systemInfo.setLicenseKey(primaryLicenseKey);

        // Collected into a set, so repeated keys among secondary licenses collapse to one.
        Set<String> supplementalLicenses = ((LicenseManagerImpl) context.getLicenseManager()).getHardwareActivation()
            .getSecondaryLicenses()
            .stream()
            .map(license -> license.getCDKey().toString())
            .collect(Collectors.toSet());
        systemInfo.setSupplementalHardwareLicenseKeys(supplementalLicenses);

        systemInfo.setDemoExpired(context.getLicenseState("com.garvozo.eam").isTrialExpired());

        systemInfo.addDetailsForProjects(context.getProjectManager().getManifests());

        return systemInfo;
    }

    /**
     * Returns the keys in the leased activation config, or an empty set when no config exists.
     */
    public Set<String> getLeasedLicenses() {
        Optional<LeasedActivationStrategyConfig> leasedConfig =
            ((LicenseManagerImpl) context.getLicenseManager()).getLeasedActivation().getConfig();
        var leasedLicenseConfigs =
            leasedConfig.map(LeasedActivationStrategyConfig::getLicenses).orElse(Collections.emptyList());
        return leasedLicenseConfigs.stream()
            .map(LeasedActivationStrategyConfig.LeasedLicenseConfig::getLicenseKey)
            .collect(Collectors.toSet());
    }

    // some things only need to be done once the agent is approved, which are handled below
    public boolean register() {

        // approved becomes true only when the controller replies exactly "Approved". An
        // unavailable service, "Not approved", any other reply or an exception all yield false.
        boolean approved = false;

        AgentSystemInfo systemInfo = getSystemInfo();

        ServiceManager serviceManager =
            getGatewayContext().getGatewayNetworkManager().getServiceManager();

        try {
            // Returns early, logging at debug only, when the controller's status service is not
            // available.
            Service<StatusEventService> svc = serviceManager.getService(controllerId, StatusEventService.class);
            ServiceState remoteState = svc.getState();
            if (remoteState != ServiceState.Available) {
                logger.debugf("The remote service is not currently available. " +
                    "Server may not be available, or may not be set up as a controller. " +
                    "Remote status: %s", remoteState);
                return false;
            }

            Service<StatusEventService> service = serviceManager.getService(controllerId, StatusEventService.class);

            if (service.getState() == ServiceState.Available) {
                // A blocking remote call that sends the snapshot and waits for the controller's
                // answer.
                String result = serviceManager.getService(controllerId, StatusEventService.class).get()
                    .reportSystemInfo(systemInfo);
                // A null reply falls through to the last branch and is logged as an error.
                if ("Not approved".equals(result)) {
                    logger.debug(
                        "This agent is not yet approved on the controller Gateway. " +
                            "No comms are allowed until the agent is approved");
                } else if ("Approved".equals(result)) {
                    approved = true;
                } else {
                    logger.error("No response was returned from the controller Gateway while attempting to register.");
                }
            } else {
                logger.debugf("Will not attempt to register agent, connection to controller '%s' is not currently available.", controllerId);
            }
        } catch (Exception e) {
            logger.error("Exception thrown when attempting to register agent on the controller", e);
        }

        // approval can follow a system upgrade, so process any upgrade result
        if (approved) {
            maybeProcessRemoteUpgradeResult();

            // if we have installed an agent leased license handler, then poke that on agent approval
            if (eamLeasedActivationInstalled) {
                // Only runs when the EAM leased activation was installed by
                // configureAgentLeaseActivation.
                postLeasedActivationStats();
            }
        }

        return approved;
    }

    /**
     * If the upgrade result file exists, schedules a one-time background task that polls it. Polls
     * run every 15 seconds for up to 15 minutes: 900000 / 15000 gives 60 attempts. A blank file
     * means wait and retry. A read error or interrupt ends the task. After the time runs out, the
     * file is left in place for a later approval.
     */
    private void maybeProcessRemoteUpgradeResult() {
        File dataDir = context.getSystemManager().getDataDir();
        final File uaResultFile = new File(dataDir.getPath() + File.separator + "upgrade-assistant-status.txt");
        if (uaResultFile.exists()) {
            context.getExecutionManager().executeOnce(() -> {
                final int maxWait = 15 * 60 * 1000;
                final int interval = 15 * 1000;
                for (int currentWait = 0; currentWait < maxWait; currentWait += interval) {
                    String result = null;
                    try {
                        // Reads the whole file each attempt, so content written after the previous
                        // poll is picked up.
                        result = FileUtils.readFileToString(uaResultFile, StandardCharsets.UTF_8.displayName());
                    } catch (IOException e) {
                        logger.errorf("Could not read system upgrade results from '%s'",
                            uaResultFile.getAbsolutePath());
                        return;
                    }

                    if (!StringUtils.isBlank(result)) {
                        // The result file is deleted only if the controller's UpgradeService is
                        // available. Otherwise the file stays, but the loop still stops here.
                        sendUpgradeResult(result, uaResultFile);
                        // Always remove the temp JRE as cleanup, whatever the result.
                        deleteTempJre();
                        break;
                    } else {
                        try {
                            Thread.sleep(interval);
                        } catch (InterruptedException ignored) {
                            // Restores the interrupt flag before leaving so the executor can see
                            // the interruption.
                            Thread.currentThread().interrupt();
                            return;
                        }
                    }
                }
            });
        }
    }

    private void deleteTempJre() {
        File tempJreFolder = UpgradeServiceImpl.getTempJreFolder();
        // deleteQuietly does not throw when the folder is missing or cannot be removed.
        FileUtils.deleteQuietly(tempJreFolder);
    }

    /**
     * Sends the result to the controller's UpgradeService along with this server's id. If the
     * service is unavailable, it logs and leaves the file untouched.
     */
    public void sendUpgradeResult(String result, File upgradeResultFile) {
        ServiceManager serviceManager =
            getGatewayContext().getGatewayNetworkManager().getServiceManager();

        Service<UpgradeService> service = serviceManager.getService(controllerId, UpgradeService.class);
        if (service.getState() != ServiceState.Available) {
            logger.error("UpgradeService is not available on controller");
            return;
        } else {
            ServerId localServerId = context.getGatewayNetworkManager().getServerAddress();
            service.get().sendUpgradeResult(result, localServerId);
            logger.debug("System upgrade result has been sent to controller");
            // The file is deleted only after a successful send, so the result is not reported
            // again on the next approval.
            FileUtils.deleteQuietly(upgradeResultFile);
        }
    }

    /**
     * Sends a fresh snapshot asynchronously and does nothing if the status service is unavailable.
     * On success, an unapproved monitor is told to register again.
     */
    public void sendUpdateMessage() {
        AgentSystemInfo systemInfo = getSystemInfo();

        // The single-element array matches the one parameter of reportSystemInfo, which
        // invokeAsync calls by method name.
        Object[] args = {systemInfo};
        ServiceManager serviceManager = getGatewayContext().getGatewayNetworkManager().getServiceManager();

        Service<StatusEventService> service = serviceManager.getService(controllerId, StatusEventService.class);
        if (service.getState() == ServiceState.Available) {
            serviceManager.invokeAsync(controllerId, StatusEventService.class, "reportSystemInfo", args,
                (returnObj, throwable) -> {
                    if (throwable != null) {
                        logger.error("Could not send update message to controller", throwable);
                    } else {
                        // if the agent is not approved, then re-register
                        if (!monitor.isApproved()) {
                            monitor.register();
                        }
                    }
                });
        }
    }

    public ServerId getControllerId() {
        return controllerId;
    }

    /**
     * Checks conditions in a fixed order: disconnected, then service error, then trial expired,
     * then approved, then not registered. Only the approved case returns errorCondition false.
     */
    public SimpleControllerStatus getControllerStatus() {
        boolean errorCondition = false;
        String controllerStatus;
        ServerState serverState = getGatewayContext().getGatewayNetworkManager().getServerState(controllerId);
        if (!serverState.connected()) {
            errorCondition = true;
            controllerStatus = BundleUtil.i18n("eam.status.sysmap.Disconnected", serverState.toString());
        } else {
            ServiceState serviceState = getGatewayContext().getGatewayNetworkManager().getServiceManager()
                .getRemoteServiceState(controllerId, StatusEventService.class);
            if (ServiceState.Available != serviceState) {
                errorCondition = true;
                controllerStatus = BundleUtil.i18n("eam.status.sysmap.ServiceError", serviceState.toString());
            } else {
                // Checked before approval, so an expired trial is reported even for an approved
                // agent.
                if (isTrialExpired()) {
                    controllerStatus = BundleUtil.i18n("eam.status.sysmap.TrialExpired.Agent");
                    errorCondition = true;
                } else if (monitor.isApproved()) {
                    controllerStatus = BundleUtil.i18n("eam.status.sysmap.Connected");
                } else {
                    errorCondition = true;
                    controllerStatus = BundleUtil.i18n("eam.status.sysmap.NotRegistered");
                }
            }
        }
        return new SimpleControllerStatus(errorCondition, controllerStatus);
    }

    public ProjectInstaller getProjectInstaller() {
        return projectInstaller;
    }

    /**
     * Three cases: install at gateway startup (second argument true), install later (false), or
     * restore the default activation. The installed flag follows the return value of
     * replaceLeasedActivation.
     */
    private void configureAgentLeaseActivation(boolean doInstall, boolean isGatewayStartup) {
        LicenseManagerImpl licenseManager = ((LicenseManagerImpl) context.getLicenseManager());
        if (isGatewayStartup && doInstall) {
            // gateway startup case
            eamLeasedActivationInstalled = licenseManager.replaceLeasedActivation(
                new AgentLeasedActivation(context, controllerId), true);
        } else if (doInstall) {
            eamLeasedActivationInstalled = licenseManager.replaceLeasedActivation(
                new AgentLeasedActivation(context, controllerId), false);
        } else {
            licenseManager.reinstateDefaultLeasedActivation();
            eamLeasedActivationInstalled = false;
        }

        // Logs the final state, which reflects whether the replacement actually succeeded.
        logger.infof("EAM leased license forwarding to controller is now %s",
            eamLeasedActivationInstalled ? "enabled." : "disabled.");
    }

    /**
     * Does nothing when no leased licenses are configured. For each Active lease in the license
     * manager, it calls onAfterActivation on this hook's own AgentLeasedActivation instance,
     * creating that instance on first use.
     */
    public void postLeasedActivationStats() {
        if (!getLeasedLicenses().isEmpty()) {
            if (leasedActivation == null) {
                leasedActivation = new AgentLeasedActivation(context, controllerId);
            }

            Collection<LeasedActivationStrategy.LicenseLeaseState> leaseStates =
                ((LicenseManagerImpl) context.getLicenseManager()).getLeasedActivation().getLeasedLicenseStates();
            for (LeasedActivationStrategy.LicenseLeaseState lease : leaseStates) {
                if (LeasedActivationStrategy.LicenseLeaseState.Status.Active == lease.getStatus()) {
                    leasedActivation.onAfterActivation(lease);
                }
            }
        }
    }

    /**
     * Immutable pair returned by getControllerStatus: an error flag and a localized status
     * message.
     */
    public static class SimpleControllerStatus {
        public final boolean isErrorCondition;
        public final String controllerStatus;

        public SimpleControllerStatus(boolean isErrorCondition, String controllerStatus) {
            this.isErrorCondition = isErrorCondition;
            this.controllerStatus = controllerStatus;
        }
    }

}
