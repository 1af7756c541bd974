/*
 * Builds a zip of selected resources from a source project and delivers it to each target server,
 * or installs the resources directly when the target is this Gateway. queueOperation resolves the
 * source project and turns each configured TaskResource into a ResourcePath. It collects the
 * resource and its parent folders up to the module folder, renamed to the target project, sorts
 * them and writes them with the manifest to a temp zip. For each remote agent it may first reserve
 * an upload slot from the inherited semaphore, then sends the zip path either through the legacy
 * intent (platform below 8.3) or through a BackupService call. Results are reported per server
 * through reportSuccess and reportFailure, and each Future is passed to addServiceCall.
 */
package com.garvozo.eam.gateway.tasks.impl.sendresources;

import com.garvozo.eam.gateway.EAMHelper;
import com.garvozo.eam.gateway.module.EAMGatewayHook;
import com.garvozo.eam.gateway.module.controller.agentstatus.Agent;
import com.garvozo.eam.gateway.module.controller.agentstatus.AgentModel;
import com.garvozo.eam.gateway.services.BackupService;
import com.garvozo.eam.gateway.tasks.AbstractEAMTaskType;
import com.garvozo.eam.gateway.tasks.EAMTaskListener;
import com.garvozo.eam.gateway.tasks.GatewayTaskConfig;
import com.garvozo.eam.gateway.tasks.SendProjectResourcesTaskSettings;
import com.garvozo.eam.gateway.tasks.TaskResource;
import com.garvozo.eam.gateway.tasks.TaskResourcePath;
import com.garvozo.eam.gateway.tasks.TaskResourceType;
import com.garvozo.eam.gateway.tasks.api.Task;
import com.garvozo.eam.gateway.tasks.api.TaskContext;
import com.garvozo.eam.gateway.tasks.impl.sendproject.SendProjectIntent;
import com.garvozo.eam.gateway.tasks.impl.sendproject.SendProjectTask;
import com.garvozo.ignition.common.BundleUtil;
import com.garvozo.ignition.common.StringPath;
import com.garvozo.ignition.common.gson.JsonObject;
import com.garvozo.ignition.common.project.ProjectFileUtil;
import com.garvozo.ignition.common.resourcecollection.Resource;
import com.garvozo.ignition.common.resourcecollection.ResourceCollection;
import com.garvozo.ignition.common.resourcecollection.ResourcePath;
import com.garvozo.ignition.common.resourcecollection.ResourceType;
import com.garvozo.ignition.common.resourcecollection.RuntimeResourceCollection;
import com.garvozo.ignition.gateway.config.ExtensionPointConfig;
import com.garvozo.ignition.gateway.model.GatewayContext;
import com.garvozo.ignition.gateway.util.GatewayUtils;
import com.garvozo.metro.api.MessageQueue;
import com.garvozo.metro.api.ServerId;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.CancellationException;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import org.jetbrains.annotations.Nullable;

/**
 * Task that moves project config resources from a source project on the
 * Controller to deployment projects on target Agents.
 * <p>
 * Resource files are first generated as a temporary zip file,
 * delivered to the Agent(s) and then deployed.
 *
 */
public class SendResourceTask extends SendProjectTask {

    public final static String RESOURCES_KEY = "res";
    public final static String TARGET_PROJ_KEY = "target_proj";
    public static final String RESINFO_ID_KEY = "resourceInfoIdKey";
    public static final String RESINFO_NAME_KEY = "resourceInfoNameKey";
    public static final String RESINFO_TYPE_KEY = "resourceInfoTypeKey";
    /**
     * Task type id given to the parent constructor; the nested SendResourceTaskType registers
     * under the same "sendResource" id.
     */
    public static final String TASK_TYPE = "sendResource";
    public static final String BLOB_RESOURCE = "__BLOB__";
    /**
     * ResourceComparator orders this name before any other string.
     */
    private static final String PLATFORM = "Platform";

    /**
     * Format pattern read once from the resource bundle; getUpdateMsg fills it with the completed
     * count first and the total second.
     */
    private final String updateMsg;
    /**
     * Kept as the concrete settings type so queueOperation can read the source and target project
     * names, the selected gateway, the flatten flag and the resource list.
     */
    private final SendProjectResourcesTaskSettings settings;

    public SendResourceTask(UUID id, SendProjectResourcesTaskSettings settings, EAMTaskListener taskListener, GatewayTaskConfig profile,
            String taskName, String resourceName, @Nullable JsonObject retrySettings) {
        super(TASK_TYPE, id, settings, taskListener, profile, taskName, resourceName, retrySettings);
        this.settings = settings;
        updateMsg = BundleUtil.get().getString("eam.tasks.sendResource.update.msg");
    }

    @Override
    protected String getUpdateMsg(int servers) {
        // For example, after 2 of 5 servers have finished, the pattern receives 2 and then 5, so
        // its placeholders must expect that order.
        return String.format(updateMsg, getCompletedServers(), servers);
    }

    @Override
    protected String getTargetIntentName() {
        return SendResourceIntent.SENDRES_NAME;
    }

    @Override
    protected Class getTargetIntentClass() {
        return SendResourceIntent.class;
    }

    @Override
    protected void handleControllerInstall(TaskContext taskContext, GatewayContext gwContext, String projFilePath) {
        ServerId localId = gwContext.getGatewayNetworkManager().getServerAddress();
        ResourceCollection project;
        try {
            File projectFile = new File(projFilePath);
            project = EAMHelper.processProjectFile(projectFile);
        } catch (Exception e) {
            reportFailure(taskContext, localId, e);
            return;
        }

        try {
            // The filter drops resources whose collection name differs from the project name, so
            // only the project's own resources are installed.
            List<Resource> resources = project.getAllResources().values().stream()
                .filter(r -> Objects.equals(project.getName(),r.getCollectionName()))
                .collect(Collectors.toList());
            EAMHelper.installProjectResources(gwContext, project.getName(), resources);
        }
        catch (Exception e) {
            reportFailure(taskContext, localId, e);
            return;
        }

        reportSuccess(taskContext, localId);
    }

    /**
     * Installs the given resources into the local project and reports the result.
     */
    protected void installFromRemoteProject(TaskContext context, GatewayContext gwContext,
            List<Resource> resources, String dstProjectName) {
        ServerId localId = gwContext.getGatewayNetworkManager().getServerAddress();
        try {
            // Used when the controller itself is a target; queueOperation has already set each
            // resource's collection name to dstProjectName.
            EAMHelper.installProjectResources(gwContext, dstProjectName, resources);
        } catch (Exception e) {
            reportFailure(context, localId, e);
            return;
        }

        reportSuccess(context, localId);
    }

    /*
     * Generate an temporary project file based on files within the source project
     * and send to the desired remote gateway(s).
     */
    @Override
    protected void queueOperation(TaskContext context, List<ServerId> servers) throws Exception {

        String srcProj = settings.getSourceProject();
        String dstProj = settings.getTargetProject();

        if (getLogger().isDebugEnabled()) {
            // A positive maxConcurrentAgents means uploads are throttled by the semaphore further
            // down; zero or below means no limit, and only the log message changes.
            if (maxConcurrentAgents > 0) {
                getLogger().debugf("Starting transfer of resources from project '%s' to gateways: [%s]. Max concurrent agents=%d",
                        srcProj, servers, maxConcurrentAgents);
            }
            else {
                getLogger().debugf("Starting transfer of resources from project '%s' to gateways: [%s]",
                        srcProj, servers);
            }
        }

        RuntimeResourceCollection project;
        try {
            // If the source project can't be obtained, each target server gets a failure report
            // before the exception is rethrown, so no server is left without a result.
            project = getProjectToExport(context, settings.getSourceProject(),
                                                  settings.getSelectedGateway(),
                                                  settings.getFlattenProjectsKey());
        } catch (Exception e) {
            for (ServerId s : servers) {
                reportFailure(context, s, e);
            }
            throw e;
        }

        context.updateStatusMessage("Sending project resources to remote server(s)");

        List<TaskResource> taskResources = settings.getResources();
        List<Resource> resources = new ArrayList<>();
        try {
            // Each configured entry is mapped to a ResourcePath; entries whose path doesn't exist
            // in the source project are skipped, and only a completely empty result fails below.
            for (TaskResource taskResource : taskResources) {
                TaskResourcePath path = taskResource.getResourcePath();
                StringPath stringPath = StringPath.of(path.getPath().getParts().toArray(new String[0]));
                TaskResourceType taskResourceType = path.getResourceType();
                // A null module id is treated as the built-in "ignition" module, so core resource
                // types still resolve to a ResourceType.
                String moduleId = (taskResourceType.getModuleId() == null) ? "ignition" : taskResourceType.getModuleId();
                ResourceType resourceType = new ResourceType(moduleId, taskResourceType.getTypeId());
                ResourcePath resourcePath = new ResourcePath(resourceType, stringPath);

                // the resource specified in the task
                Resource resource = project.getResource(resourcePath).orElse(null);

                if (resource != null) {
                    ResourcePath selectedPath = resource.getResourcePath();
                    // The path check keeps each resource listed once, even when several entries
                    // select it or share parent folders; copies are renamed to dstProj so they
                    // install into the target project.
                    if (resources.stream().noneMatch(r -> r.getResourcePath().equals(selectedPath))) {
                        resources.add(resource.copy(b -> b.setResourceCollectionName(dstProj)));
                    }

                    // traverse the resource path of the task resource, working up to the module
                    // folder and including the folders we descended along the way
                    do {
                        // For a selected path a/b/c the loop adds a/b and then a, and stops after
                        // adding the module folder or when a parent is missing from the project.
                        ResourcePath parentPath = resource.getResourcePath().getParent();
                        resource = project.getResource(parentPath).orElse(null);
                        if (resource != null && resources.stream().noneMatch(r -> r.getResourcePath().equals(parentPath))) {
                            resources.add(resource.copy(b -> b.setResourceCollectionName(dstProj)));
                        }
                    } while (resource != null && !resource.isModuleFolder());
                }
            }
        } catch (Exception e) {
            // Any error while mapping the settings is rethrown as an IllegalArgumentException,
            // with the original as its cause.
            throw new IllegalArgumentException("Invalid settings for send resource task caused error.", e);
        }

        // Also reached when the settings list no resources at all.
        if (resources.isEmpty()){
            throw new IllegalArgumentException(String.format("Specified resources not found under project '%s'", srcProj));
        }

        // adding resources to zip file in ascending order ensures folders go first, so list is
        // sorted by path
        resources.sort(Comparator.comparing(Resource::getResourcePath));

        // The name is the project name plus the current millis, for example MyProj_<millis>.zip;
        // the same path is sent to every remote target.
        File resourceZip = GatewayUtils.getSubFile(context.getGatewayContext().getSystemManager().getTempDir(),
            String.format("%s_%s.zip", project.getName(), System.currentTimeMillis()));

        // A leftover file with the same name is removed first; if that fails, the operation ends
        // before any server is contacted.
        if (resourceZip.exists()){
            getLogger().debugf("The file '%s' already exists, will attempt to delete it.", resourceZip);
            if (!resourceZip.delete()){
                throw new Exception(String.format("Unabled to delete file '%s'", resourceZip));
            }
        }

        try (FileOutputStream fos = new FileOutputStream(resourceZip)) {
            // write the manifest and only the relevant/desired resources into the zip
            ProjectFileUtil.exportToZip(project.getManifest(), resources, fos);
            // try-with-resources closes the stream, so the zip is complete before any delivery
            // starts.
            fos.flush();
        }

        ServerId localId = context.getGatewayContext().getGatewayNetworkManager().getServerAddress();
        AgentModel agentModel = EAMGatewayHook.getInstance().getControllerHook().getAgentModel();

        // Targets that are neither this Gateway nor accepted by agentValid are skipped in this
        // loop.
        for (ServerId s : servers) {
            // If this task is intended for the controller itself
            if (localId.equals(s)) {
                // The controller installs from the in-memory resource list, not from the zip.
                installFromRemoteProject(context, context.getGatewayContext(),
                        resources, dstProj);
            }
            else if (agentValid(context, agentModel, s)) {
                // send to remote agents (this will be the main behavior)
                Optional<MessageQueue> queueOpt = context.getGatewayContext()
                        .getGatewayNetworkManager().getServer(s).getQueue("longWaitQueue");
                // This check runs before a slot is reserved, so an unavailable queue doesn't take
                // a permit.
                if (queueOpt.isEmpty()) {
                    reportFailure(context, s, new Exception("longWaitQueue is not available"));
                    continue;
                }

                if (maxConcurrentAgents > 0) {
                    long timeoutMillis = getTransferTimeoutMillis();
                    // Waits at most the transfer timeout; the failure message converts it to whole
                    // minutes, for example 1,800,000 ms becomes 30.
                    boolean acquired = semaphore.tryAcquire(timeoutMillis, TimeUnit.MILLISECONDS);
                    if (!acquired) {
                        Exception e = new Exception(String.format("Send project resources task could not reserve upload slot after waiting %d minutes",
                                timeoutMillis / 1000 / 60));
                        reportFailure(context, s, e);
                        continue;
                    }
                    getLogger().debugf("Upload slot reserved, send project resources task will now begin. %d upload slot(s) remain.",
                        semaphore.availablePermits());
                    // The server is recorded in the inherited slotHolders once it holds a permit.
                    slotHolders.add(s);
                }

                // Route to legacy or service based depending on agent platform version.
                Agent agent = agentModel.getAgent(s, false);

                // Agents below platform 8.3 get the deprecated SendResourceIntent; 8.3 and later
                // go through the BackupService call.
                boolean isLegacy = !EAMHelper.isMinPlatformVersion(agent,8,3);

                if (isLegacy) {
                    deliverViaLegacyIntent(context, s, resourceZip.getPath(), dstProj);
                } else {
                    deliverViaService(context, s, resourceZip.getPath(), dstProj);
                }
            }
        }

        getLogger().debugf("Project resources queued for send to gateways: %s", servers);
    }

    /**
     * Queues a ProjectTransport that carries the zip path and target project onto the server's
     * longWaitQueue. The lookup is repeated here because this method receives only the server id.
     */
    private void deliverViaLegacyIntent(TaskContext taskContext, ServerId serverId,
                                        String filePath, String targetProject) {
        Optional<MessageQueue> queueOpt = taskContext.getGatewayContext()
            .getGatewayNetworkManager().getServer(serverId)
            .getQueue("longWaitQueue");
        if (queueOpt.isEmpty()) {
            reportFailure(taskContext, serverId, new Exception("longWaitQueue is not available"));
        } else {
            MessageQueue longWaitQueue = queueOpt.get();

            Future<?> future = EAMHelper.queueSend(getTargetIntentName(), getTargetIntentClass(),
                longWaitQueue, new SendProjectIntent.ProjectTransport(filePath, targetProject), 0,
                (b,t) -> {
                    // Success needs a non-null result other than FALSE and no throwable.
                    // Cancellation produces no report. Any other outcome, such as a FALSE or null
                    // result, is a failure, and a throwable that isn't an Exception, or a null
                    // one, is wrapped in a new Exception.
                    if (b != null && t == null && !Boolean.FALSE.equals(b)) {
                        reportSuccess(taskContext, serverId);
                        taskContext.updateStatusMessage(getUpdateMsg(totalServers));
                    } else if (!(t instanceof CancellationException)) {
                        reportFailure(taskContext, serverId, t instanceof Exception ? (Exception) t
                            : new Exception("Legacy agent did not report a successful send", t));
                    }
                });

            // The Future is passed to the inherited addServiceCall, in the same way
            // deliverViaService does.
            addServiceCall(future);
        }
    }

    /**
     * Calls dispatchProjectResourcesFile on the target's BackupService asynchronously. Any
     * throwable, including a cancellation, is reported as a failure. Otherwise success is reported
     * without checking the returned value.
     */
    private void deliverViaService(TaskContext taskContext, ServerId serverId,
                                   String filePath, String targetProject) {
        GatewayContext gwContext = taskContext.getGatewayContext();
        // The order of these arguments is the order the remote method receives: zip path, target
        // project, then the target's own server id.
        Object[] args = new Object[] {filePath, targetProject, serverId};

        Future<?> future = gwContext.getGatewayNetworkManager().getServiceManager()
            .invokeAsync(serverId, BackupService.class,
                    "dispatchProjectResourcesFile", args,
                    (ret, throwable) -> {
                        if (throwable != null) {
                            reportFailure(taskContext, serverId, new Exception(throwable));
                        } else {
                            reportSuccess(taskContext, serverId);
                            // Updates the progress text with the new completed count out of the
                            // inherited totalServers.
                            taskContext.updateStatusMessage(getUpdateMsg(totalServers));
                        }
                    });

        addServiceCall(future);
    }

    @Override
    protected String getLoggerName() {
        return "EAM.Tasks.SendResources";
    }

    /**
     * Task type registered as "eam"/"sendResource" that creates SendResourceTask instances;
     * allowing the controller as a target is what lets queueOperation reach its local install
     * branch.
     */
    public static class SendResourceTaskType extends AbstractEAMTaskType{

        public SendResourceTaskType(EAMTaskListener taskListener) {
            super("eam", "sendResource",
                "eam.tasks.sendResource",
                true, true, taskListener);
        }

        @Override
        public boolean allowControllerAsTarget() {
            return true;
        }

        @Override
        public Task createInstance(GatewayContext context, ExtensionPointConfig<GatewayTaskConfig, ?> config, String taskName, String resourceName, @Nullable JsonObject retrySettings) {
            // If the settings record is of another class, the cast inside map throws
            // ClassCastException; if there are no settings, the IllegalStateException is thrown.
            SendProjectResourcesTaskSettings settings = config.settings().map(s -> (SendProjectResourcesTaskSettings) s)
                    .orElseThrow(() -> new IllegalStateException("Settings record is not class SendProjectResourceTaskSettings"));

            // Each instance gets a new random UUID.
            return new SendResourceTask(
                    UUID.randomUUID(), settings, getTaskListener(), config.profile(),
                    taskName, resourceName, retrySettings);
        }

        /**
         * Puts PLATFORM first and orders other strings naturally; for example "b", "Platform", "a"
         * sorts to "Platform", "a", "b".
         */
        private static class ResourceComparator implements Comparator<String>{

            @Override
            public int compare(String a, String b) {
                if (Objects.equals(a, PLATFORM)){
                    return -1;
                } else if (Objects.equals(b, PLATFORM)){
                    return 1;
                } else {
                    return a.compareTo(b);
                }
            }
        }
    }
}
