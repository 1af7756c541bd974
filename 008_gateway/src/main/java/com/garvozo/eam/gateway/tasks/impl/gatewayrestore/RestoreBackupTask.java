/*
 * Restores a gateway backup on each target server. `queueOperation` reads the settings and, if
 * modules are to be installed, the manifest. For each server it registers a temporary
 * `AsyncRestoreIntent` and then asynchronously invokes `restoreGatewayBackupAsync`. The agent's
 * outcome arrives through the intent's `receive` or `failed`, which report it and unregister the
 * intent. If the invocation throws `RemoteException`, the task falls back to
 * `restoreGatewayBackup`, whose callback reads the outcome from the returned string.
 * `pendingIntents` is emptied on suspend, cancel and completion. Completion also deletes the
 * uploaded backup for tasks that are neither on-demand nor scheduled.
 */
package com.garvozo.eam.gateway.tasks.impl.gatewayrestore;

import com.garvozo.eam.gateway.module.EAMGatewayHook;
import com.garvozo.eam.gateway.services.BackupService;
import com.garvozo.eam.gateway.tasks.AbstractEAMTask;
import com.garvozo.eam.gateway.tasks.AbstractEAMTaskType;
import com.garvozo.eam.gateway.tasks.EAMTaskListener;
import com.garvozo.eam.gateway.tasks.web.EAMTaskSummaryPanel;
import com.garvozo.ignition.common.BundleUtil;
import com.garvozo.ignition.gateway.gan.GatewayNetworkManager;
import com.garvozo.ignition.gateway.localdb.persistence.PersistentRecord;
import com.garvozo.ignition.gateway.localdb.persistence.RecordMeta;
import com.garvozo.ignition.gateway.localdb.persistence.ReferenceField;
import com.garvozo.ignition.gateway.model.GatewayContext;
import com.garvozo.ignition.gateway.tasks.GatewayTaskRecord;
import com.garvozo.ignition.gateway.tasks.ScheduleMode;
import com.garvozo.ignition.gateway.tasks.Task;
import com.garvozo.ignition.gateway.tasks.TaskContext;
import com.garvozo.metro.api.Intent;
import com.garvozo.metro.api.IntentInfo;
import com.garvozo.metro.api.ServerId;
import com.garvozo.metro.api.ServiceManager;
import com.garvozo.metro.api.ex.RemoteException;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.CancellationException;
import java.util.concurrent.Future;
import java.util.concurrent.TimeoutException;

import org.apache.commons.io.FileUtils;
import org.apache.wicket.extensions.wizard.WizardModel;
import org.apache.wicket.model.IModel;

public class RestoreBackupTask extends AbstractEAMTask {

    public static final String TASK_TYPE = "restoreBackup";

    public static final String RESTORE_DISABLED_KEY = "restoreDisabledKey";

    /**
     * Format string filled with the number of completed servers and the total number of servers.
     */
    private static final String UPDATE_MSG = BundleUtil.get().getString("eam.tasks.restore.backup.update.msg");

    // set when queueOperation is called
    private int totalServers;

    /**
     * Intents registered and not yet answered. Every access synchronizes on the list, because
     * invocation callbacks, intent handlers, suspend, cancel and completion all change it.
     */
    private final List<AsyncRestoreIntent> pendingIntents = new ArrayList<>();

    public RestoreBackupTask(UUID id, RestoreBackupSettingsRecord settings, EAMTaskListener taskListener, String taskName) {
        super(taskName, TASK_TYPE, id, settings, taskListener);
    }

    @Override
    protected String getLoggerName() {
        return "EAM.Tasks.RestoreBackup";
    }

    /**
     * Unregisters every pending intent before the base class suspends the task, so no result name
     * stays registered with the network manager.
     */
    @Override
    public Optional<TaskStateModel> suspend(long maxWait) throws TimeoutException, InterruptedException {
        // clear intents
        clearAsyncIntents(getCurrentContext());
        return super.suspend(maxWait);
    }

    @Override
    public void cancel(long maxWait) throws TimeoutException, InterruptedException {
        // clear intents
        clearAsyncIntents(getCurrentContext());
        super.cancel(maxWait);
    }

    // We need to override this here so we can delete the gwbk file, if this is a One Off task.
    @Override
    protected void onCompletion(TaskContext context) {
        // Both lookups use the settings record id. That works because the settings row's primary
        // key is the task record's id.
        RestoreBackupSettingsRecord record =
                context.getGatewayContext().getPersistenceInterface().find(RestoreBackupSettingsRecord.META, getSettingsRecordId());
        String gwbkPath = record.getGwbkPath();

        GatewayTaskRecord taskRecord = context.getGatewayContext().getPersistenceInterface().
                find(GatewayTaskRecord.META, getSettingsRecordId());
        ScheduleMode mode = taskRecord.getMode();

        // Only tasks in a mode other than `OnDemand` and `Scheduled` lose their backup. The file
        // and its parent folder are both deleted, because the wizard step writes each upload into
        // its own fresh temporary folder.
        if (mode != ScheduleMode.OnDemand && mode != ScheduleMode.Scheduled) {
            File gwbkFile = new File(gwbkPath);
            File parentFolder = gwbkFile.getParentFile();
            FileUtils.deleteQuietly(gwbkFile);
            FileUtils.deleteQuietly(parentFolder);
            getLogger().debugf("EAM Restore Backup Task successfully deleted temp files.");
        }
        // Pending service calls are stopped first, then any intents still registered are removed.
        killServiceCalls();
        // clear any intents still registered
        clearAsyncIntents(context);
    }

    @Override
    protected void queueOperation(TaskContext context, List<ServerId> servers) throws Exception {

        ServiceManager sm = context.getGatewayContext().getGatewayAreaNetworkManager().getServiceManager();

        RestoreBackupSettingsRecord record = context.getGatewayContext().getPersistenceInterface().find(RestoreBackupSettingsRecord.META, getSettingsRecordId());
        String gwbkPath = record.getGwbkPath();
        boolean restoreDisabled = record.restoreDisabled();
        boolean shouldInstallModules = record.shouldInstallModules();

        getLogger().infof("Starting restore backup task for %d server(s). Servers: %s",
            servers.size(), servers.toString());
        // Stays null when modules are not installed, and is then passed as the manifest argument.
        String manifestXml = null;
        if (shouldInstallModules) {
            File manifestFile = new File(record.getManifestPath());
            manifestXml = FileUtils.readFileToString(manifestFile, StandardCharsets.UTF_8.displayName());
        }

        // Attempt to do an intent based restore
        // this will allow us to still invokeAsync in compat mode but process the
        // completed result via async intent
        totalServers = getCompletedServers() + servers.size();
        // The total counts servers already completed plus the ones queued now. For example, 2
        // completed servers and 3 queued give a total of 5, the value shown as the second number
        // of the status message.
        setCompletedIncrement(totalServers);

        for (int i = 0; i < servers.size(); i++) {
            ServerId svr = servers.get(i);
            // The same id string becomes the suffix of the intent name, `_restore_result:<id>`,
            // and the first invocation argument. This is how the two are matched.
            Integer nextId = EAMGatewayHook.getInstance().getNextIntentId();
            AsyncRestoreIntent asyncIntent = new AsyncRestoreIntent(this, svr, nextId.toString());
            // The intent is registered before the call is made, so it already exists when the
            // result comes back.
            registerAsyncIntent(context, asyncIntent);
            Object[] args = new Object[] { nextId.toString(), gwbkPath, manifestXml, restoreDisabled };
            // This callback handles only errors. A successful invocation reports nothing here,
            // because the restore outcome comes through the intent.
            Future<?> future = sm.invokeAsync(svr, BackupService.class, "restoreGatewayBackupAsync", args, (returnObj, throwable) -> {

                if (isStopped()) {
                    return; // task has been stopped
                }

                if (throwable != null) {
                    // The intent is dropped on every error, including cancellation, since the
                    // fallback below does not use intents.
                    unregisterAsyncIntent(context, asyncIntent);
                    if (throwable instanceof CancellationException) {
                        return; // task has been cancelled
                    } else if (throwable instanceof RemoteException) {

                        // probably an older agent
                        // RemoteException just indicates that we can't use the intent returning method

                        getLogger().debugf("Restoration task threw RemoteException for agent '%s'. This may be because the agent is an older version. Will attempt legacy restoration task.", svr.toDescriptiveString());
                        // The legacy call takes no intent id and no manifest, so only the backup
                        // is restored and no modules are installed.
                        Object[] legacyArgs = new Object[] {gwbkPath, restoreDisabled};
                        tryLegacyRestoreOperation(context, svr, legacyArgs, totalServers);

                    } else {
                        // some other error
                        getLogger().error(String.format("Restoration task threw error for agent '%s': ", svr.toDescriptiveString()), throwable);
                        reportFailure(context, svr, new Exception(throwable));
                    }
                }
            });
            // Hands the future to the base task so it is tracked with the task's other service
            // calls.
            addServiceCall(future);
        }
    }

    /**
     * Synchronized getter used by `AsyncRestoreIntent.receive` to build the status message.
     */
    private synchronized int getTotalServers() {
        return totalServers;
    }

    /**
     * Registers the intent with the gateway network manager and remembers it locally, so
     * `clearAsyncIntents` can remove it later.
     */
    private void registerAsyncIntent(TaskContext context, AsyncRestoreIntent intent) {
        GatewayNetworkManager gm = context.getGatewayContext().getGatewayAreaNetworkManager();
        gm.registerIntent(intent);
        synchronized(pendingIntents) {
            pendingIntents.add(intent);
        }
    }

    private void unregisterAsyncIntent(TaskContext context, AsyncRestoreIntent intent) {
        GatewayNetworkManager gm = context.getGatewayContext().getGatewayAreaNetworkManager();
        // Intents are unregistered by name, which is `NAME` plus the intent id.
        gm.unregisterIntent(intent.getName());
        synchronized(pendingIntents) {
            pendingIntents.remove(intent);
        }
    }

    /**
     * Unregisters every remembered intent by name and empties the list, all under the list's lock.
     */
    private void clearAsyncIntents(TaskContext context) {
        GatewayNetworkManager gm = context.getGatewayContext().getGatewayAreaNetworkManager();
        synchronized(pendingIntents) {
            pendingIntents.stream()
                    .map(Intent::getName)
                    .forEach(gm::unregisterIntent);
            pendingIntents.clear();
        }
    }

    /**
     * Defines the task type. `createInstance` builds a task with a random UUID from the task
     * record's settings. The wizard shows the base target list, then the backup upload step, then
     * a summary.
     */
    public static class RestoreBackupTaskType extends AbstractEAMTaskType {

        public RestoreBackupTaskType(EAMTaskListener taskListener) {
            super(TASK_TYPE, "eam.tasks.restore.backup",true, true, taskListener);
        }

        @Override
        public Task createInstance(GatewayContext gatewayContext, GatewayTaskRecord gatewayRecord) {
            return new RestoreBackupTask(UUID.randomUUID(), findProfileSettingsRecord(gatewayContext, gatewayRecord), getTaskListener(), gatewayRecord.getName());
        }

        @Override
        public void buildWizardModel(WizardModel model, IModel<? extends List<? extends PersistentRecord>> dataModel) {
            // Add the basic Target List
            super.buildWizardModel(model, dataModel);

            // `RestoreBackupStep` takes element 1 of the data model's list as its settings record.
            model.add(new RestoreBackupStep(dataModel));

            super.addWizardSummary(model, dataModel, getSummaryItems());

        }

        @Override
        public RecordMeta<? extends PersistentRecord> getSettingsRecordType() {
            return RestoreBackupSettingsRecord.META;
        }

        @Override
        public ReferenceField<GatewayTaskRecord> getSettingsRecordForeignKey() {
            return RestoreBackupSettingsRecord.Profile;
        }

        @Override
        public List<EAMTaskSummaryPanel.SummaryItem> getSummaryItems() {
            List<EAMTaskSummaryPanel.SummaryItem> summaryItems = new ArrayList<>();
            // The summary item is tied to `RESTORE_DISABLED_KEY`. Its label is looked up leniently
            // from the bundle.
            EAMTaskSummaryPanel.SummaryItem restoreBackup = new EAMTaskSummaryPanel.SummaryItem(BundleUtil.get().getStringLenient("eam.tasks.restore.backup.summary.restoreDisabled"));
            restoreBackup.setJsonKey(RESTORE_DISABLED_KEY);
            summaryItems.add(restoreBackup);
            return summaryItems;
        }
    }

    /**
     * Non-intent restore: the result comes back as the invocation's return value. A null result or
     * one starting with "FAIL" is a failure, and anything else is a success. The `totalServers`
     * argument supplies the total for the status message.
     */
    private void tryLegacyRestoreOperation(TaskContext context, ServerId svr, Object[] args, int totalServers) {
        getLogger().warnf("EAM module for agent '%s' is an older version and cannot install modules. Only the gateway backup will be applied.",
                            svr.toDescriptiveString());

        ServiceManager sm = context.getGatewayContext().getGatewayAreaNetworkManager().getServiceManager();

        // This is a non-intent based restore
        Future<?> future = sm.invokeAsync(svr, BackupService.class, "restoreGatewayBackup", args, (returnObj, throwable) -> {
            try {
                if (isStopped()) {
                    return; // task has been stopped
                }

                if (throwable != null) {
                    if (throwable instanceof CancellationException) {
                        return; // task has been cancelled
                    }

                    reportFailure(context, svr, (Exception)throwable);
                } else {
                    String result = (String)returnObj;

                    if (result == null) {
                        reportFailure(context, svr, new Exception(String.format("No result returned when running restoration for server %s", svr)));
                    } else if (result.startsWith("FAIL")) {
                        reportFailure(context, svr, new Exception(result));
                    } else {
                        reportSuccess(context, svr);
                        context.updateStatusMessage(String.format(UPDATE_MSG, getCompletedServers(), totalServers));
                    }
                }

            } catch (Exception t) {
                reportFailure(context, svr, t);
            }
        });
        addServiceCall(future);
    }

    /**
     * Temporary intent that receives one server's restore result as a string, under the name
     * `_restore_result:` plus its id.
     */
    @IntentInfo(description = "Handles results of an agent gateway restoration task",
            system = "EAM",
            task = "agentRestore")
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

        @Override
        public String getName() {
            return NAME + intentId;
        }

        @Override
        public boolean isTemporaryIntent() {
            return true;
        }

        @Override
        public String getDisplayName() {
            return "RestoreBackupTask:" + server.toDescriptiveString();
        }

        @Override
        public Void receive(ServerId sourceServerAddr, String result) throws Exception {
            // A stopped task ignores the result and leaves the intent registered. Stopping through
            // cancel or suspend clears the intents anyway.
            if (task.isStopped()) {
                task.getLogger().debug("Task is not running, result will not be reported. Result was: " + result);
                return null;
            }

            TaskContext context = task.getCurrentContext();

            // Same convention as the legacy path: a result starting with "FAIL" is a failure and
            // carries that text as the error message.
            if (result.startsWith("FAIL")) {
                task.reportFailure(context, server, new Exception(result));
            } else {
                task.reportSuccess(context, server);
                context.updateStatusMessage(String.format(RestoreBackupTask.UPDATE_MSG, task.getCompletedServers(), task.getTotalServers()));
            }

            task.unregisterAsyncIntent(context, this);
            return null;
        }

        @Override
        public void failed(ServerId sourceServerAddr, Throwable error) {
            task.reportFailure(task.getCurrentContext(), server, new Exception(error));
            task.unregisterAsyncIntent(task.getCurrentContext(), this);
        }
    }
}
