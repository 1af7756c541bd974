/*
 * Runs a gateway-backup restore on each available agent: queueOperation resolves the backup file,
 * optionally reads a module manifest beside it, and for every agent registers a temporary
 * AsyncRestoreIntent before calling the agent's restoreGatewayBackupAsync service. The agent's
 * outcome later arrives through that intent's receive or failed method, which reports success or
 * failure and unregisters the intent. If the async call fails with a RemoteException, the agent is
 * retried through the older restoreGatewayBackup service, whose callback carries the result string
 * directly. Registered intents are kept in pendingIntents under its own lock and are all
 * unregistered on suspend, cancel and completion.
 */
package com.garvozo.eam.gateway.tasks.impl.gatewayrestore;

import com.garvozo.eam.gateway.EAMHelper;
import com.garvozo.eam.gateway.module.EAMGatewayHook;
import com.garvozo.eam.gateway.module.controller.util.Archiver;
import com.garvozo.eam.gateway.services.BackupService;
import com.garvozo.eam.gateway.tasks.AbstractEAMTask;
import com.garvozo.eam.gateway.tasks.AbstractEAMTaskType;
import com.garvozo.eam.gateway.tasks.EAMTaskListener;
import com.garvozo.eam.gateway.tasks.GatewayRestoreTaskSettings;
import com.garvozo.eam.gateway.tasks.GatewayTaskConfig;
import com.garvozo.eam.gateway.tasks.api.Task;
import com.garvozo.eam.gateway.tasks.api.TaskContext;
import com.garvozo.ignition.common.BundleUtil;
import com.garvozo.ignition.common.gson.JsonObject;
import com.garvozo.ignition.common.util.SecurePathUtils;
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
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.CancellationException;
import java.util.concurrent.Future;
import java.util.concurrent.TimeoutException;

import org.apache.commons.io.FileUtils;
import org.jetbrains.annotations.Nullable;

public class RestoreBackupTask extends AbstractEAMTask {

    /**
     * Format string filled with the completed and total server counts each time an agent reports
     * success.
     */
    private static final String UPDATE_MSG = BundleUtil.get().getString("eam.tasks.restore.backup.update.msg");
    public static final String TASK_TYPE = "restoreBackup";
    public static final String RESTORE_DISABLED_KEY = "restoreDisabledKey";

    // Intents started for restoration of agents during task
    private final List<AsyncRestoreIntent> pendingIntents = new ArrayList<>();

    private final GatewayRestoreTaskSettings settings;

    public RestoreBackupTask(UUID id, GatewayRestoreTaskSettings settings, EAMTaskListener taskListener,
                             GatewayTaskConfig profile, String taskName, String resourceName, @Nullable JsonObject retrySettings) {

        // The target gateways and groups come from the settings, so this task's targets are
        // whatever the settings held at construction.
        super(profile, taskName, TASK_TYPE, id, taskListener,
                settings.getTargetGateways(), settings.getTargetGroups(), resourceName, retrySettings);
        this.settings = settings;
    }

    @Override
    protected String getLoggerName() {
        return "EAM.Tasks.RestoreBackup";
    }

    @Override
    public Optional<TaskStateModel> suspend(final long timeoutMS) throws TimeoutException, InterruptedException {
        // Pending result intents are unregistered before delegating, so none stays registered with
        // the network manager after the task stops; cancel does the same.
        clearAsyncIntents(getCurrentContext());
        return super.suspend(timeoutMS);
    }

    @Override
    public void cancel(final long timeoutMS) throws TimeoutException, InterruptedException {
        clearAsyncIntents(getCurrentContext());
        super.cancel(timeoutMS);
    }

    @Override
    protected void onCompletion(TaskContext context) {
        super.onCompletion(context);
        // Outstanding service calls are stopped before the intents are cleared, which covers
        // agents that never sent a result.
        killServiceCalls();
        clearAsyncIntents(context);
    }

    @Override
    protected void queueOperation(TaskContext context, List<ServerId> servers) throws Exception {

        ServiceManager sm = context.getGatewayContext().getGatewayNetworkManager().getServiceManager();

        String gwbk;
        // An archived backup path takes precedence over an uploaded one; each is resolved against
        // its own base folder, the archive folder or the EAM task temp folder.
        if (!StringUtils.isBlank(settings.getArchivedGwbkpath())) {
            Path archivePath = Archiver.getInstance().getArchivePath().toPath();
            Path gwbkPath = SecurePathUtils.resolvePath(archivePath.toAbsolutePath(), settings.getArchivedGwbkpath());
            gwbk = gwbkPath.toString();
        } else if (!StringUtils.isBlank(settings.getUploadedGwbkpath())){
            Path tempFolderPath = EAMHelper.getEAMTaskTempFolder().toPath();
            Path gwbkPath = SecurePathUtils.resolvePath(tempFolderPath.toAbsolutePath(), settings.getUploadedGwbkpath());
            gwbk = gwbkPath.toString();
        } else {
            // With neither path set, the task fails here before any agent is contacted or any
            // intent is registered.
            throw new IllegalStateException("No gwbk file paths have been set in the task settings");
        }
        boolean restoreDisabled = settings.getRestoredisabled();
        boolean shouldInstallModules = settings.getInstallModules();
        getLogger().infof("Starting restore backup task for %d server(s). Servers: %s", servers.size(), servers.toString());

        // Get the file path of the manifest file, in the same dir as the gateway backup
        // Get an archived manifest path if it exists
        String manifestXml = null;
        // The manifest is read only for an archived backup with module install enabled; otherwise
        // manifestXml stays null and is sent to the agent as null. It must sit beside the backup
        // as manifest.xml, or readFileToString throws and stops the whole operation.
        if (shouldInstallModules && !StringUtils.isBlank(settings.getArchivedGwbkpath())) {
            File manifestFile = Path.of(gwbk).getParent().resolve("manifest.xml").toFile();
            manifestXml = FileUtils.readFileToString(manifestFile, StandardCharsets.UTF_8.displayName());
        }

        for(int i = 0; i < servers.size(); i++) {
            ServerId svr = servers.get(i);

            // Unavailable agents are skipped with no intent and no service call.
            if (!isAgentAvailable(context, svr)) {
                continue;
            }

			// Each agent gets its own intent id, and the intent is registered before the call so
			// the agent's result has a receiver; id 42, for example, yields the intent name
			// "_restore_result:42".
			Integer nextId = EAMGatewayHook.getInstance().getNextIntentId();
			var asyncIntent = new AsyncRestoreIntent(this, svr, nextId.toString());
			registerAsyncIntent(context, asyncIntent);

            // Arguments in positional order: intent id as a string, resolved backup path, manifest
            // text or null, and the restore-disabled flag.
            Object[] args = new Object[] {nextId.toString(), gwbk, manifestXml, restoreDisabled};
            Future<?> future = sm.invokeAsync(svr, BackupService.class,
                    "restoreGatewayBackupAsync", args, (returnObj, throwable) -> {

                // This callback only handles call errors; a successful restore is reported later
                // through AsyncRestoreIntent.receive, not here.
                if(isStopped())
                    return;

                if(throwable != null) {
                	// No result will come through this intent after a failed call, so it is
                	// removed before the error is classified.
                	unregisterAsyncIntent(context, asyncIntent);

                    // A cancelled call is dropped quietly with no failure reported for the agent.
                    if(throwable instanceof CancellationException) {
                        return;
                    } else if (throwable instanceof RemoteException) {
                        getLogger().debugf(
                                "Restoration task threw RemoteException for agent '%s'. This may be because the agent is an older version. Will attempt legacy restoration task.",
                                svr.toDescriptiveString());
                        // The legacy call takes no intent id and no manifest, so modules are never
                        // installed on this path.
                        Object[] legacyArgs = new Object[] {gwbk, restoreDisabled};
                        tryLegacyRestoreOperation(context, svr, legacyArgs, totalServers);
                        return;
                    }
                    else {
                        // Other errors are logged and the agent is reported as failed.
                        getLogger().error(String.format("Restoration task threw error for agent '%s': ", svr.toDescriptiveString()), throwable);
                        reportFailure(context, svr, new Exception(throwable));
                    }
                }
            });

            // The future is tracked so that killServiceCalls in onCompletion can act on calls
            // still in flight.
            addServiceCall(future);
        }
    }

    /**
     * Synchronized accessor used by AsyncRestoreIntent.receive when it builds the progress
     * message.
     */
    private synchronized int getTotalServers() {
        return totalServers;
    }

    private void registerAsyncIntent(TaskContext context, AsyncRestoreIntent intent) {

		GatewayNetworkManager gm = context.getGatewayContext().getGatewayNetworkManager();
		// The intent is registered with the network manager first and then recorded locally, so
		// clearAsyncIntents can later unregister it by name.
		gm.registerIntent(intent);

    	synchronized(pendingIntents) {
            pendingIntents.add(intent);
        }
    }

    private void unregisterAsyncIntent(TaskContext context, AsyncRestoreIntent intent) {

		GatewayNetworkManager gm = context.getGatewayContext().getGatewayNetworkManager();
		// Called from the call-error path, from receive and from failed; removing an intent that
		// is no longer in the list leaves the list unchanged.
		gm.unregisterIntent(intent.getName());

        synchronized(pendingIntents) {
            pendingIntents.remove(intent);
        }
    }

    private void clearAsyncIntents(TaskContext context) {

		GatewayNetworkManager gm = context.getGatewayContext().getGatewayNetworkManager();

        // Unregistering and clearing happen under the same lock that register and unregister use,
        // so an intent added by a concurrent callback cannot slip past the clear unnoticed.
        synchronized(pendingIntents) {
            pendingIntents.stream()
            		.map(Intent::getName)
                    .forEach(gm::unregisterIntent);
            pendingIntents.clear();
        }
    }

    // In order to be backwards-compatible with older versions of EAM that may be on the agent, if the remote
    // exception error is thrown, try running the legacy restoration.
    private void tryLegacyRestoreOperation(TaskContext context, ServerId svr, Object[] args, int totalServers) {
        getLogger().warnf("EAM module for agent '%s' is an older version and cannot install modules. Only the gateway backup will be applied.",
                svr.toDescriptiveString());
        ServiceManager sm = context.getGatewayContext().getGatewayNetworkManager().getServiceManager();
        // The legacy service returns its result string straight to this callback, so no intent is
        // registered for it.
        Future<?> future = sm.invokeAsync(svr, BackupService.class,
                "restoreGatewayBackup", args, (returnObj, throwable) -> {
                    try {
                        if (isStopped())
                            return;

                        if (throwable != null) {
                            if (throwable instanceof CancellationException) {
                                return;
                            } else {
                                reportFailure(context, svr, (Exception) throwable);
                                return;
                            }
                        }

                        // A null result counts as a failure; a result starting with "FAIL", such
                        // as "FAIL: disk full", is reported with that text as the exception
                        // message; any other text counts as success and advances the status
                        // message.
                        String result = (String) returnObj;
                        if (result == null) {
                            reportFailure(context, svr,
                                    new Exception(String.format("No result returned when running restoration for server %s", svr))
                            );
                        } else if (result.startsWith("FAIL")) {
                            reportFailure(context, svr, new Exception(result));
                        } else {
                            reportSuccess(context, svr);
                            context.updateStatusMessage(String.format(UPDATE_MSG,
                                    getCompletedServers(),
                                    totalServers));
                        }
                    } catch (Exception t) {
                        // Any exception thrown while handling the result, including a failed cast
                        // of returnObj or of throwable, is reported as a failure for this agent
                        // rather than escaping the callback.
                        reportFailure(context, svr, t);
                    }
                });

        addServiceCall(future);
    }

    /**
     * Factory for this task type: createInstance requires settings to be present and builds each
     * task with a new random UUID.
     */
    public static class RestoreBackupTaskType extends AbstractEAMTaskType {

        public RestoreBackupTaskType(EAMTaskListener taskListener) {
            super("eam", TASK_TYPE, "eam.tasks.restore.backup", true, true, taskListener);
        }

        @Override
        public Task createInstance(GatewayContext context, ExtensionPointConfig<GatewayTaskConfig, ?> config,
                                   String taskName, String resourceName, @Nullable JsonObject retrySettings) {
            GatewayRestoreTaskSettings settings = config.settings()
                    .map(s -> (GatewayRestoreTaskSettings)s)
                    .orElseThrow(() -> new IllegalStateException("Settings record is not class GatewayRestoreTaskSettings"));
            return new RestoreBackupTask(UUID.randomUUID(), settings,
                    getTaskListener(), config.profile(), taskName, resourceName, retrySettings);
        }
    }

    @IntentInfo(system = "EAM", task = "agentRestore", description = "Handles results of an agent gateway restoration task")
    public static class AsyncRestoreIntent implements Intent<String, Void> {

        public static final String NAME = "_restore_result:";

        private final RestoreBackupTask task;
        private final ServerId server;
        private final String intentId;

        public AsyncRestoreIntent(RestoreBackupTask task, ServerId server, String intentId) {
            this.task = task;
            this.server = server;
            this.intentId = intentId;
        }

        @Override public String getName() {
            return NAME + intentId;
        }

        @Override public boolean isTemporaryIntent() {
            return true;
        }

        @Override public String getDisplayName() {
            return "RestoreBackupTask:" + server.toDescriptiveString();
        }

        @Override public Void receive(ServerId sourceServerAddr, String result) throws Exception {

            // A stopped task drops the result without reporting; the intent stays registered until
            // clearAsyncIntents removes it.
            if (task.isStopped()) {
                task.getLogger().debug("Task is not running, result will not be reported. Result was: " + result);
                return null;
            }

            TaskContext context = task.getCurrentContext();
            // The same rule as the legacy path applies: a "FAIL" prefix is a failure, and anything
            // else is a success that updates the progress count against getTotalServers.
            if (result.startsWith("FAIL")) {
                task.reportFailure(context, server, new Exception(result));
            } else {
                task.reportSuccess(context, server);
                context.updateStatusMessage(String.format(UPDATE_MSG, task.getCompletedServers(), task.getTotalServers()));
            }

            // The intent removes itself once the result is reported, so pendingIntents keeps only
            // agents still waiting on a result.
            task.unregisterAsyncIntent(context, this);
            return null;
        }

        @Override public void failed(ServerId sourceServerAddr, Throwable error) {
            // The failure is charged to the server this intent was created for, not to
            // sourceServerAddr.
            task.reportFailure(task.getCurrentContext(), server, new Exception((error)));
            task.unregisterAsyncIntent(task.getCurrentContext(), this);
        }
    }
}
