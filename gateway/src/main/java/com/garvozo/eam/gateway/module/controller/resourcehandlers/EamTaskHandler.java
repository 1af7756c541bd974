/*
 * Keeps scheduled gateway tasks and their health checks in step with task config resources. Each
 * resource present at start or added later is scheduled with the task manager under its resource
 * name, and a health check is registered under a path built from that name. An update cancels and
 * reschedules the task and replaces its check. A removal deletes the task and unregisters the
 * check, then, for three task types picked by the suffix of the type id, deletes the temp-folder
 * directories holding their uploaded files.
 */
package com.garvozo.eam.gateway.module.controller.resourcehandlers;

import com.codahale.metrics.health.HealthCheck;
import com.codahale.metrics.health.HealthCheckRegistry;
import com.garvozo.eam.gateway.EAMHelper;
import com.garvozo.eam.gateway.tasks.GatewayRestoreTaskSettings;
import com.garvozo.eam.gateway.tasks.GatewayTaskConfig;
import com.garvozo.eam.gateway.tasks.InstallModulesTaskSettings;
import com.garvozo.eam.gateway.tasks.RemoteUpgradeTaskSettings;
import com.garvozo.eam.gateway.tasks.TaskManagerImpl;
import com.garvozo.eam.gateway.tasks.TempFileInfo;
import com.garvozo.eam.gateway.tasks.UpgradeModule;
import com.garvozo.eam.gateway.tasks.api.TaskState;
import com.garvozo.ignition.common.util.SecurePathUtils;
import com.garvozo.ignition.gateway.config.DecodedResource;
import com.garvozo.ignition.gateway.config.ExtensionPointConfig;
import com.garvozo.ignition.gateway.config.ModifiedResource;
import com.garvozo.ignition.gateway.config.NamedResourceHandler;
import com.garvozo.ignition.gateway.config.ResourceTypeMeta;
import com.garvozo.ignition.gateway.model.GatewayContext;
import com.garvozo.metro.utils.StringUtils;

import java.io.File;
import java.io.IOException;
import java.nio.file.Path;
import java.util.List;
import java.util.Optional;

import org.apache.commons.io.FileUtils;
import org.jetbrains.annotations.NotNull;

public class EamTaskHandler extends NamedResourceHandler<ExtensionPointConfig<GatewayTaskConfig, ?>> {
    /**
     * The %s is filled with the resource name, so each task resource has exactly one registry path
     * and re-registering the same name replaces the entry.
     */
    public static final String TASK_HEALTH_CHECK_PATH = "eam.tasks.scheduled.health.%s";

    private final TaskManagerImpl taskManager;
    private final HealthCheckRegistry healthCheckRegistry;

    public EamTaskHandler(
        GatewayContext context,
        ResourceTypeMeta<ExtensionPointConfig<GatewayTaskConfig, ?>> taskResourceTypeMeta,
        TaskManagerImpl taskManager
    ) {
        super(context, taskResourceTypeMeta);
        this.taskManager = taskManager;
        this.healthCheckRegistry = context.getHealthCheckRegistry();
    }

    @Override
    protected void onInitialResources(List<DecodedResource<ExtensionPointConfig<GatewayTaskConfig, ?>>> decodedResources) {
        // Resources present at start are handled one by one in list order, exactly as an added
        // resource is.
        decodedResources.forEach(r -> {
            createTask(r);
            addOrUpdateHealthCheck(r.name(), r.config().type());
        });
    }

    @Override
    protected void onResourceAdded(DecodedResource<ExtensionPointConfig<GatewayTaskConfig, ?>> decodedResource) {
        createTask(decodedResource);
        addOrUpdateHealthCheck(decodedResource.name(), decodedResource.config().type());
    }

    @Override
    protected void onResourceUpdated(ModifiedResource<ExtensionPointConfig<GatewayTaskConfig, ?>> modifiedResource) {
        // The old schedule is cancelled before the name is scheduled again, so the task runs only
        // with the new config after an update.
        taskManager.cancelTask(modifiedResource.name());
        taskManager.scheduleTask(
            modifiedResource.name(),
            modifiedResource.newResource().config(),
            modifiedResource.name()
        );
        // The type id is read from the new config, so a changed owner prefix carries into the
        // replacement health check.
        addOrUpdateHealthCheck(modifiedResource.name(), modifiedResource.newResource().config().type());
    }

    @Override
    protected void onResourceRemoved(DecodedResource<ExtensionPointConfig<GatewayTaskConfig, ?>> decodedResource) {
        // The task and its check are removed before any file cleanup, so a cleanup failure, which
        // is only logged, never leaves a task or check behind.
        taskManager.deleteTask(decodedResource.name());
        String taskType = decodedResource.config().type();
        removeHealthCheck(decodedResource.name());

        // Additional clean up post task deletion
        // Current tasks that need additional cleanup:
        // - RemoteUpgrade
        // - InstallModules
        // - RestoreBackup
        if (taskType.endsWith("remoteUpgrade")) {
            RemoteUpgradeTaskSettings settings = null;
            Optional<?> opt = decodedResource.config().settings();
            if (opt.isPresent()) {
                try {
                    // The settings are cast to the type this branch names, and only an IOException
                    // from the deletion is caught, so the removal still ends normally with a
                    // warning.
                    settings = (RemoteUpgradeTaskSettings) opt.get();
                    deleteRemoteUpgradeData(settings);
                } catch (IOException e) {
                    logger.warn("Failed to delete remote upgrade task file", e);
                }
            } else if (logger.isDebugEnabled()) {
                logger.debug("Could not locate RemoteUpgradeTaskSettings for resource '%s'"
                                 .formatted(decodedResource.name()));
            }
        }
        else if (taskType.endsWith("installModules")) {
            InstallModulesTaskSettings settings = null;
            Optional<?> opt = decodedResource.config().settings();
            if (opt.isPresent()) {
                try {
                    // The uploaded module paths come from these settings and are cleaned up the
                    // same way as in the remote upgrade branch.
                    settings = (InstallModulesTaskSettings) opt.get();
                    deleteInstallModuleData(settings);
                } catch (IOException e) {
                    logger.warn("Failed to delete install module task file", e);
                }
            } else if (logger.isDebugEnabled()) {
                logger.debug("Could not locate InstallModuleTaskSettings for resource '%s'"
                    .formatted(decodedResource.name()));
            }
        }
        else if (taskType.endsWith("restoreBackup")) {
            GatewayRestoreTaskSettings settings = null;
            Optional<?> opt = decodedResource.config().settings();
            if (opt.isPresent()) {
                try {
                    // A blank backup path inside these settings is handled by
                    // deleteRestoreBackupTaskData, which then deletes nothing.
                    settings = (GatewayRestoreTaskSettings) opt.get();
                    deleteRestoreBackupTaskData(settings);
                } catch (IOException e) {
                    logger.warn("Failed to delete restore backup task file", e);
                }
            } else if (logger.isDebugEnabled()) {
                logger.debug("Could not locate GatewayRestoreTaskSettings for resource '%s'"
                    .formatted(decodedResource.name()));
            }
        }
    }

    @SuppressWarnings("SpellCheckingInspection")
    protected String getTaskOwner(@NotNull String typeId) {
        // typeId: "<owner>_<taskType>"
        return typeId.split("_")[0];
    }

    private void createTask(DecodedResource<ExtensionPointConfig<GatewayTaskConfig, ?>> decodedResource) {
        // The resource name is passed as both the first and third arguments, the same way
        // onResourceUpdated does it, so scheduling matches for added and updated resources.
        taskManager.scheduleTask(decodedResource.name(), decodedResource.config(), decodedResource.name());
    }

    /**
     * Each path is resolved under the absolute task temp folder through SecurePathUtils, and the
     * whole parent directory is deleted, not just the file. An IOException from one entry stops
     * the method and leaves later entries in place.
     */
    private void deleteRemoteUpgradeData(RemoteUpgradeTaskSettings settings) throws IOException {
        Path tempFolderPath = EAMHelper.getEAMTaskTempFolder().toPath();
        List<TempFileInfo> tempFileInfo = settings.getTempFileInfo();
        for (TempFileInfo tempFile : tempFileInfo) {
            File srcZip = SecurePathUtils.resolvePath(tempFolderPath.toAbsolutePath(), Path.of(tempFile.getFilePath())).toFile();
            // For a stored path 'abc/upgrade.zip', this picks the folder 'abc' under the temp
            // folder, and that folder is deleted with everything in it.
            File parent = new File(srcZip.getParent());
            FileUtils.deleteQuietly(parent);
        }

        // May need to delete custom DoUpgrade module from RemoteUpgrade task
        List<UpgradeModule> customModules = settings.getCustomDoUpgradeModules();
        for (UpgradeModule um : customModules) {
            var module = SecurePathUtils.resolvePath(tempFolderPath.toAbsolutePath(), Path.of(um.getFilepath())).toFile();
            // Custom DoUpgrade modules are removed by their parent folder too, after the temp
            // files above.
            FileUtils.deleteQuietly(module.getParentFile());
        }
    }

    private void deleteInstallModuleData(InstallModulesTaskSettings settings) throws IOException {
        List<String> modulePaths = settings.getUploadedModulePaths();

        Path tempFolderPath = EAMHelper.getEAMTaskTempFolder().toPath();
        for (String modulePath : modulePaths) {
            // As with upgrade files, each uploaded module's containing folder is deleted, not just
            // the module file.
            File theFile = SecurePathUtils.resolvePath(tempFolderPath.toAbsolutePath(), Path.of(modulePath)).toFile();
            File parentFolder = theFile.getParentFile();
            FileUtils.deleteQuietly(parentFolder);
        }
    }

    private void deleteRestoreBackupTaskData(GatewayRestoreTaskSettings settings) throws IOException {
        // A blank path means no backup was uploaded, so nothing is resolved or deleted.
        if (!StringUtils.isBlank(settings.getUploadedGwbkpath())) {
            Path tempFolderPath = EAMHelper.getEAMTaskTempFolder().toPath();
            File gwbkFile = SecurePathUtils.resolvePath(tempFolderPath.toAbsolutePath(),
                Path.of(settings.getUploadedGwbkpath())).toFile();
            File parentFolder = gwbkFile.getParentFile();
            FileUtils.deleteQuietly(parentFolder);
        }
    }

    private void addOrUpdateHealthCheck(String resourceName, String taskType) {
        String path = TASK_HEALTH_CHECK_PATH.formatted(resourceName);
        String taskOwner = getTaskOwner(taskType);
        // Unregistering first turns the call into a replacement, so the same method serves both
        // add and update and picks up a changed owner.
        healthCheckRegistry.unregister(path);
        healthCheckRegistry.register(path, new TaskHealthCheck(resourceName, taskOwner));
    }

    private void removeHealthCheck(String resourceName) {
        String path = TASK_HEALTH_CHECK_PATH.formatted(resourceName);
        healthCheckRegistry.unregister(path);
    }

    /**
     * This is a non-static inner class, so each check reads the handler's task manager on every
     * run instead of keeping a snapshot taken at registration.
     */
    private class TaskHealthCheck extends HealthCheck {
        private final String resourceName;
        private final String taskOwner;

        public TaskHealthCheck(String resourceName, String taskOwner) {
            this.resourceName = resourceName;
            this.taskOwner = taskOwner;
        }

        @Override
        protected Result check() throws Exception {
            // Stats are fetched by resource name and owner each time the check runs, so the
            // reported details are current.
            TaskManagerImpl.TaskStats stats = taskManager.getTaskStats(this.resourceName, this.taskOwner);
            ResultBuilder builder = Result.builder()
                .withDetail("repeats", stats.repeats())
                .withDetail("nextScheduled", stats.nextScheduled())
                .withDetail("currentState", stats.currentState())
                .withDetail("erroredServers", stats.erroredServers())
                .withDetail("owner", stats.taskOwner());
            // Only the Errored state marks the check unhealthy, and every other state gives a
            // healthy result with the same details attached.
            if (TaskState.Errored.name().equals(stats.currentState())) {
                builder = builder.unhealthy();
            }
            return builder.build();
        }
    }
}
