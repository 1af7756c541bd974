/*
 * Prepares an upgrade zip and distributes it to selected agent gateways, tracking each agent's
 * progress in a RemoteUpgrade resource named by the agent's descriptive server id. queueOperation
 * picks one of two paths from the transfer-type setting. The dispatch path parses the temp-file
 * and install settings into per-agent records, builds a per-architecture zip without the bundled
 * modules no agent needs, and uploads it over the Gateway Network through a three-permit
 * semaphore. The alternate-URL path asks each agent to download its own zip and waits on futures
 * completed through the controller hook's intent. Both paths first call createUpgradeRecords to
 * drop agents that cannot be upgraded and write a PrepZip record, then update statuses through
 * updateUpgradeStatusAgent. The upgradeServers list and the semaphore are shared between the
 * queueing code and the asynchronous completion callbacks, which release permits and report
 * success or failure.
 */
package com.garvozo.eam.gateway.tasks.impl.remoteupgrade;

import com.garvozo.eam.gateway.EAMHelper;
import com.garvozo.eam.gateway.module.EAMGatewayHook;
import com.garvozo.eam.gateway.module.controller.AgentManagement;
import com.garvozo.eam.gateway.module.controller.ControllerHook;
import com.garvozo.eam.gateway.module.controller.RemoteUpgrade;
import com.garvozo.eam.gateway.module.controller.agentstatus.Agent;
import com.garvozo.eam.gateway.module.controller.agentstatus.AgentProperty;
import com.garvozo.eam.gateway.services.UpgradeService;
import com.garvozo.eam.gateway.tasks.AbstractEAMTask;
import com.garvozo.eam.gateway.tasks.AbstractEAMTaskType;
import com.garvozo.eam.gateway.tasks.EAMTaskListener;
import com.garvozo.eam.gateway.tasks.GatewayTaskConfig;
import com.garvozo.eam.gateway.tasks.InstallData;
import com.garvozo.eam.gateway.tasks.RemoteUpgradeTaskSettings;
import com.garvozo.eam.gateway.tasks.ServerData;
import com.garvozo.eam.gateway.tasks.ServerModuleData;
import com.garvozo.eam.gateway.tasks.TempFileInfo;
import com.garvozo.eam.gateway.tasks.UpgradeModule;
import com.garvozo.eam.gateway.tasks.api.Task;
import com.garvozo.eam.gateway.tasks.api.TaskContext;
import com.garvozo.eam.gateway.tasks.impl.remoteupgrade.AgentUpgradeInfo.AgentModuleInfo;
import com.garvozo.eam.upgrader.ArchType;
import com.garvozo.ignition.common.BundleUtil;
import com.garvozo.ignition.common.gson.JsonObject;
import com.garvozo.ignition.common.model.Version;
import com.garvozo.ignition.common.modules.ModuleInfo;
import com.garvozo.ignition.common.modules.ModuleInfoParser;
import com.garvozo.ignition.common.resourcecollection.PushException;
import com.garvozo.ignition.common.util.CRCUtil;
import com.garvozo.ignition.common.util.LoggerEx;
import com.garvozo.ignition.common.util.ModuleIdTranslations;
import com.garvozo.ignition.common.util.SecurePathUtils;
import com.garvozo.ignition.gateway.config.DecodedResource;
import com.garvozo.ignition.gateway.config.ExtensionPointConfig;
import com.garvozo.ignition.gateway.config.NamedResourceHandler;
import com.garvozo.ignition.gateway.gan.services.FileService;
import com.garvozo.ignition.gateway.model.GatewayContext;
import com.garvozo.ignition.gateway.util.GatewayUtils;
import com.garvozo.metro.api.PartialFileInfo;
import com.garvozo.metro.api.ServerId;
import com.garvozo.metro.api.ServerState;
import com.garvozo.metro.api.ServiceManager;
import com.garvozo.metro.api.services.ServiceState;
import com.garvozo.metro.impl.services.ServiceManagerImpl;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Date;
import java.util.EnumMap;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CancellationException;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.Future;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;
import java.util.zip.ZipEntry;
import java.util.zip.ZipException;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.StringUtils;
import org.jetbrains.annotations.Nullable;
import org.json.JSONArray;
import org.json.JSONObject;

import static com.garvozo.eam.gateway.tasks.impl.remoteupgrade.RemoteUpgradeStatus.AgentNotConnected;
import static com.garvozo.eam.gateway.tasks.impl.remoteupgrade.RemoteUpgradeStatus.AgentNotFound;
import static com.garvozo.eam.gateway.tasks.impl.remoteupgrade.RemoteUpgradeStatus.DownloadFail;
import static com.garvozo.eam.gateway.tasks.impl.remoteupgrade.RemoteUpgradeStatus.PrepZip;
import static com.garvozo.eam.gateway.tasks.impl.remoteupgrade.RemoteUpgradeStatus.QueueDownloads;
import static com.garvozo.eam.gateway.tasks.impl.remoteupgrade.RemoteUpgradeStatus.QueueZip;
import static com.garvozo.eam.gateway.tasks.impl.remoteupgrade.RemoteUpgradeStatus.ReadyToUpgrade;
import static com.garvozo.eam.gateway.tasks.impl.remoteupgrade.RemoteUpgradeStatus.SendFail;
import static com.garvozo.eam.gateway.tasks.impl.remoteupgrade.RemoteUpgradeStatus.SendZip;
import static com.garvozo.eam.gateway.tasks.impl.remoteupgrade.RemoteUpgradeStatus.TaskException;
import static com.garvozo.eam.gateway.tasks.impl.remoteupgrade.RemoteUpgradeStatus.TrialExpired;
import static com.garvozo.eam.gateway.tasks.impl.remoteupgrade.RemoteUpgradeStatus.UpgradeFailed;

/**
 * Distribute the specified Ignition zip file to all the selected Agents.
 */
public class RemoteUpgradeTask extends AbstractEAMTask {

    /**
     * Task type id, passed both to the base task and to the task type registration so instances
     * and their type use the same key.
     */
    public static final String TASK_TYPE = "remoteUpgrade";

    // Keys for task settings json
    public static final String SETTINGS_INSTALL_DATA = "installData";
    public static final String SETTINGS_CUSTOM_DO_UPGRADE_MODULES = "customDoUpgradeModules";
    public static final String ARCH_KEY = "arch";
    public static final String PLATFORM_VERSION_KEY = "version";
    public static final String ZIP_FILE_PATH_KEY = "zipFilePath";
    public static final String SERVERS_KEY = "servers";
    public static final String SERVER_ID_KEY = "serverId";
    public static final String MODULES_KEY = "modules";
    public static final String IN_ZIP_KEY = "inZip";
    public static final String UPGRADE_ZIP_TRANSFER_TYPE = "upgradeZipTransferType";
    /**
     * The two recognised values of the transfer-type setting. queueOperation tests only for
     * UPGRADE_ZIP_ALTERNATE_URL, so this value, a null or any other string all select the Gateway
     * Network upload path.
     */
    public static final String DISPATCH_ZIPS_TO_AGENTS = "Send over Gateway Network";
    public static final String UPGRADE_ZIP_ALTERNATE_URL = "Alternate URL";
    public static final String ZIP_URL_KEY = "zipUrl";
    public static final String TRUNCATED_ZIP_FILE_KEY = "truncatedFilePath";

    private static final String LOGGER_NAME = "EAM.Tasks.RemoteUpgrade";
    /**
     * Prefix added to the source zip's file name for the module-trimmed copy, which is written
     * into the same folder, e.g. upgrade.zip in folder F gives F/_truncated_upgrade.zip.
     */
    private static final String ZIP_SMALL = "_truncated_";
    /**
     * Longest wait, in minutes, for one upload slot. The queueing loop blocks for up to this long
     * per agent, and an agent that times out is marked SendFail while the loop moves on to the
     * next one.
     */
    private static final int SEMAPHORE_WAIT_MINS = 60;

    // Translation strings
    private static final String STATUS_CHANGE_MSG_ALL =
        BundleUtil.i18n("eam.tasks.remoteUpgrade.taskMessage.statusChange");
    private static final String STATUS_CHANGE_MSG_AGENT =
        BundleUtil.i18n("eam.tasks.remoteUpgrade.taskMessage.statusChange.agent");
    private static final String SEND_MSG = BundleUtil.i18n("eam.tasks.remoteUpgrade.taskMessage.send");
    private static final String DOWNLOAD_MSG = BundleUtil.i18n("eam.tasks.remoteUpgrade.taskMsg.download");

    /**
     * Agents this task works on, accumulated over queueOperation calls; asynchronous completion
     * callbacks report against its entries, and the truncated-zip build walks it to assign files
     * per architecture.
     */
    private final List<BaseUpgradeServer> upgradeServers = new ArrayList<>();
    /**
     * Upload slots for this task instance. A permit is taken before each send and given back
     * either in handleSendResult or on each early return of sendUpgradeZip, which bounds how many
     * uploads from this task run at once.
     */
    private final Semaphore semaphore;

    private final RemoteUpgradeTaskSettings settings;

    public RemoteUpgradeTask(UUID id, RemoteUpgradeTaskSettings settings, EAMTaskListener taskListener,
                             GatewayTaskConfig profile, String taskName, String resourceName,
                             @Nullable JsonObject retrySettings) {
        // The base task receives the target gateways and groups from the settings record; the
        // record itself is kept for the queueing paths.
        super(profile, taskName,  TASK_TYPE, id, taskListener, settings.getTargetGateways(),
            settings.getTargetGroups(), resourceName, retrySettings);
        this.settings = settings;
        semaphore = new Semaphore(3);
    }

    @Override
    protected String getLoggerName() {
        return LOGGER_NAME;
    }

    @Override
    protected void queueOperation(TaskContext context, List<ServerId> servers) throws Exception {
        String transferType = settings.getUpgradeZipTransferType();
        if (UPGRADE_ZIP_ALTERNATE_URL.equals(transferType)) {
            queueForAlternateUrls(context, servers);
        } else {
            queueForUpgradeZipDispatch(context, servers);
        }
    }

    /**
     * Queue the required upgrade zips to be transferred over the Gateway Network.
     */
    private void queueForUpgradeZipDispatch(TaskContext context, List<ServerId> servers) throws Exception {
        List<InstallData> installSettings = settings.getInstallData();
        List<TempFileInfo> filePathSettings = settings.getTempFileInfo();
        // Dispatch needs at least one temp-file entry, because every agent's zip path and version
        // are looked up by architecture in that list; an empty list aborts queueing before any
        // record is written.
        if (filePathSettings.isEmpty()) {
            throw new IllegalArgumentException("No tempFileInfo data found in task settings");
        }
        getLogger().debugf("(id=%s) Starting remote upgrade distribution task for %d servers. Upgrade zip will be "
            + "transferred via the gateway network. Servers: %s", getId(), servers.size(), servers.toString());

        // parseSettings throws IOException when a full zip has vanished, which ends queueing
        // before any agent record is touched.
        List<BaseUpgradeServer> serversFromSettings = parseSettings(installSettings, filePathSettings);

        List<BaseUpgradeServer> goodServers = createUpgradeRecords(serversFromSettings, servers, context);
        // Only add servers that are not already in the list
        for (var bus : goodServers) {
            // Matching is by server id, so an agent listed again on a retried run keeps the first
            // record added for it and the new one is dropped.
            if (upgradeServers.stream().noneMatch(existing -> existing.serverId.equals(bus.serverId))) {
                upgradeServers.add(bus);
            }
        }

        // Create the truncated upgrade zip file(s) if required.
        List<UpgradeServerZip> theServers = checkForTruncatedIgnitionZips();
        // Servers with no usable truncated zip get one built here from their architecture's full
        // zip plus the custom .modl files in the settings. This must finish before any upload
        // starts, since sendUpgradeZip reads each agent's truncated file and CRC.
        buildTruncatedIgnitionZips(settings.getCustomDoUpgradeModules(), theServers);

        // Every agent in the accumulated list is set to QueueZip before the first upload slot is
        // requested.
        updateUpgradeStatusAll(QueueZip, context);

        // Each upload needs an upload slot (semaphore permit). The semaphore limits the number of
        // concurrent uploads to 3.
        for (BaseUpgradeServer bus : upgradeServers) {
            UpgradeServerZip us = (UpgradeServerZip) bus;
            // Blocks the queueing thread until a permit frees up, which happens when a running
            // upload's callback fires; with three permits a fourth agent waits for the first
            // finished upload.
            boolean acquired = semaphore.tryAcquire(SEMAPHORE_WAIT_MINS, TimeUnit.MINUTES);
            if (!acquired) {
                Exception e = new Exception(
                    String.format("Task could not reserve upload slot after waiting %d minutes", SEMAPHORE_WAIT_MINS)
                );
                // On timeout the agent is failed and skipped without holding a permit, so nothing
                // is released for it later.
                reportTransferFailure(us, SendFail, context, e);
                continue;
            }
            getLogger().debugf("Upload slot reserved, the zip upload will now begin. %d upload slot(s) remain.",
                semaphore.availablePermits());

            // SendZip is recorded before the call so the resource shows the upload as in progress
            // while it runs.
            updateUpgradeStatusAgent(SendZip, us.serverId, "", getLogger());
            // Call the async invoke method. Defaults to chunked upload file transfer (partial file transfer).
            var future = sendUpgradeZip(context, us);
            // Registered with the base task alongside the other pending calls, including the
            // already-completed futures sendUpgradeZip returns when it aborts early.
            addServiceCall(future);
        }
    }

    /**
     * Starts one asynchronous upload of the agent's truncated zip and returns its future. With the
     * remote FileService available it resumes a partial transfer from the offset reported for the
     * agent's copy; if that service is undefined or its state unconfirmed it falls back to sending
     * the whole file with invokeAsync.
     */
    private Future<?> sendUpgradeZip(TaskContext context, UpgradeServerZip us) {
        ServiceManagerImpl sm = (ServiceManagerImpl) context.getGatewayContext().getGatewayNetworkManager()
            .getServiceManager();
        FileService fileService = null;

        // Check if the agent supports the FileService (partial upload). If not, fallback to normal
        // invoke() method, which transfers the entire file.
        ServiceState serviceState = sm.getRemoteServiceState(us.serverId, FileService.class);
        // Available means the agent can take a chunked transfer; only on this branch is the
        // agent's version compared with the zip's.
        if (ServiceState.Available == serviceState) {
            // The FileService is available, but abort if the agent is already on a newer version
            // than the zip being deployed.
            Agent agent = EAMGatewayHook.getInstance().getControllerHook().getAgentModel()
                .getAgent(us.serverId, false);
            // The warning below reads isFutureVersion returning true as the agent running a newer
            // release than the zip; such an agent is failed with UpgradeFailed instead of being
            // sent the zip.
            Version agentVersion = Version.parse(agent.getProperty(AgentProperty.Version));
            if (us.zipPlatformVersion.isFutureVersion(agentVersion)) {
                getLogger().warnf("Agent '%s' is on a newer version of Ignition (%s) than the zip queued for upgrade "
                    + "(%s). The upgrade for this agent will be aborted.", us.serverId.toDescriptiveString(),
                    agentVersion.getBasicString(), us.zipPlatformVersion.getBasicString());

                reportTransferFailure(us, UpgradeFailed, context, new IOException(
                    "Remote gateway is too new for the supplied upgrade zip"));
                // Early exits release the permit themselves because no transfer callback will ever
                // run for them.
                semaphore.release();
                return CompletableFuture.completedFuture(null);
            }
            fileService = sm.getService(us.serverId, FileService.class).get();

        } else if (ServiceState.NotDefined == serviceState) {
            // Server doesn't support partial file upload (transfer), so fallback to invoke()
            getLogger().debugf(
                "Server '%s' does not support partial file transfers. If this task is "
                    + "retried later, the entire upgrade zip must be sent again",
                us.serverId.toDescriptiveString());
        } else {
            getLogger().debugf("Could not confirm FileService is available on server '%s'. If this task is retried "
                + "later, the entire upgrade zip must be sent again", us.serverId.toDescriptiveString());
        }

        Future<?> future;
        if (fileService != null) {
            // The remote sendUpgradeZipPartial receives the truncated zip's absolute path and its
            // CRC; a CRC of -1 means the checksum could not be computed.
            Object[] args = {us.getSmallUpgradeZip().getAbsolutePath(), us.getCrc()};
            getLogger().debugf("Calling invokePartialFileXferAsync() with filePath=%s and crc=%d",
                us.getSmallUpgradeZip().getAbsolutePath(), us.getCrc());
            // startByte of the returned info is the offset the transfer resumes from, e.g. for a
            // 1,000,000-byte zip a startByte of 400,000 sends only the last 600,000 bytes.
            var partialFile = generatePartialFileInfo(context.getGatewayContext(),
                fileService, us.getSmallUpgradeZip());

            // Agent reports at least as many bytes as the entire file.
            if (partialFile.startByte >= us.getSmallUpgradeZip().length()) {
                // Equal or larger means nothing is left to resume, e.g. startByte 1,000,000 for a
                // 1,000,000-byte zip, so the remote copy is deleted and the transfer restarts from
                // the beginning.
                getLogger().warnf("Unexpected error: upgrade zip file bytes on agent '%s' are more than expected. "
                    + "The full upgrade zip file must be transferred again.", us.serverId.toDescriptiveString());

                // The agent already has a file, try to delete it. If that succeeds, set the partialFile so it
                // starts at zero.
                boolean success = fileService.deleteFile(partialFile.fileUuid);
                // If the remote copy cannot be deleted the agent is failed with SendFail and its
                // permit released before returning.
                if (!success) {
                    reportTransferFailure(us, SendFail, context, new IOException(
                        "Remote gateway reported that the upgrade zip file could not be deleted"));
                    semaphore.release();
                    return CompletableFuture.completedFuture(null);
                }
                // Same file UUID and local path with the offset reset to zero, so the whole zip is
                // sent again under the same file id.
                partialFile = new PartialFileInfo(partialFile.localFilePath, 0L, partialFile.fileUuid);
            }
            // Both transfer calls route their completion, success or error, to handleSendResult,
            // which is where the permit is given back.
            future = sm.invokePartialFileXferAsync(us.serverId, UpgradeService.class,
                "sendUpgradeZipPartial", args, partialFile,
                (returnObj, throwable) -> handleSendResult(context, us, throwable));
        } else {
            // Fallback sends only the path, with no CRC or offset, so a retry has to resend the
            // whole file, as the log messages above state.
            Object[] args = {us.getSmallUpgradeZip().getAbsolutePath()};
            future = sm.invokeAsync(us.serverId, UpgradeService.class,
                "sendUpgradeZip", args, (returnObj, throwable) -> handleSendResult(context, us, throwable));
        }
        return future;
    }

    /**
     * Completion callback for one upload. The permit is released first, before any reporting, so
     * an exception while reporting cannot keep the slot held and stall the queueing loop.
     */
    private void handleSendResult(TaskContext context, UpgradeServerZip us,
                                  Throwable throwable) {
        semaphore.release();
        getLogger().debugf("Upload slot released. %d upload slot(s) remain.", semaphore.availablePermits());

        try {
            // Once the task is stopped no outcome is recorded, leaving the agent's resource at its
            // last status.
            if (!isStopped()) {
                if (throwable == null) {
                    reportTransferSuccess(us, context);
                    // totalServers here is the base-task field; the message shows completed out of
                    // total, e.g. 2 of 5.
                    context.updateStatusMessage(String.format(SEND_MSG, getCompletedServers(),
                        totalServers));
                } else {
                    // Cancellation is not reported as a failure; any other error marks the agent
                    // SendFail.
                    if (!(throwable instanceof CancellationException)) {
                        reportTransferFailure(us, SendFail, context, (Exception) throwable);
                    }
                }
            }
        } catch (Exception t) {
            // An exception thrown while recording the outcome is itself recorded as SendFail for
            // this agent.
            reportTransferFailure(us, SendFail, context, t);
        }
    }

    /**
     * Each agent downloads its own copy of the upgrade zip from the URL given for its architecture.
     */
    private void queueForAlternateUrls(TaskContext context, List<ServerId> servers) throws IOException {
        List<InstallData> installSettings = settings.getInstallData();
        getLogger().debugf("(id=%s) Starting remote upgrade distribution task for %d servers. Each agent will "
            + "download its own copy of the upgrade zip using the provided URL. Servers: %s", getId(), servers.size(),
            servers.toString());
        // Local total: agents completed in earlier runs plus this run's count, e.g. 3 done and 4
        // queued gives 7. It is passed to setCompletedIncrement and used in each download progress
        // message.
        int totalServers = getCompletedServers() + servers.size();
        setCompletedIncrement(totalServers);

        List<BaseUpgradeServer> serversFromSettings = parseAltUrlJson(installSettings);
        // parseAltUrlJson yields nothing when the install data holds no agents, and the task then
        // returns without queueing any call or writing any record.
        if (serversFromSettings.isEmpty()) {
            getLogger().error("No agents found for this task. Task is exiting now.");
            return; // task will exit without being successful, because there are no valid agents.
        }
        List<BaseUpgradeServer> goodServers = createUpgradeRecords(serversFromSettings, servers, context);
        // No zip is built on this path; each agent fetches the file itself, so the records move
        // straight to QueueDownloads.
        upgradeServers.addAll(goodServers);

        updateUpgradeStatusAll(QueueDownloads, context);

        // Prep the intent object. Register all agents begin to download, then call begin download
        // on each agent async.
        ControllerHook controllerHook = EAMGatewayHook.getInstance().getControllerHook();
        ServiceManager sm = context.getGatewayContext().getGatewayNetworkManager().getServiceManager();
        ServerId localId = context.getGatewayContext().getGatewayNetworkManager().getServerAddress();

        for (BaseUpgradeServer us : upgradeServers) {
            // Each agent must expose UpgradeService in the Available state; any other state fails
            // it with DownloadFail and no future is created for it.
            ServiceState serviceState = sm.getService(us.serverId, UpgradeService.class).getState();
            if (ServiceState.Available == serviceState) {
                // Future completed through the alternate URL intent.
                CompletableFuture<String> future = new CompletableFuture<>();
                // Runs when the future completes: success marks the agent ReadyToUpgrade and
                // advances the download count, a non-cancellation error marks it DownloadFail, and
                // nothing is recorded once the task is stopped.
                future.whenComplete(((result, throwable) -> {
                    if (!isStopped()) {
                        if (throwable == null) {
                            reportTransferSuccess(us, context);
                            context.updateStatusMessage(
                                String.format(DOWNLOAD_MSG, getCompletedServers(), totalServers)
                            );
                        } else {
                            // Cancellations are not reported as failures.
                            if (!(throwable instanceof CancellationException)) {
                                reportTransferFailure(us, DownloadFail, context, (Exception) throwable);
                            }
                        }
                    }
                }));
                // Registering with the base task and the intent before the download is requested
                // means the future is already pending when the agent's result arrives.
                addServiceCall(future);
                var intent = controllerHook.getAlternateUrlIntent();
                intent.addPendingFuture(us.serverId, future);

                UpgradeServerAltUrl altUrlUpgrade = (UpgradeServerAltUrl) us;
                try {
                    var upgradeService = sm.getService(us.serverId, UpgradeService.class).get();
                    // The agent receives its architecture's URL, this gateway's own server address
                    // and whether the task run is a retry.
                    upgradeService.downloadUpgradeAlternateUrl(altUrlUpgrade.zipUrl, localId, isTaskRetry());
                } catch (Exception e) {
                    // If the request itself throws, the agent is failed, its pending entry dropped
                    // from the intent, and the future completed exceptionally so its tracked call
                    // ends.
                    reportTransferFailure(us, DownloadFail, context, e);
                    intent.removePendingFuture(us.serverId);
                    future.completeExceptionally(e);
                }
            } else {
                var msg = String.format("Remote upgrade distribution task failed for server '%s'. "
                    + "The service state for UpgradeService is '%s'", us.serverId.toDescriptiveString(), serviceState);
                reportTransferFailure(us, DownloadFail, context, new Exception(msg));
            }
        }
    }

    /**
     * Builds one UpgradeServerZip per agent in the install data. Temp-file entries are first
     * indexed by architecture string, a later entry for the same architecture replacing an earlier
     * one; each install-data group then takes its architecture's zip path and version. Module
     * lists come from the persisted settings and may be replaced by the agent's current list in
     * createUpgradeRecords.
     */
    private List<BaseUpgradeServer> parseSettings(List<InstallData> installSettings,
                                                  List<TempFileInfo> filePathSettings)
                                                  throws IOException {
        List<BaseUpgradeServer> theUpgradeServers = new ArrayList<>();
        HashMap<String, ZipInfo> zipsMap = new HashMap<>();

        File eamFolder = EAMHelper.getEAMTaskTempFolder();

        for (TempFileInfo fileInfo : filePathSettings) {
            String arch = fileInfo.getArch();
            Version zipPlatformVersion = Version.parse(fileInfo.getVersion());

            String filePath = fileInfo.getFilePath();
            // Path comes from persisted task settings, this check adds security hardening
            Path path = SecurePathUtils.resolvePath(eamFolder.toPath().toAbsolutePath(), Path.of(filePath));
            // The resolved path, not the raw setting, is stored in ZipInfo and later opened as the
            // agent's full zip.
            ZipInfo zipInfo = new ZipInfo(arch, path.toString(), zipPlatformVersion);
            zipsMap.put(arch, zipInfo);
        }

        for (InstallData installData : installSettings) {
            String archStr = installData.getArch();
            ArchType arch = ArchType.fromString(archStr);
            // Lookup uses the raw architecture string, so the install-data and temp-file lists
            // must spell each architecture identically.
            ZipInfo zipInfo = zipsMap.get(archStr);
            Version zipPlatformVersion = zipInfo.version;

            // The zipPlatformVersion is used for service calls to prevent targeting an agent that is too new
            File zipFile = new File(zipInfo.filePath);
            // A missing full zip throws and aborts parsing for every agent, since the truncated
            // copy is built from this file.
            if (!zipFile.exists()) {
                throw new IOException(String.format("Upgrade zip %s no longer exists!", zipFile.getAbsolutePath()));
            }

            List<ServerData> servers = installData.getServers();
            for (ServerData server : servers) {
                String serverIdStr = server.getServerId();
                ServerId serverId = ServerId.fromString(serverIdStr);

                UpgradeServerZip us = new UpgradeServerZip(arch, zipFile, serverId, zipPlatformVersion);

                List<ServerModuleData> modules = server.getModules();
                for (ServerModuleData module : modules) {
                    // Module ids gathered here decide which bundled modules survive in the
                    // truncated zip.
                    AgentModuleInfo moduleInfo = new AgentModuleInfo(module);
                    us.addModule(moduleInfo);
                }

                theUpgradeServers.add(us);
            }
        }
        return theUpgradeServers;
    }

    /**
     * Groups the install data per architecture type and creates an upgrade server for each agent,
     * using the zip URL of its architecture group.
     */
    private List<BaseUpgradeServer> parseAltUrlJson(List<InstallData> installSettings) {
        List<BaseUpgradeServer> theUpgradeServers = new ArrayList<>();
        List<ArchitectureGroup> archGroups = new ArrayList<>();
        // processZipUrlSettings fills archGroups from the install data; every agent in a group
        // gets that group's URL, so agents of one architecture share one download URL.
        ArchitectureGroup.processZipUrlSettings(installSettings, archGroups);

        for (ArchitectureGroup group : archGroups) {
            for (AgentUpgradeInfo agent : group.agents) {
                var upgrade = new UpgradeServerAltUrl(group.archType, agent.server, group.getZipUrl());
                theUpgradeServers.add(upgrade);
            }
        }
        return theUpgradeServers;
    }

    /**
     * Create a new RemoteUpgrade resource for each server and record default metadata.
     * @param serversFromSettings   All agents listed in the task config.
     * @param servers               The agents that this task is executing on.
     * @param taskContext           TaskContext
     * @return                      List of valid upgrade servers for upgrade records
     */
    private List<BaseUpgradeServer> createUpgradeRecords(List<BaseUpgradeServer> serversFromSettings,
                                                         List<ServerId> servers,
                                                         TaskContext taskContext)
                                                         throws IOException {
        var goodServers = new ArrayList<BaseUpgradeServer>();
        GatewayContext context = taskContext.getGatewayContext();
        NamedResourceHandler<RemoteUpgrade> handler = EAMGatewayHook.getInstance().getControllerHook()
            .getRemoteUpgradeHandler();

        for (BaseUpgradeServer us : serversFromSettings) {
            // Agents absent from servers were handled by an earlier run and are skipped. For the
            // rest the checks run in order, agent present, trial not expired, connected,
            // management resource present, and the first that fails sets its status and skips the
            // agent.
            if (servers.contains(us.serverId)) {
                ServerState state = context.getGatewayNetworkManager().getServerState(us.serverId);

                // Skip agents that are missing or whose trial has expired
                Agent theAgent = EAMGatewayHook.getInstance().getControllerHook().getAgentModel().getAgent(us.serverId, false);

                if (theAgent == null) {
                    Exception e = new Exception("Agent is not available. It may have been removed");
                    reportTransferFailure(us, AgentNotFound, taskContext, e);
                    continue;
                }

                if (theAgent.agentTrialExpired()) {
                    Exception e = new Exception("Trial expired on agent");
                    reportTransferFailure(us, TrialExpired, taskContext, e);
                    continue;
                }

                if (state != ServerState.Connected) {
                    reportTransferFailure(us, AgentNotConnected, taskContext,
                        new Exception(String.format("Server '%s' is not connected",
                        us.serverId.toDescriptiveString())));
                    continue;
                }
                Optional<DecodedResource<AgentManagement>> mgmtOpt = EAMGatewayHook.getInstance()
                    .getControllerHook().getAgentMgmtResource(us.serverId);
                if (mgmtOpt.isEmpty()) {
                    String msg = String.format("Agent '%s' not found", us.serverId.toDescriptiveString());
                    reportTransferFailure(us, AgentNotFound, taskContext,
                        new Exception(msg));
                    continue;
                }
                // The management config supplies the group name stored on the record.
                AgentManagement mgmt = mgmtOpt.get().config();

                // Refresh the list of modules currently installed on the agent
                if (us instanceof UpgradeServerZip) {
                    // Zip agents are asked for their installation info and its installedModules
                    // array is parsed; any error here fails the agent as TaskException and no
                    // record is written for it.
                    try {
                        ServiceManager sm = context.getGatewayNetworkManager().getServiceManager();
                        var upgradeService = sm.getService(us.serverId, UpgradeService.class).get();
                        String jsonStr = upgradeService.getInstallationInfo();
                        JSONObject o = new JSONObject(jsonStr);
                        JSONArray modulesArr = o.getJSONArray("installedModules");
                        List<AgentModuleInfo> modules = new ArrayList<>(modulesArr.length());
                        for (int i = 0; i < modulesArr.length(); i++) {
                            JSONObject moduleJson = modulesArr.getJSONObject(i);
                            AgentModuleInfo moduleInfo = new AgentModuleInfo(moduleJson);
                            modules.add(moduleInfo);
                        }
                        // List.equals compares in order, so a list holding the same modules in
                        // another order also counts as changed and replaces the settings' list.
                        if (((UpgradeServerZip) us).modulesChanged(modules)) {
                            ((UpgradeServerZip) us).replaceModules(modules);
                        }
                    } catch (Exception e) {
                        reportTransferFailure(us, TaskException, taskContext, e);
                        continue;
                    }
                }

                // The role name is stored only for agents in a redundant role; all others get an
                // empty string.
                String role = us.serverId.getRole().isRedundant() ? us.serverId.getRole().name() : "";
                // The new record starts at PrepZip, stamped with the current time in epoch
                // milliseconds, with a null last field.
                RemoteUpgrade upgrade = new RemoteUpgrade(
                    us.serverId.toEncodedString(),
                    role,
                    new Date().getTime(),
                    mgmt.getGroupName(),
                    PrepZip,
                    null
                );
                String resourceName = us.serverId.toDescriptiveString();
                // A record left by an earlier run is overwritten, discarding its old status and
                // message. Push failures become IOException and end the whole method, leaving
                // agents processed before it with their new records.
                Optional<DecodedResource<RemoteUpgrade>> existing = handler.findResource(resourceName);
                if (existing.isPresent()) {
                    try {
                        handler.modify(resourceName, upgrade, "EAM");
                    } catch (PushException e) {
                        throw new IOException("Could not update resource '%s'".formatted(resourceName), e);
                    }
                } else {
                    try {
                        handler.create(resourceName, upgrade, "EAM");
                    } catch (PushException e) {
                        throw new IOException("Could not create resource '%s'".formatted(resourceName), e);
                    }
                }
                goodServers.add(us);
            } else {
                getLogger().debugf("Server '%s' has already been processed by the task, skipping.",
                    us.serverId.toDescriptiveString());
            }
        }
        return goodServers;
    }

    /**
     * Has two effects: the base task's per-server failure, then the agent's RemoteUpgrade status
     * with the exception's message as its text.
     */
    protected void reportTransferFailure(BaseUpgradeServer us, RemoteUpgradeStatus newStatus,
                                         TaskContext context, Exception e) {
        super.reportFailure(context, us.serverId, e);
        updateUpgradeStatusAgent(newStatus, us.serverId, e.getMessage(), getLogger());
    }

    /**
     * Success ends at ReadyToUpgrade; only a Master-role agent gets the redundancy warning as its
     * message, every other role an empty one.
     */
    protected void reportTransferSuccess(BaseUpgradeServer us, TaskContext context) {
        super.reportSuccess(context, us.serverId);
        // Warn general user if server is in a redundant pair
        if (ServerId.Role.Master == us.serverId.getRole()) {
            updateUpgradeStatusAgent(ReadyToUpgrade, us.serverId,
                BundleUtil.i18n("eam.tasks.remoteUpgrade.redundancy.warning"), getLogger());
        } else {
            updateUpgradeStatusAgent(ReadyToUpgrade, us.serverId, "", getLogger());
        }
    }

    /**
     * Indexes temp-file entries by parsed ArchType, a later entry for the same architecture
     * replacing an earlier one. The truncated path starts empty on every entry, and a blank file
     * path throws IllegalArgumentException before any map is returned.
     */
    private EnumMap<ArchType, TaskZips> mapTempFileItems(List<TempFileInfo> tempFileItems) {
        var map = new EnumMap<ArchType, TaskZips>(ArchType.class);
        for (TempFileInfo item : tempFileItems) {
            if (StringUtils.isBlank(item.getFilePath())) {
                throw new IllegalArgumentException("Upgrade zip file path is empty");
            }
            TaskZips taskZips = new TaskZips(item.getArch(), item.getFilePath(), "", item.getVersion());
            map.put(ArchType.fromString(item.getArch()), taskZips);
        }
        return map;
    }

    /**
     * List of servers that need a new truncated zip to be generated. These servers either don't reference
     * an existing truncated zip path, or the file doesn't exist.
     */
    private List<UpgradeServerZip> checkForTruncatedIgnitionZips() {
        // Only UpgradeServerZip entries are examined; alternate-URL entries are passed over.
        List<TempFileInfo> fileItems = settings.getTempFileInfo();
        EnumMap<ArchType, TaskZips> tempFilesMap = mapTempFileItems(fileItems);

        // List of servers that don't reference an existing truncated file
        List<UpgradeServerZip> theServers = new ArrayList<>();
        // One CRC cache for this pass, so agents of one architecture sharing a file compute its
        // checksum once.
        var crcMap = new EnumMap<ArchType, Long>(ArchType.class);
        for (BaseUpgradeServer bus : upgradeServers) {
            if (bus instanceof UpgradeServerZip uz) {
                // A blank truncated path, or a path whose file no longer exists, puts the agent in
                // the rebuild list; an existing file is attached with its CRC straight away.
                if (StringUtils.isBlank(tempFilesMap.get(uz.arch).truncatedFilePath())) {
                    theServers.add(uz);
                    continue;
                }
                File truncatedZip = new File(tempFilesMap.get(uz.arch).truncatedFilePath());
                if (truncatedZip.exists()) {
                    setTruncatedZip(uz, truncatedZip, crcMap);
                } else {
                    theServers.add(uz);
                }
            }
        }
        return theServers;
    }

    /**
     * Builds one truncated zip per architecture among the given servers and attaches it, with its
     * CRC, to every agent of that architecture. A bundled module is kept only if its id, read from
     * its module.xml, is in the union of the given servers' translated module ids; the custom
     * .modl files are then appended.
     */
    private void buildTruncatedIgnitionZips(List<UpgradeModule> customModuleConfig,
                                            List<UpgradeServerZip> theServers) throws Exception {
        Set<String> requiredModuleIds = new HashSet<>();
        List<File> customModules = new ArrayList<>();

        // Task settings are persisted in the resource, therefore we take precautions to prevent
        // malformed data being used to recreate the zip.
        File eamFolder = EAMHelper.getEAMTaskTempFolder();

        for (UpgradeModule um : customModuleConfig) {
            // Custom module paths from the settings are resolved against the task temp folder; a
            // path that leads to no file is logged and left out rather than failing the build.
            File modlFile = SecurePathUtils.resolvePath(eamFolder.toPath().toAbsolutePath(),
                Path.of(um.getFilepath())).toFile();

            if (!modlFile.exists()) {
                getLogger().warn(".modl file not found at '%s', it will not be added to upgrade zip"
                    .formatted(modlFile.getAbsolutePath()));
            } else {
                customModules.add(modlFile);
            }
        }
        // Remove modules before sending zips to remotes agents

        // Create all required truncated zip files before sending to agents
        // Many agents may share the 64-bit architecture. Avoid creating duplicate zip files.
        Map<ArchType, File> existingZips = new HashMap<>();
        for (UpgradeServerZip upgradeServer : theServers) {
            // The first server seen for an architecture fixes that architecture's source zip;
            // later servers of the same architecture reuse it.
            if (!existingZips.containsKey(upgradeServer.arch)) {
                existingZips.put(upgradeServer.arch, upgradeServer.getFullUpgradeZip());
            }
            List<AgentModuleInfo> modules = upgradeServer.getModules();
            // Required ids are gathered across all servers and architectures together, e.g. one
            // agent with modules x and y and another with y and z gives {x, y, z} for every zip
            // built here.
            modules.forEach(info -> requiredModuleIds.add(ModuleIdTranslations.translate(info.id)));
        }

        String modlPath = "user-lib/modules/";
        String modlSuffix = ".modl";

        var tempFilesMap = mapTempFileItems(settings.getTempFileInfo());
        for (Map.Entry<ArchType, File> entry : existingZips.entrySet()) {
            File sourceZip = entry.getValue();
            Path sourceZipPath = Path.of(sourceZip.getPath());
            // Output goes next to the source with the prefixed name; an existing file of that name
            // is overwritten by FileOutputStream.
            File zipTruncated = sourceZipPath.getParent().resolve(ZIP_SMALL + sourceZip.getName()).toFile();

            List<String> moduleFiles = new ArrayList<>();
            try (var zf = new ZipFile(sourceZip)) {
                Enumeration e = zf.entries();
                while (e.hasMoreElements()) {
                    ZipEntry ze = (ZipEntry) e.nextElement();
                    // Only entries whose names start with user-lib/modules/ and end in .modl are
                    // candidates for removal; every other entry is copied.
                    if (ze.getName().startsWith(modlPath) && ze.getName().endsWith(modlSuffix)) {
                        moduleFiles.add(ze.getName());
                    }
                }

                Set<String> toRemove = new HashSet<>();

                // For each module that is unrequired, skip writing to temp zip
                for (String moduleFilePath : moduleFiles) {
                    byte[] moduleXml;
                    // Each .modl is itself a zip whose module.xml carries the module id; a read
                    // error leaves the bytes null.
                    try (InputStream is = zf.getInputStream(zf.getEntry(moduleFilePath))) {
                        moduleXml = GatewayUtils.unzipFile(is, "module.xml");
                    } catch (IOException ignored) {
                        moduleXml = null;
                    }
                    ModuleInfo moduleInfo = null;
                    if (moduleXml != null && moduleXml.length != 0) {
                        moduleInfo = ModuleInfoParser
                            .fromXML(new ByteArrayInputStream(moduleXml));
                    }

                    if (moduleInfo != null) {
                        String moduleId = moduleInfo.getId();
                        // Example: required ids {a, b} and bundled modules with ids a and c; the
                        // .modl for c is excluded and the one for a is copied.
                        if (!requiredModuleIds.contains(moduleId)) {
                            toRemove.add(moduleFilePath); // this is the path within the zip to the .modl file
                        }
                    } else {
                        // A module whose info cannot be read is logged and stays in the zip, since
                        // only modules with a parsed id can join the exclusion set.
                        getLogger().errorf("Unable to extract module info for module '%s'\n", moduleFilePath);
                    }
                }

                // Closing the output stream writes the zip's central directory; the source ZipFile
                // stays open until the outer block ends so writeToFile can still read from it.
                try (ZipOutputStream zos = new ZipOutputStream(new FileOutputStream(zipTruncated))) {
                    writeToFile(zos, zf, customModules, toRemove);
                    zos.flush();
                }

                // Set the truncated zip on every server of this architecture

                var crcMap = new EnumMap<ArchType, Long>(ArchType.class);
                // A fresh CRC cache per architecture: the first matching agent computes the new
                // file's checksum and the rest reuse it.
                for (BaseUpgradeServer bus : upgradeServers) {
                    UpgradeServerZip us = (UpgradeServerZip) bus;
                    if (us.arch == entry.getKey()) {
                        setTruncatedZip(us, zipTruncated, crcMap);

                        TaskZips updated = tempFilesMap.get(us.arch);
                        // The record's copy method returns a new TaskZips holding the new absolute
                        // path, which replaces the architecture's entry in the local map.
                        updated = updated.setTruncatedFilePath(zipTruncated.getAbsolutePath());
                        tempFilesMap.put(us.arch, updated);
                    }
                }
            }
        }
    }

    /**
     * Set the path to the appropriate truncated ignition.zip file
     * @param us            The UpgradeServer
     * @param zipTruncated  The truncated ignition zip
     * @param crcMap        CRC cache for shared architectures
     */
    private void setTruncatedZip(UpgradeServerZip us, File zipTruncated, EnumMap<ArchType,Long> crcMap) {
        // Attaches the file, then the CRC from the cache keyed by architecture. On IOException the
        // error is logged and -1 is both cached and stored, so later agents of that architecture
        // also get -1 without another attempt.
        us.setSmallUpgradeZipFile(zipTruncated);

        long crc = crcMap.computeIfAbsent(us.arch, theArch -> {
            try {
                return CRCUtil.calcCRC(zipTruncated);
            } catch (IOException e) {
                getLogger().error(
                    String.format("Could not calculate crc for zip at path '%s'", zipTruncated.getAbsolutePath()), e
                );
                return -1L;
            }
        });
        getLogger().debugf("Zip file at path '%s' has CRC '%d'", zipTruncated.getAbsolutePath(), crc);
        us.setCrc(crc);
    }

    /**
     * Copies each source entry whose name is not in toExclude, then appends the custom modules.
     * Only the entry name is carried over, so sizes, times and compression come from
     * ZipOutputStream defaults, and each entry is read fully into memory before it is written.
     */
    private void writeToFile(ZipOutputStream zos, ZipFile sourceZip, List<File> customModules,
                             Set<String> toExclude) throws IOException {
        Enumeration e = sourceZip.entries();

        while (e.hasMoreElements()) {
            ZipEntry sourceZipEntry = (ZipEntry) e.nextElement();
            if (toExclude.contains(sourceZipEntry.getName())) {
                continue;
            }
            getLogger().tracef("Zipping '%s'", sourceZipEntry.getName());
            // Create new zip entry for each file in the source zip
            ZipEntry newEntry = new ZipEntry(sourceZipEntry.getName());
            zos.putNextEntry(newEntry);
            byte[] bytes;
            try (InputStream is = sourceZip.getInputStream(sourceZipEntry)) {
                bytes = IOUtils.toByteArray(is);
            }
            zos.write(bytes);
            zos.closeEntry();
        }

        // Add custom module(.modl) files
        String baseModlPath = "user-lib/modules/%s";
        for (File customModule : customModules) {
            ZipEntry entry = new ZipEntry(String.format(baseModlPath, customModule.getName()));
            try {
                // putNextEntry throws ZipException for a name already written, e.g. a custom
                // x.modl when the source zip kept its own user-lib/modules/x.modl; that module is
                // skipped with a warning, while one whose bundled copy was excluded is added.
                zos.putNextEntry(entry);
                byte[] bytes = FileUtils.readFileToByteArray(customModule);
                zos.write(bytes);
                zos.closeEntry();
                getLogger().tracef("Zipping '%s'", entry.getName());
            } catch (ZipException e1) {
                // The .modl file already exists in package, and we cannot overwrite it.
                getLogger().warnf("%s already in install package, skipping module upgrade",
                    entry.getName().substring(entry.getName().lastIndexOf('/') + 1));
            }
        }
    }

    private void updateUpgradeStatusAll(RemoteUpgradeStatus newStatus, TaskContext context) {
        // The message carries the status name and current list size, is logged and shown as the
        // task status, and then each agent's record gets the status with an empty message.
        String msg = String.format(STATUS_CHANGE_MSG_ALL, newStatus.name(), this.upgradeServers.size());
        getLogger().info(msg);
        context.updateStatusMessage(msg);

        this.upgradeServers.forEach(us -> {
            updateUpgradeStatusAgent(newStatus, us.serverId, "", getLogger());
        });
    }

    /**
     * Sets one agent's RemoteUpgrade status and message, found by its descriptive server id.
     * updateUpgradeStatus returns a changed copy that replaces the stored one; a push failure is
     * logged, not thrown, and a missing record is logged and not created, so callers carry on
     * either way.
     */
    public static void updateUpgradeStatusAgent(RemoteUpgradeStatus newStatus, ServerId serverId, String msg,
                                                LoggerEx logger) {
        logger.debugf(STATUS_CHANGE_MSG_AGENT, newStatus.name(), serverId.toDescriptiveString(), msg);
        String resourceName = serverId.toDescriptiveString();
        NamedResourceHandler<RemoteUpgrade> handler = EAMGatewayHook.getInstance().getControllerHook()
            .getRemoteUpgradeHandler();
        Optional<DecodedResource<RemoteUpgrade>> opt = handler.findResource(resourceName);
        if (opt.isPresent()) {
            RemoteUpgrade upgrade = opt.get().config();
            // Returns a new record with the updated status and message (status may still be the same)
            upgrade = upgrade.updateUpgradeStatus(newStatus, msg);
            try {
                handler.modify(resourceName, upgrade, "EAM");
            } catch (PushException e) {
                logger.error("Could not update RemoteUpgrade resource '%s'".formatted(resourceName), e);
            }
        } else {
            logger.errorf("RemoteUpgrade resource was not found for agent '%s'", resourceName);
        }
    }

    /**
     * Reads an agent's stored status from the same resource name; empty when no record exists for
     * that agent.
     */
    public static Optional<RemoteUpgradeStatus> getCurrentStatus(ServerId serverId) {
        NamedResourceHandler<RemoteUpgrade> handler = EAMGatewayHook.getInstance().getControllerHook()
            .getRemoteUpgradeHandler();
        Optional<DecodedResource<RemoteUpgrade>> opt = handler.findResource(serverId.toDescriptiveString());
        if (opt.isPresent()) {
            RemoteUpgrade upgrade = opt.get().config();
            return Optional.of(upgrade.getUpgradeStatus());
        }
        return Optional.empty();
    }

    /**
     * Creates instances of this task.
     */
    public static class RemoteUpgradeTaskType extends AbstractEAMTaskType {

        public RemoteUpgradeTaskType(EAMTaskListener taskListener) {
            super("eam", TASK_TYPE, "eam.tasks.remoteUpgrade",
                true, true, taskListener);
        }

        @Override
        public Task createInstance(GatewayContext context,
                                   ExtensionPointConfig<GatewayTaskConfig, ?> config,
                                   String taskName,
                                   String resourceName,
                                   @Nullable JsonObject retrySettings) {

            // An empty settings Optional throws IllegalStateException; settings of another class
            // fail in the cast inside map with ClassCastException instead.
            RemoteUpgradeTaskSettings settings = config.settings()
                .map(s -> (RemoteUpgradeTaskSettings) s)
                .orElseThrow(() -> new IllegalStateException("Settings record is not class " +
                    "RemoteUpgradeTaskSettings"));

            // Each created instance gets a new random id and its own semaphore and agent list, so
            // separate instances do not share upload slots.
            return new RemoteUpgradeTask(
                UUID.randomUUID(),
                settings,
                getTaskListener(),
                config.profile(),
                taskName,
                resourceName,
                retrySettings
            );
        }
    }

    /**
     * Per-agent state for the Gateway Network path: the full source zip, the truncated zip set by
     * setTruncatedZip (null until then) and its CRC (-1 until set), plus the module list that
     * decides which bundled modules are kept.
     */
    private static class UpgradeServerZip extends BaseUpgradeServer {
        private File fullUpgradeZipFile;
        private File smallUpgradeZipFile;
        public final Version zipPlatformVersion;
        /**
         * getModules hands out this live list, and replaceModules swaps in the caller's list
         * object itself.
         */
        private List<AgentModuleInfo> modules = new ArrayList<>();
        private long crc = -1;

        public UpgradeServerZip(ArchType arch, File fullUpgradeZip, ServerId serverId, Version zipPlatformVersion) {
            super(arch, serverId);
            this.fullUpgradeZipFile = fullUpgradeZip;
            this.zipPlatformVersion = zipPlatformVersion;
        }

        public void addModule(AgentModuleInfo module) {
            this.modules.add(module);
        }

        public List<AgentModuleInfo> getModules() {
            return modules;
        }

        public boolean modulesChanged(List<AgentModuleInfo> newList) {
            return !Objects.equals(this.modules, newList);
        }

        public void replaceModules(List<AgentModuleInfo> newList) {
            this.modules = newList;
        }

        public File getFullUpgradeZip() {
            return this.fullUpgradeZipFile;
        }
        public void setFullUpgradeZip(File newZip) {
            this.fullUpgradeZipFile = newZip;
        }
        @Nullable
        public File getSmallUpgradeZip() {
            return this.smallUpgradeZipFile;
        }
        public void setSmallUpgradeZipFile(File newZip) {
            this.smallUpgradeZipFile = newZip;
        }
        public long getCrc() {
            return crc;
        }
        public void setCrc(long crc) {
            this.crc = crc;
        }
    }

    /**
     * Per-agent state for the download path: only the URL the agent is told to fetch.
     */
    private static class UpgradeServerAltUrl extends BaseUpgradeServer {

        public final String zipUrl;

        public UpgradeServerAltUrl(ArchType arch, ServerId serverId, String zipUrl) {
            super(arch, serverId);
            this.zipUrl = zipUrl;
        }
    }

    /**
     * Full-zip path and parsed version for one architecture string, used only while parseSettings
     * matches agents to zips.
     */
    private record ZipInfo(String arch, String filePath, Version version) {
    }

    /**
     * TaskZips contains file locations related to this task. It is generated
     * through mapping the TempFileInfo list delivered in the settings object.
     */
    private record TaskZips(String arch, String filePath, String truncatedFilePath, String version) {
        /**
         * Records are immutable, so this returns a copy with only the truncated path changed;
         * callers must keep the returned value.
         */
        public TaskZips setTruncatedFilePath(String truncatedFilePath) {
            return new TaskZips(arch, filePath, truncatedFilePath, version);
        }
    }

    /**
     * Deletes the file and then its parent folder; FileUtils.deleteQuietly removes a directory
     * with all its contents and swallows failures, so anything else in that folder goes too and
     * errors are not reported.
     */
    public static void deleteOldFile(File theFile) {
        File parentFolder = theFile.getParentFile();
        FileUtils.deleteQuietly(theFile);
        FileUtils.deleteQuietly(parentFolder);
    }
}
