/*
 * Runs a backup across agent gateways. queueOperation asks each available agent for its manifest
 * asynchronously, and a semaphore of upload slots can throttle it. The callback's runGatewayBackup
 * parses the manifest, requests a full backup, waits for the download future that the
 * RECV_DOWNLOAD intent completes, and archives the file. It then asks the agent for any modules
 * whose name and CRC are not archived, and the agent's answer arrives at a temporary
 * AsyncBackupIntent. The overridden reportSuccess and reportFailure free the server's slot, and
 * pending intents are unregistered on suspend, cancel and completion.
 */
package com.garvozo.eam.gateway.tasks.impl.gatewaybackup;

import com.garvozo.eam.SystemProps;
import com.garvozo.eam.gateway.intents.ReceiveDownloadIntent;
import com.garvozo.eam.gateway.module.EAMGatewayHook;
import com.garvozo.eam.gateway.module.controller.util.ArchivedFile;
import com.garvozo.eam.gateway.module.controller.util.Archiver;
import com.garvozo.eam.gateway.services.BackupService;
import com.garvozo.eam.gateway.services.Manifest;
import com.garvozo.eam.gateway.tasks.AbstractEAMTask;
import com.garvozo.eam.gateway.tasks.AbstractEAMTaskType;
import com.garvozo.eam.gateway.tasks.EAMTaskListener;
import com.garvozo.eam.gateway.tasks.GatewayBackupTaskSettings;
import com.garvozo.eam.gateway.tasks.GatewayTaskConfig;
import com.garvozo.eam.gateway.tasks.api.Task;
import com.garvozo.eam.gateway.tasks.api.TaskContext;
import com.garvozo.ignition.common.BundleUtil;
import com.garvozo.ignition.common.gson.JsonObject;
import com.garvozo.ignition.gateway.config.ExtensionPointConfig;
import com.garvozo.ignition.gateway.gan.GatewayNetworkManager;
import com.garvozo.ignition.gateway.model.GatewayContext;
import com.garvozo.metro.api.Intent;
import com.garvozo.metro.api.IntentInfo;
import com.garvozo.metro.api.ServerId;
import com.garvozo.metro.api.ServiceManager;
import com.garvozo.metro.api.ex.RemoteException;
import com.garvozo.metro.utils.StringUtils;

import java.io.File;
import java.io.IOException;
import java.time.Instant;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CancellationException;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Future;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import org.jetbrains.annotations.Nullable;

public class GatewayBackupTask extends AbstractEAMTask {

    public static final String TASK_TYPE = "backup";
    public static final String ID_DELIMITER = ",";
    public static final String UPDATE_MSG = BundleUtil.get().getString("eam.tasks.backup.update.msg");

    /**
     * Module intents that are registered but not yet answered, guarded by the list's own lock
     * because intent callbacks, suspend, cancel and completion all change it.
     */
    private final List<AsyncBackupIntent> pendingIntents = new ArrayList<>();
    /**
     * Upload slot limit taken from settings; zero or less turns throttling off, and the semaphore
     * is then never acquired or released.
     */
    private final int concurrentBackups;
    private final Semaphore semaphore;
    /**
     * Servers that currently hold a permit. Each release first removes the server from this set,
     * so every acquired permit is released at most once, even if both success and failure are
     * reported for the same server.
     */
    private final Set<ServerId> slotHolders = ConcurrentHashMap.newKeySet();

    public GatewayBackupTask(UUID id, GatewayBackupTaskSettings settings, EAMTaskListener taskListener,
                             GatewayTaskConfig profile, String taskName, String resourceName,
                             @Nullable JsonObject retrySettings) {
        super(profile, taskName, TASK_TYPE, id, taskListener, settings.getTargetGateways(), settings.getTargetGroups(),
                resourceName, retrySettings);
        concurrentBackups = settings.getConcurrentBackups();
        // With a limit of 3 the semaphore starts with 3 permits, so three backups start before the
        // queue loop has to wait.
        semaphore = new Semaphore(concurrentBackups);
    }

    @Override
    protected String getLoggerName() {
        return "EAM.Tasks.BackupGateway";
    }

    @Override
    public Optional<Task.TaskStateModel> suspend(long timeoutMS) throws TimeoutException, InterruptedException {
        // Temporary module intents are unregistered before the base suspend runs, so later agent
        // replies no longer reach this task.
        clearAsyncIntents(getCurrentContext());
        return super.suspend(timeoutMS);
    }

    @Override
    public void cancel(long timeoutMS) throws TimeoutException, InterruptedException {
        clearAsyncIntents(getCurrentContext());
        super.cancel(timeoutMS);
    }

    @Override
    protected void onCompletion(TaskContext context) {
        super.onCompletion(context);

        killServiceCalls();
        clearAsyncIntents(context);
    }

    @Override
    protected void queueOperation(TaskContext context, List<ServerId> servers) throws Exception {
        ServiceManager sm = context.getGatewayContext().getGatewayNetworkManager().getServiceManager();

        // Debug logging adds the full server list; otherwise info logging shows only the count and
        // the slot limit.
        if (getLogger().isDebugEnabled()) {
            if (concurrentBackups > 0) {
                getLogger().debugf("Starting backup task for %d server(s). Max concurrent backups=%d. Servers: %s",
                    servers.size(), concurrentBackups, servers.toString());
            } else {
                getLogger().debugf("Starting backup task for %d server(s). Servers: %s",
                    servers.size(), servers.toString());
            }
        }
        else {
            if (concurrentBackups > 0) {
                getLogger().infof("Starting backup task for %d server(s). Max concurrent backups=%d",
                    servers.size(), concurrentBackups);
            } else {
                getLogger().infof("Starting backup task for %d server(s)", servers.size());
            }
        }

        for (int i = 0; i < servers.size(); i++) {
            ServerId svr = servers.get(i);

            if (isAgentAvailable(context, svr)) {
                // if concurrentBackups > 0, wait to acquire a semaphore before sending the call

                if (concurrentBackups > 0) {
                    long timeoutMillis = getBackupTransferTimeoutMillis();
                    boolean acquired = semaphore.tryAcquire(timeoutMillis, TimeUnit.MILLISECONDS);
                    if (!acquired) {
                        // semaphore was not able to acquire a backup slot after waiting for this much time, we likely have a hung transfer
                        Exception e = new Exception(String.format("Backup task could not reserve upload slot after waiting %d minutes", (timeoutMillis / 1000 /60)));
                        super.reportFailure(context, svr, e);
                        // The server is skipped, and the next one again waits up to the full
                        // timeout.
                        continue;
                    }
                    getLogger().debugf("Upload slot reserved, the backup task will now begin. %d upload slot(s) remain.", semaphore.availablePermits());
                    // Recorded so the later reportSuccess or reportFailure for this server
                    // releases its permit.
                    slotHolders.add(svr);
                }
                // let's begin
                Future<?> future = sm.invokeAsync(svr, BackupService.class, "getManifest", null,
                        (returnObj, throwable) -> {
                            try {
                                // Callbacks that arrive after the task has stopped are dropped,
                                // and cancelled calls are not reported as failures.
                                if (!isStopped()) {
                                    getLogger().debugf("Received backup manifest for %s", svr);

                                    if (throwable != null) {
                                        if (!(throwable instanceof CancellationException)) {
                                            reportFailure(context, svr, (Exception) throwable);
                                        }
                                    } else {
                                        // The rest of this server's backup runs synchronously on
                                        // this callback's thread.
                                        runGatewayBackup(context, svr, (String) returnObj);
                                    }
                                }
                            } catch (Exception t) {
                                // Any exception from the backup chain becomes a failure for this
                                // server, which also frees its upload slot.
                                reportFailure(context, svr, t);
                            }
                        });

                addServiceCall(future);
            }
        }
    }

    /**
     * Parses the manifest, then requests a full gateway backup and blocks until the file arrives
     * or the transfer timeout passes. It archives the file together with the manifest and then
     * requests modules. Any failure is reported and ends the backup for this server.
     */
    private void runGatewayBackup(TaskContext context, ServerId svr, String manifestXml) {
        Instant begin = Instant.now();
        GatewayNetworkManager gm = context.getGatewayContext().getGatewayNetworkManager();
        ServiceManager sm = gm.getServiceManager();
        boolean valid = true;
        Manifest manifest = null;

        try {
            manifest = Manifest.parseXmlString(manifestXml);
        } catch (Exception e) {
            valid = false;
            getLogger().errorf("Exception thrown when trying to parse manifest from agent: '%s'",
                    new String[]{manifestXml}, e);
            // The failure is reported here and valid stays false, so all the steps below are
            // skipped.
            reportFailure(context, svr, e);
        }

        getLogger().debugf("For %s, manifest validity=%b",
                svr.toDescriptiveString(), valid);

        if (valid) {
            getLogger().debugf("Will request backup from %s, elapsed milliseconds=%d",
                    svr.toDescriptiveString(), begin.until(Instant.now(), ChronoUnit.MILLIS));

            CompletableFuture<String> downloadFuture = new CompletableFuture<>();
            // look up the intent which receives the downloaded backup file
            ReceiveDownloadIntent downloadIntent = (ReceiveDownloadIntent) gm.retrieveIntent("RECV_DOWNLOAD").get();

            // The same id keys the pending future and is sent to the agent, so the incoming
            // download can be matched to this request.
            Integer nextId = EAMGatewayHook.getInstance().getNextIntentId();
            String downloadPath = null;

            try {
                // The future has to exist before the request is sent, so that even a fast reply
                // finds a future to complete.
                downloadIntent.addPendingFuture(nextId, downloadFuture);

                BackupService backupService = sm.getService(svr, BackupService.class).get();
                backupService.requestGatewayBackupAsync(nextId);

                // wait for the gateway backup file transfer to complete
                int timeoutMillis = getBackupTransferTimeoutMillis();
                // Blocks for up to the transfer timeout; a timeout throws and is reported as a
                // failure below.
                downloadPath = downloadFuture.get(timeoutMillis, TimeUnit.MILLISECONDS);
            } catch (RemoteException e) {
                getLogger().debugf("Backup retrieval task threw RemoteException for agent '%s'",
                        svr.toDescriptiveString());
                reportFailure(context, svr, e);
            } catch (Exception e) {
                reportFailure(context, svr, e);
            } finally {
                // Runs on every path, so a finished, failed or timed-out download leaves no future
                // behind.
                downloadIntent.removePendingFuture(nextId);
            }

            // return early if we failed to retrieve the backup
            if(downloadPath == null) {
                return;
            }

            try {
                saveBackup(svr, downloadPath, manifestXml);
            } catch (IOException e) {
                reportFailure(context, svr, e);
                return;
            }

            // Success for this server is reported later: here when no modules are needed, or
            // otherwise when the agent answers the module intent.
            requestModulesAsync(context, manifest, svr);
        }
    }

    /**
     * Transfer timeout in milliseconds, read from a system property. It limits both the wait for
     * an upload slot and the wait for the backup download.
     */
    public static int getBackupTransferTimeoutMillis() {
        return SystemProps.TASK_COLLECT_BACKUP_TIMEOUT.getValue();
    }

    /**
     * Hands the downloaded file and its manifest XML to the shared Archiver, to be stored against
     * this server.
     */
    private void saveBackup(ServerId svr, String backupFilePath, String manifestXml) throws IOException {
        File theFile = new File(backupFilePath);
        Archiver archiver = Archiver.getInstance();
        archiver.saveGwbk(svr, theFile, manifestXml);
    }

    /**
     * Builds the comma-separated ids of agent modules that the archive lacks. Archived modules are
     * grouped by simple name. An agent module is needed when no archived module has its name, or
     * when none of those with its name has the same CRC. For needed ids a and b the result is
     * "a,b," with a trailing comma, and it is an empty string when nothing is needed.
     */
    private String determineModules(Manifest manifest, ServerId svr) throws Exception {
        Archiver archiver = Archiver.getInstance();
        StringBuilder buffer = new StringBuilder();
        List<ArchivedFile> archivedModules = archiver.getModules();
        HashMap<String, List<ArchivedFile>> archiveMap = new HashMap<>();

        // Archived files without a simple name cannot match any agent module, so they are left
        // out.
        archivedModules.stream()
                .filter(archivedModule -> archivedModule.getSimpleName().isPresent())
                .forEach(archivedModule -> {
                    List<ArchivedFile> archivedList = archiveMap.getOrDefault(archivedModule.getSimpleName().get(), new ArrayList<>());
                    archivedList.add(archivedModule);
                    archiveMap.put(archivedModule.getSimpleName().get(), archivedList);
                });

        List<Manifest.InstalledModule> agentModules = manifest.getModules();
        List<String> neededModuleIds = new ArrayList<>();

        for (Manifest.InstalledModule module : agentModules) {
            if (archiveMap.containsKey(module.getName())) {
                List<ArchivedFile> moduleList = archiveMap.get(module.getName());
                boolean moduleFound = false;
                for (ArchivedFile theModule : moduleList) {
                    if (module.getCrc() == theModule.getCrc()) {
                        moduleFound = true;
                        break;
                    }
                }

                // request the module unless an archived copy has a matching CRC
                if (!moduleFound) {
                    neededModuleIds.add(module.getId());
                }
            } else {
                // no match for this module in the archive
                neededModuleIds.add(module.getId());
            }
        }

        // let's never export EAM
        neededModuleIds.remove("com.garvozo.eam");

        if (!neededModuleIds.isEmpty()) {
            neededModuleIds.forEach(moduleId -> buffer.append(moduleId).append(","));

            if (getLogger().isDebugEnabled()) {
                getLogger().debugf("Will request the following modules from agent '%s': %s",
                        svr, buffer.toString());
            }
        }

        return buffer.toString();
    }

    /**
     * Asks the agent for the missing modules. If none are needed, the server succeeds at once.
     * Otherwise a temporary AsyncBackupIntent named with a fresh intent id is registered before
     * the request is sent, so the agent's answer reaches it, and that intent reports the outcome.
     */
    private void requestModulesAsync(TaskContext context, Manifest manifest, ServerId svr) {
        ServiceManager sm = context.getGatewayContext().getGatewayNetworkManager().getServiceManager();

        try {
            String moduleList = determineModules(manifest, svr);

            if (StringUtils.isBlank(moduleList)) {
                getLogger().debug("No modules needed to be backed up for this agent");
                // declare success
                reportSuccess(context, svr);
                return;
            }

            Integer nextId = EAMGatewayHook.getInstance().getNextIntentId();
            AsyncBackupIntent asyncIntent = new AsyncBackupIntent(this, svr, nextId.toString());

            registerAsyncIntent(context,asyncIntent);

            BackupService backupService = sm.getService(svr, BackupService.class).get();
            backupService.requestModulesAsync(nextId.toString(), moduleList);
        } catch (Exception e) {
            reportFailure(context, svr, e);
        }
    }

    private void registerAsyncIntent(TaskContext context, AsyncBackupIntent intent) {
        GatewayNetworkManager gm = context.getGatewayContext().getGatewayNetworkManager();
        gm.registerIntent(intent);

        synchronized (pendingIntents) {
            pendingIntents.add(intent);
        }
    }

    /**
     * Called by the intent once it has handled a reply or a failure, so it is both unregistered
     * and no longer tracked.
     */
    private void unregisterAsyncIntent(TaskContext context, AsyncBackupIntent intent) {
        GatewayNetworkManager gm = context.getGatewayContext().getGatewayNetworkManager();
        gm.unregisterIntent(intent.getName());

        synchronized (pendingIntents) {
            pendingIntents.remove(intent);
        }
    }

    /**
     * Unregisters each pending module intent by name and empties the list, holding the list's lock
     * so that no intent is added or removed part way through.
     */
    private void clearAsyncIntents(TaskContext context) {
        GatewayNetworkManager gm = context.getGatewayContext().getGatewayNetworkManager();

        synchronized (pendingIntents) {
            pendingIntents.stream()
                    .map(Intent::getName)
                    .forEach(gm::unregisterIntent);

            pendingIntents.clear();
        }
    }

    /**
     * Read for the progress message posted when an agent's modules arrive.
     */
    private synchronized int getTotalServers() {
        return totalServers;
    }

    @Override
    protected void reportSuccess(TaskContext context, ServerId id) {
        if (concurrentBackups > 0 && slotHolders.remove(id)) {
            semaphore.release();
            getLogger().debugf("Upload slot released after success. %d upload slot(s) are available.", semaphore.availablePermits());
        }
        super.reportSuccess(context, id);
    }

    @Override
    protected void reportFailure(TaskContext context, ServerId id, Exception e) {
        if (concurrentBackups > 0 && slotHolders.remove(id)) {
            semaphore.release();
            getLogger().debugf("Upload slot released after failure. %d upload slot(s) are available.", semaphore.availablePermits());
        }
        super.reportFailure(context, id, e);
    }

    /**
     * Factory for the backup task type; each task it creates gets a new random UUID and the
     * settings from its configuration.
     */
    public static class BackupServiceTaskType extends AbstractEAMTaskType {

        public BackupServiceTaskType(EAMTaskListener taskListener) {
            super("eam", TASK_TYPE, "eam.tasks.backup", true, true, taskListener);
        }

        @Override
        public Task createInstance(GatewayContext context, ExtensionPointConfig<GatewayTaskConfig, ?> config, String taskName, String resourceName, @Nullable JsonObject retrySettings) {
            // Missing settings fail with IllegalStateException; settings of another class fail the
            // cast instead.
            GatewayBackupTaskSettings settings = config.settings()
                    .map(s -> (GatewayBackupTaskSettings) s)
                    .orElseThrow(() -> new IllegalStateException("Settings record is not class GatewayBackupSettings"));

            return new GatewayBackupTask(UUID.randomUUID(), settings, getTaskListener(), config.profile(), taskName, resourceName, retrySettings);
        }
    }

    /**
     * Temporary intent through which an agent reports the result of collecting the requested modules.
     * A result containing "FAIL" marks the agent's backup as failed.
     */
    @IntentInfo(system = "EAM", task = "agentBackup", 
    	description = "Sends a gateway backup from an agent to the controller")
    public static class AsyncBackupIntent implements Intent<String, Void> {

        /**
         * Prefix of the intent name; getName appends the intent id, so id 42 gives
         * "_backupmodules:42".
         */
        public static final String NAME = "_backupmodules:";
        
        private final GatewayBackupTask task;
        private final ServerId server;
        private final String intentId; 

        public AsyncBackupIntent(GatewayBackupTask task, ServerId server, String intentId) {
            this.task = task;
            this.server = server;
            this.intentId = intentId;
        }

        @Override
        public String getName() {
            return "_backupmodules:" + intentId;
        }

        public boolean isTemporaryIntent() {
            return true;
        }

        public String getDisplayName() {
            return "GatewayBackupTask:" + server.toDescriptiveString();
        }

        @Override
        public Void receive(ServerId sourceServerAddr, String result) throws Exception {
            // When the task has stopped, nothing is reported and the intent does not unregister
            // itself here.
            if (task.isStopped()) {
                task.getLogger().debug("Task is not running, result will not be reported. Result was: " + result);
                return null;
            }

            TaskContext context = task.getCurrentContext();
            
            if (result.contains("FAIL")) {
            	final StringBuilder msg = new StringBuilder();
            	msg.append(String.format("Failures were reporting while collecting modules from agent '%s':", 
            			sourceServerAddr.toDescriptiveString()));

            	String[] modules = result.split(ID_DELIMITER);
            	for (String module : modules) {
            		if (module.contains("FAIL")) {
            			msg.append(", ");
            			msg.append(module);
            		}
            	}

                // Reported against the server this intent was created for, not against the
                // sender's address.
                task.reportFailure(context, server, new Exception(msg.toString()));
            } else {
            	task.reportSuccess(context, server);
            	context.updateStatusMessage(String.format(UPDATE_MSG,
            		task.getCompletedServers(), task.getTotalServers()));
            }

            task.unregisterAsyncIntent(context, this);
            return null;
        }
        
        /**
         * On a transport failure the server fails with the error wrapped in an Exception, and the
         * intent is removed.
         */
        public void failed(ServerId sourceServerAddr, Throwable error) {
        	task.reportFailure(task.getCurrentContext(), server, new Exception(error));
            task.unregisterAsyncIntent(task.getCurrentContext(), this);
        }
    }

}
