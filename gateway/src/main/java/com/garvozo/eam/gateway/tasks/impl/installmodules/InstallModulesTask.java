package com.garvozo.eam.gateway.tasks.impl.installmodules;

import com.garvozo.eam.gateway.EAMHelper;
import com.garvozo.eam.gateway.module.EAMGatewayHook;
import com.garvozo.eam.gateway.module.controller.agentstatus.AgentModel;
import com.garvozo.eam.gateway.module.controller.util.Archiver;
import com.garvozo.eam.gateway.services.ModuleService;
import com.garvozo.eam.gateway.tasks.AbstractEAMTask;
import com.garvozo.eam.gateway.tasks.AbstractEAMTaskType;
import com.garvozo.eam.gateway.tasks.EAMTaskListener;
import com.garvozo.eam.gateway.tasks.GatewayTaskConfig;
import com.garvozo.eam.gateway.tasks.InstallModulesTaskSettings;
import com.garvozo.eam.gateway.tasks.api.Task;
import com.garvozo.eam.gateway.tasks.api.TaskContext;
import com.garvozo.ignition.common.BundleUtil;
import com.garvozo.ignition.common.gson.JsonObject;
import com.garvozo.ignition.common.util.SecurePathUtils;
import com.garvozo.ignition.gateway.config.ExtensionPointConfig;
import com.garvozo.ignition.gateway.model.GatewayContext;
import com.garvozo.metro.api.ServerId;
import com.garvozo.metro.api.ServiceManager;
import com.garvozo.metro.utils.StringUtils;

import java.io.File;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Future;
import java.util.concurrent.atomic.AtomicInteger;

import org.jetbrains.annotations.Nullable;

public class InstallModulesTask extends AbstractEAMTask {

    public static final String TASK_TYPE = "installModules";

    private final String updateMsg;
    private final InstallModulesTaskSettings settings;

    // Relative paths to the module files either in the temp folder or archive folder.
    private final List<String> uploadedModulePaths;
    private final List<String> archivedModulePaths;

    public InstallModulesTask(UUID id, InstallModulesTaskSettings settings, EAMTaskListener taskListener,
        GatewayTaskConfig profile, String taskName, String resourceName, @Nullable JsonObject retrySettings) {
        // Target gateways and groups come from the settings, so the base task resolves servers
        // from the same settings used below.
        super(profile, taskName, TASK_TYPE, id, taskListener, settings.getTargetGateways(), settings.getTargetGroups(),
            resourceName, retrySettings
        );

        this.settings = settings;
        this.updateMsg = BundleUtil.get().getString("eam.tasks.installmodule.update.msg");

        // Both lists are read once here; later changes to the settings object are not picked up by
        // this task.
        uploadedModulePaths = settings.getUploadedModulePaths();
        archivedModulePaths = settings.getArchivedModulePaths();
    }

    @Override
    protected String getLoggerName() {
        return "EAM.Tasks.InstallModules";
    }

    @Override
    protected void queueOperation(TaskContext context, List<ServerId> servers) throws Exception {

        //
        // First -- resolve the module paths into files
        // Additionally filter out any files that fail to resolve.
        //

        ServiceManager sm = context.getGatewayContext().getGatewayNetworkManager().getServiceManager();

        List<File> moduleFiles = new ArrayList<>();

        // Flag passed to agent to restart after new module install
        boolean doRestart = settings.getRestartAgent();

        // Resolves any modulePaths via SecurePathUtils to guarantee we stay under the temp or archive directory
        Path tempFolderPath = EAMHelper.getEAMTaskTempFolder().toPath();
        Path archivePath = Archiver.getInstance().getArchivePath().toPath();

        // Only the case where both lists are empty fails here; lists whose files are all missing
        // pass and leave moduleFiles empty, which fails each agent below.
        if (uploadedModulePaths.isEmpty() && archivedModulePaths.isEmpty())
            throw new IllegalStateException("No module paths have been set in the task settings");

        // Convert the path names to actual module files
        // References to any uploaded/remote files are stored as a relative path within the temp folder.
        for (String modulePath : uploadedModulePaths) {
            File moduleFile = SecurePathUtils.resolvePath(tempFolderPath.toAbsolutePath(), Path.of(modulePath)).toFile();
            // A missing file is logged and skipped so the remaining modules are still sent.
            if (!moduleFile.exists()) {
                String errMsg = String.format("Module file could not be located at '%s', it will not be sent", modulePath);
                getLogger().error(errMsg);
                continue;
            }

            moduleFiles.add(moduleFile);
        }

        // Archived files are stored as a relative path within the archive folder
        for (String modulePath : archivedModulePaths) {
            File moduleFile = SecurePathUtils.resolvePath(archivePath.toAbsolutePath(), Path.of(modulePath)).toFile();
            if (!moduleFile.exists()) {
                String errMsg = String.format("Module file could not be located at '%s', it will not be sent", modulePath);
                getLogger().error(errMsg);
                continue;
            }

            moduleFiles.add(moduleFile);
        }

        //
        // Second -- iterate over each of the servers to asynchronously queue up the module installs
        //

        AgentModel agentModel = EAMGatewayHook.getInstance().getControllerHook().getAgentModel();

        getLogger().infof("Starting install modules task for %d server(s). Servers: %s", servers.size(), servers.toString());
        for (int i = 0; i < servers.size(); i++) {
            // Checked once per server; installs already queued for earlier servers keep running.
            if (isStopped()) {
                // Return immediately if task has been stopped by user
                return;
            }

            ServerId svr = servers.get(i);
            // Disconnected agents are skipped without reporting success or failure for them.
            if (!isAgentAvailable(context, svr)) {
                // Agent is disconnected, it won't process any ModuleService calls
                continue;
            }
            if (moduleFiles.isEmpty()) {
                reportFailure(context, svr, new Exception("None of the module files could be located"));
                continue;
            }

            // The restart argument is only available on agents running 8.3 or later
            String methodName;
            // Chosen per server, because agents in one task can run different platform versions.
            if (EAMHelper.isMinPlatformVersion(agentModel.getAgent(svr, false), 8, 3))
                methodName = "installModuleAndRestart";
            else
                methodName = "installModule";

            // Counts only files that resolved, which is the number of callbacks that must finish
            // before the server is reported.
            int totalTasks = moduleFiles.size();
            int currentTask = 0;

            // Created per server and shared by that server's callbacks, which can run
            // concurrently, hence the concurrent map and atomic counter.
            ConcurrentHashMap<String, String> errorsMap = new ConcurrentHashMap<>();
            ConcurrentHashMap<String, String> statusMap = new ConcurrentHashMap<>();
            AtomicInteger completedInstalls = new AtomicInteger(0);

            for (File moduleFile : moduleFiles) {
                if (isStopped()) {
                    // Stop queueing installs if task has been stopped by user
                    break;
                }

                String moduleName = moduleFile.getName();
                getLogger().debugf("Installing module %s on server %s", moduleName, svr.getServerName());

                // Conditionally pass doRestart argument that triggers an agent restart after the last module
                Object[] params;
                // Older agents take two parameters; newer ones take a third restart flag.
                if (methodName.equals("installModule"))
                    params = new Object[] {moduleFile.getPath(), moduleName};
                else
                    params = new Object[] {moduleFile.getPath(), moduleName, doRestart && (currentTask == totalTasks - 1)};

                // The callback runs asynchronously after the call completes and captures this
                // iteration's moduleName and svr.
                Future<?> future = sm.invokeAsync(svr, ModuleService.class, methodName, params, (returnObj, throwable) -> {
                    try {
                        String result = (String) returnObj;
                        String error = null;
                        // A cancelled call returns before the counter is incremented, so it
                        // records nothing for this module.
                        if (throwable instanceof CancellationException) {
                            // Operation was cancelled; nothing to report.
                            return;
                        } else if (throwable != null) {
                            // Server threw an exception.  This can happen during an invoke
                            // under many circumstances
                            error = throwable.getMessage();
                            if (StringUtils.isBlank(error))
                                error = throwable.toString();
                        } else if (result == null) {
                            // No result and no exception returned from the call.
                            error = String.format("No result was returned when installing module %s on server %s",
                                moduleName, svr.getServerName()
                            );
                        } else if (result.startsWith("FAIL")) {
                            // Result string contains the error message.
                            error = result;
                        }

                        if (error != null) {
                            errorsMap.put(moduleName, error);
                            statusMap.put(moduleName, error); // used for debug logging
                        } else {
                            statusMap.put(moduleName, "SUCCESS"); // used for debug logging
                        }

                        // Task status string for debugging/logging
                        StringBuffer buffer = new StringBuffer();
                        statusMap.forEach((theModuleName, theStatus) -> {
                            // Entries are joined with " ,", e.g. "a.modl=SUCCESS ,b.modl=FAIL
                            // ...". Map order is not guaranteed.
                            if (!buffer.isEmpty())
                                buffer.append(" ,");
                            buffer.append(theModuleName);
                            buffer.append("=");
                            buffer.append(theStatus);
                        });
                        getLogger().debugf("Task status for server '%s': %s", svr.getServerName(), buffer);

                        // Check if this is the last task for the server.
                        int finished = completedInstalls.incrementAndGet();
                        // Only the callback that brings the count to totalTasks reports for the
                        // server, so the server is reported once.
                        if (finished == totalTasks) {

                            // Report success or failure and update parent
                            if (!errorsMap.isEmpty()) {
                                StringBuffer errBuffer = new StringBuffer();
                                errorsMap.forEach((theModuleName, theError) -> {
                                    if (!errBuffer.isEmpty())
                                        errBuffer.append(" ,");
                                    errBuffer.append(theModuleName);
                                    errBuffer.append("=");
                                    errBuffer.append(theError);
                                });

                                // All module errors for the server are combined into one failure.
                                reportFailure(context, svr, new Exception(errBuffer.toString()));
                            } else {
                                reportSuccess(context, svr);
                                // The progress message is updated only when the server succeeds.
                                context.updateStatusMessage(String.format(updateMsg, getCompletedServers(), totalServers));
                            }
                        }
                    } catch (Exception t) {
                        // Report any unexpected exception as a failure for this server.
                        reportFailure(context, svr, t);
                    }
                });

                // Incremented after the call is built, so the params above use the index of the
                // current file.
                currentTask++;
                addServiceCall(future);
            }
        }
    }

    public static class InstallModulesTaskType extends AbstractEAMTaskType {

        public InstallModulesTaskType(EAMTaskListener taskListener) {
            super("eam", "installModules", "eam.tasks.installmodules", true, true, taskListener);
        }

        @Override
        public Task createInstance(GatewayContext context, ExtensionPointConfig<GatewayTaskConfig, ?> config, String taskName, String resourceName, @Nullable JsonObject retrySettings) {
            // Missing settings throw IllegalStateException; settings of another type fail in the
            // cast.
            InstallModulesTaskSettings settings = config.settings()
                .map(InstallModulesTaskSettings.class::cast)
                .orElseThrow(() -> new IllegalStateException("Settings record is not class InstallModulesTaskSettings"));

            // Each instance gets a new random id.
            return new InstallModulesTask(UUID.randomUUID(), settings, getTaskListener(), config.profile(), taskName, resourceName, retrySettings);
        }
    }
}
