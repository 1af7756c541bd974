/*
 * Exports one project to a JSON temp file, from the local project manager or from a remote agent,
 * then delivers that file to each target gateway. The local controller installs the file directly
 * through its project manager. Agents below platform 8.3 receive it as an intent on their
 * long-wait message queue, and newer agents receive it through an asynchronous BackupService call.
 * When maxConcurrentAgents is positive, a semaphore limits how many uploads run at once;
 * slotHolders records which destinations hold a slot so that reportSuccess or reportFailure gives
 * each slot back exactly once. Temp files are deleted in onCompletion, after the deliveries that
 * read them by path.
 */
package com.garvozo.eam.gateway.tasks.impl.sendproject;

import com.garvozo.eam.SystemProps;
import com.garvozo.eam.gateway.EAMHelper;
import com.garvozo.eam.gateway.module.EAMGatewayHook;
import com.garvozo.eam.gateway.module.controller.agentstatus.Agent;
import com.garvozo.eam.gateway.module.controller.agentstatus.AgentModel;
import com.garvozo.eam.gateway.services.BackupService;
import com.garvozo.eam.gateway.tasks.AbstractEAMTask;
import com.garvozo.eam.gateway.tasks.AbstractEAMTaskType;
import com.garvozo.eam.gateway.tasks.EAMTaskListener;
import com.garvozo.eam.gateway.tasks.GatewayTaskConfig;
import com.garvozo.eam.gateway.tasks.SendProjectResourcesTaskSettings;
import com.garvozo.eam.gateway.tasks.SendProjectTaskSettings;
import com.garvozo.eam.gateway.tasks.api.Task;
import com.garvozo.eam.gateway.tasks.api.TaskContext;
import com.garvozo.ignition.common.BundleUtil;
import com.garvozo.ignition.common.FormatUtil;
import com.garvozo.ignition.common.gson.JsonObject;
import com.garvozo.ignition.common.resourcecollection.NamedManifest;
import com.garvozo.ignition.common.resourcecollection.Resource;
import com.garvozo.ignition.common.resourcecollection.ResourceCollection;
import com.garvozo.ignition.common.resourcecollection.ResourceCollectionInvalidException;
import com.garvozo.ignition.common.resourcecollection.ResourceCollectionNotFoundException;
import com.garvozo.ignition.common.resourcecollection.ResourceId;
import com.garvozo.ignition.common.resourcecollection.RuntimeResourceCollection;
import com.garvozo.ignition.common.resourcecollection.json.ProjectEncoder;
import com.garvozo.ignition.gateway.config.ExtensionPointConfig;
import com.garvozo.ignition.gateway.gan.GatewayNetworkManager;
import com.garvozo.ignition.gateway.model.GatewayContext;
import com.garvozo.ignition.gateway.project.ProjectManager;
import com.garvozo.ignition.gateway.util.GatewayUtils;
import com.garvozo.metro.api.MessageQueue;
import com.garvozo.metro.api.ServerId;
import com.garvozo.metro.api.ServiceManager;
import com.garvozo.metro.api.services.ServiceState;
import com.garvozo.metro.utils.StringUtils;

import java.io.BufferedWriter;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Future;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import org.apache.commons.io.FileUtils;
import org.jetbrains.annotations.Nullable;

/**
 * Task that sends a whole project; the protected constructor lets a subclass reuse the same
 * delivery and slot logic with its own task type, resource settings and intent.
 */
@SuppressWarnings("unchecked")
public class SendProjectTask extends AbstractEAMTask {

    /**
     * Passed to the superclass as the task type and used by SendProjectTaskType to register the
     * type.
     */
    public static final String TASK_TYPE = "sendProject";

    public static final String SRC_PROJ_KEY = "src_proj";
    /**
     * One hour is 3,600,000 ms, which fits in an int; toIntExact would throw rather than wrap if
     * it did not.
     */
    protected static final int DEFAULT_TRANSFER_TIMEOUT_MILLIS = Math.toIntExact(TimeUnit.HOURS.toMillis(1L));
    /**
     * Localized format string filled by getUpdateMsg with the completed count and the total server
     * count.
     */
    private String updateMsg;
    private boolean controllerIsTarget = false;
    private File projOutput = null;
    /**
     * Every exported file is kept here so that onCompletion can delete all of them.
     */
    private final List<File> tempFiles = new ArrayList<>();
    /**
     * A positive value caps concurrent uploads; zero or less turns the semaphore and slotHolders
     * bookkeeping off entirely.
     */
    protected int maxConcurrentAgents;
    /**
     * Holds maxConcurrentAgents permits; one is taken per remote destination before delivery and
     * returned by reportSuccess or reportFailure.
     */
    protected Semaphore semaphore;
    /**
     * A concurrent set, because the queueing loop adds entries while delivery callbacks remove
     * them; remove returning true is what makes a release happen only once per destination.
     */
    protected final Set<ServerId> slotHolders = ConcurrentHashMap.newKeySet();

    private SendProjectTaskSettings projectSettings;
    private SendProjectResourcesTaskSettings resourceSettings;

    public SendProjectTask(
        UUID id,
        SendProjectTaskSettings settings,
        EAMTaskListener taskListener,
        GatewayTaskConfig profile,
        String taskName,
        String resourceName,
        @Nullable JsonObject retrySettings
    ) {
        // The target gateways and groups come from the settings and go to the superclass.
        super(profile, taskName, TASK_TYPE, id, taskListener, settings.getTargetGateways(), settings.getTargetGroups(), resourceName, retrySettings);
        this.projectSettings = settings;
        // Uses the project message key, while the protected constructor uses the resource message
        // key.
        this.updateMsg = BundleUtil.get().getString("eam.tasks.sendproject.update.msg");
        maxConcurrentAgents = settings.getMaxConcurrentAgents();
        semaphore = new Semaphore(maxConcurrentAgents);
        // When the controller is a target, its own address is added to the server list, so
        // queueOperation later reaches the local-install branch for it.
        controllerIsTarget = projectSettings.getControllerIsTargetKey();
        if (controllerIsTarget) {
            handleControllerAsTarget();
        }
    }

    protected SendProjectTask(
        String taskType,
        UUID id,
        SendProjectResourcesTaskSettings settings,
        EAMTaskListener taskListener,
        GatewayTaskConfig profile,
        String taskName,
        String resourceName,
        @Nullable JsonObject retrySettings
    ) {
        // Only resourceSettings is assigned here; projectSettings stays null for instances built
        // through this constructor.
        super(profile, taskName, taskType, id, taskListener, settings.getTargetGateways(), settings.getTargetGroups(), resourceName, retrySettings);
        this.resourceSettings = settings;
        this.updateMsg = BundleUtil.get().getString("eam.tasks.sendResource.update.msg");
        maxConcurrentAgents = settings.getMaxConcurrentAgents();
        semaphore = new Semaphore(maxConcurrentAgents);
        controllerIsTarget = resourceSettings.getControllerIsTargetKey();
        if (controllerIsTarget) {
            handleControllerAsTarget();
        }
    }

    /**
     * Adds this gateway's own network address as an extra target through the superclass.
     */
    private void handleControllerAsTarget() {
        GatewayContext context = EAMGatewayHook.getInstance().getContext();
        var localId = context.getGatewayNetworkManager().getServerAddress();
        manuallyAddServer(localId);
    }

    /**
     * Example: with a format of two number placeholders, 3 completed of 10 servers gives a message
     * containing 3 and 10.
     */
    protected String getUpdateMsg(int servers) {
        return String.format(updateMsg, getCompletedServers(), servers);
    }

    @Override
    protected String getLoggerName() {
        return "EAM.Tasks.SendProject";
    }

    /**
     * Overridable so that a subclass can send a different intent name and class on the legacy
     * path.
     */
    protected String getTargetIntentName() {
        return "sendProject";
    }

    protected Class getTargetIntentClass() {
        return SendProjectIntent.class;
    }

    @Override
    protected void queueOperation(TaskContext context, List<ServerId> servers) throws Exception {
        if (getLogger().isDebugEnabled()) {
            if (maxConcurrentAgents > 0) {
                getLogger().debugf(
                    "Starting transfer of project '%s' to gateways: [%s]. Max concurrent agents=%d",
                    projectSettings.getSourceProject(),
                    servers,
                    maxConcurrentAgents
                );
            } else {
                getLogger().debugf(
                    "Starting transfer of project '%s' to gateways: [%s]",
                    projectSettings.getSourceProject(),
                    servers
                );
            }
        }

        // export the project to a temp file
        try {
            // Recorded before any delivery, so the file is cleaned up even if later steps fail.
            projOutput = exportProjectToTempFile(context);
            tempFiles.add(projOutput);
        } catch (Exception e) {
            for (var s : servers) {
                // No slot is held yet, so the superclass report is used directly and every target
                // is marked failed before the exception propagates.
                super.reportFailure(context, s, e);
            }
            throw e;
        }

        context.updateStatusMessage("Sending project to remote server(s)");
        // handle the controller if present
        String filePath = projOutput.getAbsolutePath();
        ServerId localId = context.getGatewayContext().getGatewayNetworkManager().getServerAddress();
        AgentModel agentModel = EAMGatewayHook.getInstance().getControllerHook().getAgentModel();

        for (var dest : servers) {
            // If this destination is the local controller, process locally
            if (localId.equals(dest)) {
                handleControllerInstall(context, context.getGatewayContext(), filePath);
                continue;
            }
            // Ensure the agent is valid and connected before proceeding
            if (!agentValid(context, agentModel, dest)) {
                continue;
            }
            if (maxConcurrentAgents > 0) {
                // wait up to the transfer timeout for a free upload slot
                long timeoutMillis = getTransferTimeoutMillis();
                // Blocks the queueing loop; destinations are processed strictly one after another
                // while they wait for slots.
                boolean acquired = semaphore.tryAcquire(timeoutMillis, TimeUnit.MILLISECONDS);
                if (!acquired) {
                    // Minutes are computed by integer division: 3,600,000 ms gives 60, and 90,000
                    // ms gives 1.
                    Exception e = new Exception(
                        String.format(
                            "Send project task could not reserve upload slot after waiting %d minutes",
                            timeoutMillis / 1000 / 60
                        )
                    );
                    // The destination is not in slotHolders yet, so this reportFailure releases
                    // nothing.
                    super.reportFailure(context, dest, e);
                    continue;
                }
                getLogger().debugf(
                    "Upload slot reserved, send project task will now begin. %d upload slot(s) remain.",
                    semaphore.availablePermits()
                );
                // Added only after a permit is acquired and before delivery starts, so any
                // callback that follows finds the entry and returns the permit.
                slotHolders.add(dest);
            }

            // Choose transport based on the agent's platform version
            Agent agent = agentModel.getAgent(dest, false);
            // Agents that do not meet platform 8.3 use the intent path, and the rest use the
            // service path.
            boolean isLegacy = !EAMHelper.isMinPlatformVersion(agent, 8, 3);
            if (isLegacy) {
                deliverViaLegacyIntent(context, dest, filePath);
            } else {
                deliverViaService(context, dest, filePath);
            }
        }

        getLogger().debugf("Project queued for send to gateways: %s", servers);
    }

    /**
     * Legacy delivery using the Intents API.
     */
    private void deliverViaLegacyIntent(TaskContext taskContext, ServerId serverId, String filePath) {
        // Looks up the destination's "longWaitQueue"; an empty Optional fails the destination,
        // which also releases its slot if one is held.
        GatewayContext gatewayContext = taskContext.getGatewayContext();
        Optional<MessageQueue> queueOpt = gatewayContext
                .getGatewayNetworkManager()
                .getServer(serverId)
                .getQueue("longWaitQueue");
        if (queueOpt.isEmpty()) {
            reportFailure(taskContext, serverId, new Exception("longWaitQueue is not available"));
            return;
        }

        MessageQueue longWaitQueue = queueOpt.get();
        // Send the message to the queue
        Future<?> future = EAMHelper.queueSend(
            getTargetIntentName(),
            getTargetIntentClass(),
            longWaitQueue,
            new SendProjectIntent.ProjectTransport(filePath),
            0,
            (b, t) -> {
                // Null, false or a throwable counts as failure; a cancellation reports nothing at
                // all, and a non-Exception throwable or a plain false result is wrapped in a new
                // Exception.
                if (b == null || t != null || Boolean.FALSE.equals(b)) {
                    if (!(t instanceof CancellationException)) {
                        reportFailure(taskContext, serverId, t instanceof Exception ? (Exception) t
                            : new Exception("Legacy agent did not report a successful send", t));
                    }
                } else {
                    reportSuccess(taskContext, serverId);
                    // totalServers comes from the superclass and gives the denominator of the
                    // progress message.
                    taskContext.updateStatusMessage(getUpdateMsg(totalServers));
                }
            }
        );
        // The future is registered with the superclass alongside the other pending calls.
        addServiceCall(future);
    }

    /**
     * New delivery using the Services API.
     */
    private void deliverViaService(TaskContext taskContext, ServerId serverId, String filePath) {
        GatewayContext gwContext = taskContext.getGatewayContext();
        // The path and the destination id are the arguments passed to the remote BackupService
        // method dispatchProjectFile.
        Object[] args = {filePath, serverId};
        Future<?> f = gwContext.getGatewayNetworkManager()
                .getServiceManager()
                .invokeAsync(serverId, BackupService.class, "dispatchProjectFile", args,
                        (ret, throwable) -> {
                            // Any throwable, cancellation included, is wrapped and reported as a
                            // failure.
                            if (throwable != null) {
                                reportFailure(taskContext, serverId, new Exception(throwable));
                            } else {
                                reportSuccess(taskContext, serverId);
                                taskContext.updateStatusMessage(getUpdateMsg(totalServers));
                            }
                        }
                );
        addServiceCall(f);
    }

    @Override
    protected void onCompletion(TaskContext context) {
        super.onCompletion(context);
        // The temp file is removed only after the task completes, because deliveries read it by
        // path. Each run's export is removed; deleteQuietly ignores a missing file.
        tempFiles.forEach(FileUtils::deleteQuietly);
    }

    @Override
    protected void reportSuccess(TaskContext context, ServerId id) {
        // reportSuccess and reportFailure are the points where an upload slot is given back, so
        // every outcome path that took a slot must go through them.
        if (maxConcurrentAgents > 0 && slotHolders.remove(id)) {
            semaphore.release();
            getLogger().debugf(
                "Upload slot released after success. %d upload slot(s) are available.",
                semaphore.availablePermits()
            );
        }
        super.reportSuccess(context, id);
    }

    /**
     * Mirrors reportSuccess, so a duplicate report for the same destination releases its permit
     * only once.
     */
    @Override
    protected void reportFailure(TaskContext context, ServerId id, Exception e) {
        if (maxConcurrentAgents > 0 && slotHolders.remove(id)) {
            semaphore.release();
            getLogger().debugf(
                "Upload slot released after failure. %d upload slot(s) are available.",
                semaphore.availablePermits()
            );
        }
        super.reportFailure(context, id, e);
    }

    /**
     * Parses the exported file and creates or replaces the project locally; it reports through the
     * superclass because the controller never holds a slot.
     */
    protected void handleControllerInstall(TaskContext taskContext, GatewayContext gwContext, String projFilePath) {
        var localId = gwContext.getGatewayNetworkManager().getServerAddress();

        // read in the project file
        ResourceCollection project;
        try {
            File projectFile = new File(projFilePath);
            project = EAMHelper.processProjectFile(projectFile);
        } catch (Exception e) {
            super.reportFailure(taskContext, localId, e);
            return;
        }

        try {
            gwContext.getProjectManager().createOrReplace(
                project.getName(),
                project.getManifest(),
                project.getResources()
            );
        } catch (Exception e) {
            super.reportFailure(taskContext, localId, e);
            return;
        }

        super.reportSuccess(taskContext, localId);
    }

    /**
     * A blank gateway or "__local__" reads the project from this gateway's project manager and
     * validates it; any other value fetches it from that agent over the long-wait call.
     */
    protected RuntimeResourceCollection getProjectToExport(
        TaskContext context,
        String project,
        String selectedGateway,
        boolean flattenInherited
    ) throws IllegalArgumentException, IOException, ResourceCollectionInvalidException, ResourceCollectionNotFoundException {
        ProjectManager projectManager = context.getGatewayContext().getProjectManager();
        RuntimeResourceCollection p;
        if (StringUtils.isBlank(selectedGateway) || "__local__".equals(selectedGateway)) {
            p = projectManager
                .find(project, 7)
                .orElseThrow(() -> new ResourceCollectionNotFoundException(project))
                .validateOrThrow();
        } else {
            p = getRemoteProject(project, selectedGateway, true);
        }

        // Flattening pulls resources inherited from parent projects into the project itself.
        // Example: resource path "a/b" from a parent collection becomes ResourceId(project,
        // "a/b"). When two resources share a path, the later one in iteration order overwrites the
        // earlier.
        if (flattenInherited) {
            Map<ResourceId, Resource> remappedResources = new HashMap<>();
            for (Resource r : p.getResources()) {
                if (!r.getResourceId().getResourceCollectionName().equals(project)) {
                    ResourceId replacementId = new ResourceId(project, r.getResourceId().getResourcePath());
                    Resource replacement = r.copy(
                        resource -> resource.setResourceId(replacementId)
                    );
                    remappedResources.put(replacementId, replacement);
                } else {
                    remappedResources.put(r.getResourceId(), r);
                }
            }

            // Clearing the parent makes the exported manifest stand alone, because the inherited
            // resources are now part of it.
            var flattened = p.getManifest().copy(
                manifest -> manifest.setParent(null)
            );
            NamedManifest namedManifest = new NamedManifest(project, flattened);
            p = new RuntimeResourceCollection(List.of(namedManifest), remappedResources);
        } else {
            // Without flattening, only resources whose collection name equals the project are
            // kept, and the manifest is left unchanged, parent included.
            Map<ResourceId, Resource> resources =
                p.getAllResources().entrySet().stream()
                    .filter(r -> Objects.equals(project, r.getKey().getResourceCollectionName()))
                    .collect(Collectors.toMap(Map.Entry::getKey, Map.Entry::getValue));
            NamedManifest namedManifest = new NamedManifest(project, p.getManifest());
            p = new RuntimeResourceCollection(List.of(namedManifest), resources);
        }

        return p;
    }

    /**
     * Writes the chosen project as UTF-8 JSON into the gateway temp directory and returns the
     * file; the caller owns deleting it.
     */
    protected File exportProjectToTempFile(TaskContext context) throws IOException {
        long start = System.currentTimeMillis();
        context.updateStatusMessage("Writing project to temporary file...");

        // get the project object
        RuntimeResourceCollection p;
        try {
             p = getProjectToExport(
                 context,
                 projectSettings.getSourceProject(),
                 projectSettings.getSelectedGateway(),
                 projectSettings.getFlattenProjectsKey()
             );
        }  catch (Exception e) {
            // Any retrieval error becomes an IOException that carries the original message and
            // the cause.
            throw new IOException(String.format("Failed to retrieve project %s", e.getMessage()), e);
        }

        // create a file to write it to
        File f = GatewayUtils.getSubFile(
            context.getGatewayContext().getSystemManager().getTempDir(),
            String.format("%s_%s.proj", p.getName(), System.currentTimeMillis())
        );

        if (f.exists()) {
            getLogger().debugf("The file '%s' already exists, will attempt to delete it.", f);
            if (!f.delete())
                throw new IOException(String.format("Unable to delete file '%s'", f));
        }

        // write it to the file
        String json = ProjectEncoder.get().resourceCollectionToJson(p);
        try (BufferedWriter writer = Files.newBufferedWriter(f.toPath(), StandardCharsets.UTF_8)) {
            writer.write(json);
        } catch (Exception e) {
            // Logged here and rethrown, so queueOperation marks every target as failed.
            getLogger().error("Error writing temporary project file: ", e);
            throw e;
        }

        getLogger().debugf(
            "Successfully wrote project '%s' to file '%s' in %s",
            p.getName(),
            f,
            FormatUtil.formatDurationSince(start)
        );
        return f;
    }

    /**
     * Static so that it can be called without a task. It needs the agent to be known and running
     * and its BackupService to be Available, and throws IOException otherwise.
     */
    public static RuntimeResourceCollection getRemoteProject(String project, String selectedGateway, boolean useLongWaitQueue) throws IOException {
            GatewayNetworkManager gm = EAMGatewayHook.getInstance().getContext().getGatewayNetworkManager();
            ServiceManager sm = gm.getServiceManager();
            AgentModel agentModel = EAMGatewayHook.getInstance().getControllerHook().getAgentModel();
            ServerId id = ServerId.fromString(selectedGateway);
            Agent agent = agentModel.getAgent(id, false);
            if (agent != null && agent.isRunning() && sm.getRemoteServiceState(id, BackupService.class) == ServiceState.Available) {
                List<String> projects = null;
                // The flag only chooses between the long-wait and normal service calls; both
                // return JSON strings for the requested names.
                if (useLongWaitQueue) {
                    projects = sm.getService(id, BackupService.class).get().getProjectsLongWait(Arrays.asList(project));
                } else {
                    projects = sm.getService(id, BackupService.class).get().getProjects(Arrays.asList(project));
                }
                // An empty result means the agent has no such project, and only the first entry is
                // decoded.
                if (projects.isEmpty()) {
                    throw new IllegalArgumentException(String.format("Project '%s' does not exist on agent '%s'.", project, selectedGateway));
                }
                return ProjectEncoder.get().resourceCollectionFromJson(projects.get(0));
            } else {
                throw new IOException(String.format("Project '%s' could not be retrieved from agent '%s'", project, selectedGateway));
            }
    }

    /**
     * Read from a system property on each call, so a change to the property applies to later
     * waits.
     */
    protected int getTransferTimeoutMillis() {
        return SystemProps.TASK_SEND_PROJECT_TIMEOUT.getValue();
    }

    /**
     * Returns false when the destination should be skipped. The running check reports its own
     * failure, while an unavailable agent returns false without a report here.
     */
    protected boolean agentValid(TaskContext context, AgentModel agentModel, ServerId s) {
        Agent agent = agentModel.getAgent(s, false);
        if (!isAgentAvailable(context, s)) {
            return false;
        }
        if (!agent.isRunning()) {
            super.reportFailure(context, s, new Exception(String.format("Agent '%s' is currently not connected", s.getServerName())));
            return false;
        }
        return true;
    }

    /**
     * Factory registered under the "eam" module that turns stored task configuration into
     * SendProjectTask instances.
     */
    public static class SendProjectTaskType extends AbstractEAMTaskType {

        public SendProjectTaskType(EAMTaskListener taskListener) {
            super("eam", SendProjectTask.TASK_TYPE, "eam.tasks.sendProject", true, true, taskListener);
        }


        @Override
        public Task createInstance(GatewayContext context, ExtensionPointConfig<GatewayTaskConfig, ?> config, String taskName, String resourceName, @Nullable JsonObject retrySettings) {
            // Missing settings raise IllegalStateException; present settings are cast to
            // SendProjectTaskSettings.
            SendProjectTaskSettings settings = config.settings()
                .map(s -> (SendProjectTaskSettings) s)
                .orElseThrow(() -> new IllegalStateException("Settings record is not class SendProjectTaskSettings"));

            // Each created instance gets a fresh random id.
            return new SendProjectTask(
                UUID.randomUUID(),
                settings,
                getTaskListener(),
                config.profile(),
                taskName,
                resourceName,
                retrySettings
            );
        }
        /**
         * Lets this task type include the controller itself among its targets, which the
         * controllerIsTarget setting then uses.
         */
        @Override
        public boolean allowControllerAsTarget() {
            return true;
        }
    }
    
}
