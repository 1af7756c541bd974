/*
 * Sends a chosen subset of one project's resources from this gateway to agent gateways and
 * installs them under a target project. queueOperation reads the source project, target project
 * and resource ids from the JSON settings, and adds each selected resource's parent folders. It
 * writes the result to a temp zip. For this gateway's own id it installs the list directly; for
 * each connected agent it queues a SendResourceIntent carrying the zip path. Per-server results
 * flow through reportSuccess and reportFailure, and the nested task type builds the setup wizard
 * and the summary shown for a configured task.
 */
package com.garvozo.eam.gateway.tasks.impl.sendresources;

import com.garvozo.eam.gateway.EAMHelper;
import com.garvozo.eam.gateway.module.EAMGatewayHook;
import com.garvozo.eam.gateway.module.controller.agentstatus.Agent;
import com.garvozo.eam.gateway.module.controller.agentstatus.AgentModel;
import com.garvozo.eam.gateway.tasks.AbstractEAMTaskType;
import com.garvozo.eam.gateway.tasks.BasicEAMTaskSettingsRecord;
import com.garvozo.eam.gateway.tasks.EAMTaskListener;
import com.garvozo.eam.gateway.tasks.JSONKeyValueSettings;
import com.garvozo.eam.gateway.tasks.impl.ReadValueSettings;
import com.garvozo.eam.gateway.tasks.impl.sendproject.SendProjectIntent;
import com.garvozo.eam.gateway.tasks.impl.sendproject.SendProjectTask;
import com.garvozo.eam.gateway.tasks.web.EAMTaskSummaryPanel.SummaryItem;
import com.garvozo.eam.gateway.tasks.web.SelectProjectStep;
import com.garvozo.eam.gateway.tasks.web.SelectResourceStep;
import com.garvozo.eam.gateway.tasks.web.SelectSourceGatewayStep;
import com.garvozo.ignition.common.BundleUtil;
import com.garvozo.ignition.common.gson.Gson;
import com.garvozo.ignition.common.project.Project;
import com.garvozo.ignition.common.project.ProjectFileUtil;
import com.garvozo.ignition.common.project.RuntimeProject;
import com.garvozo.ignition.common.project.resource.ProjectResource;
import com.garvozo.ignition.common.project.resource.ProjectResourceId;
import com.garvozo.ignition.common.project.resource.ResourcePath;
import com.garvozo.ignition.gateway.localdb.persistence.PersistentRecord;
import com.garvozo.ignition.gateway.localdb.persistence.RecordMeta;
import com.garvozo.ignition.gateway.localdb.persistence.ReferenceField;
import com.garvozo.ignition.gateway.model.GatewayContext;
import com.garvozo.ignition.gateway.tasks.GatewayTaskRecord;
import com.garvozo.ignition.gateway.tasks.Task;
import com.garvozo.ignition.gateway.tasks.TaskContext;
import com.garvozo.ignition.gateway.util.GatewayUtils;
import com.garvozo.metro.api.MessageQueue;
import com.garvozo.metro.api.ServerId;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.CancellationException;
import java.util.concurrent.Future;
import java.util.stream.Collectors;

import org.apache.wicket.extensions.wizard.WizardModel;
import org.apache.wicket.model.IModel;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Task for sending project resources to remote Agents.
 */
public class SendResourceTask extends SendProjectTask {
    /**
     * Settings key for a JSON array of serialized ProjectResourceId strings; the resource wizard
     * step writes it, and queueOperation and the summary read it.
     */
    public static final String RESOURCES_KEY = "res";
    /**
     * Settings key for the destination project name; every copied resource is retagged with this
     * project name before export.
     */
    public static final String TARGET_PROJ_KEY = "target_proj";
    /**
     * Settings key for an optional JSON array of objects that pair a resource id string with a
     * display name; only the summary reads it.
     */
    public static final String RESOURCE_INFO_KEY = "resourceInfoKey";
    public static final String RESINFO_ID_KEY = "resourceInfoIdKey";
    public static final String RESINFO_NAME_KEY = "resourceInfoNameKey";
    public static final String RESINFO_TYPE_KEY = "resourceInfoTypeKey";
    public static final String TASK_TYPE = "sendResource";
    /**
     * Localized format text that getUpdateMsg fills with the completed server count and the total
     * server count.
     */
    private final String updateMsg = BundleUtil.get().getString("eam.tasks.sendResource.update.msg");


    /**
     * get everything initialized for the task.
     *
     * @param id       - the unique identifier of the task
     * @param settings - the settings record containing the task configuration
     */
    @Deprecated
    public SendResourceTask(UUID id, BasicEAMTaskSettingsRecord settings, EAMTaskListener taskListener) {
        // Form without a gateway task name; createInstance uses the other constructor.
        super(TASK_TYPE, id, settings, taskListener);
    }

    /**
     * get everything initialized for the task.
     *
     * @param id       - the unique identifier of the task
     * @param settings - the settings record containing the task configuration
     * @param name     - the gateway task name
     */
    public SendResourceTask(UUID id, BasicEAMTaskSettingsRecord settings, EAMTaskListener taskListener, String name) {
        super(TASK_TYPE, id, settings, taskListener, name);
    }

    @Override
    protected String getUpdateMsg(int totalServers) {
        return String.format(updateMsg, getCompletedServers(), totalServers);
    }

    @Override
    protected String getTargetIntentName() {
        // Must match the receiving intent's name so that the queued message reaches
        // SendResourceIntent.
        return SendResourceIntent.SENDRES_NAME;
    }

    @Override
    protected Class getTargetIntentClass() {
        return SendResourceIntent.class;
    }

    @Override
    protected void handleControllerInstall(TaskContext taskContext, GatewayContext gwContext, String projFilePath) {
        ServerId localId = gwContext.getGatewayAreaNetworkManager().getServerAddress();
        Project project;
        try {
            File projectFile = new File(projFilePath);
            project = EAMHelper.processProjectFile(projectFile);
        } catch (Exception e) {
            reportFailure(taskContext, localId, e);
            return;
        }

        try {
            // Keeps only resources whose project name equals the file's project name; resources
            // carrying any other project name are not installed here.
            List<ProjectResource> resources = project.getAllResources().values().stream()
                    .filter(r -> Objects.equals(project.getName(), r.getProjectName()))
                    .collect(Collectors.toList());
            EAMHelper.installProjectResources(gwContext, project.getName(), resources);
        } catch (Exception e) {
            reportFailure(taskContext, localId, e);
            return;
        }

        reportSuccess(taskContext, localId);
    }

    /**
     * Installs an already expanded resource list into localProject on this gateway. queueOperation
     * uses it when the local server is a target, so no zip transfer is needed.
     */
    protected void installFromRemoteProject(TaskContext taskContext,
                                            GatewayContext gwContext,
                                            List<ProjectResource> resources,
                                            String localProject) {

        ServerId localId = gwContext.getGatewayAreaNetworkManager().getServerAddress();
        try {
            EAMHelper.installProjectResources(gwContext, localProject, resources);
        } catch (Exception e) {
            reportFailure(taskContext, localId, e);
            return;
        }

        reportSuccess(taskContext, localId);
    }

    @Override
    protected void queueOperation(final TaskContext context, List<ServerId> servers) throws Exception {
        // Settings are read as JSON key/values; src_proj and the target project key hold plain
        // project-name strings set by the wizard steps.
        JSONKeyValueSettings settings = (JSONKeyValueSettings) getSettingsRecord();
        String srcProj = (String) settings.get("src_proj");
        String dstProj = (String) settings.get(TARGET_PROJ_KEY);
        getLogger().debugf("Starting transfer of resources from project '%s' to gateways: [%s]",
                settings.get("src_proj"), servers);

        // Adds the servers already completed to those queued now. For example, 2 finished earlier
        // and 3 in this call give 5, which the progress message uses as its total.
        int totalServers = getCompletedServers() + servers.size();
        setCompletedIncrement(totalServers);

        RuntimeProject project;
        try {
            // If the source project cannot be loaded, every target is marked failed before the
            // exception is rethrown, so each server gets a result.
            project = getProjectToExport(context, settings);
        } catch (Exception e) {
            for (ServerId s : servers) {
                reportFailure(context, s, e);
            }
            throw e;
        }

        context.updateStatusMessage("Sending project resources to remote server(s)");

        JSONArray resIds = (JSONArray) settings.get(RESOURCES_KEY);
        List<ProjectResource> resources = new ArrayList<>();
        try {
            // A null id array skips the loop and ends in the empty-list exception below.
            if (resIds != null) {
                Gson gson = new Gson();
                for (int i = 0; i < resIds.length(); i++) {
                    ProjectResourceId id = gson.fromJson(resIds.getString(i), ProjectResourceId.class);
                    // Rebuilds the lookup path from the id's resource type and plain path; an id
                    // whose resource is not found in the project is skipped without error.
                    ResourcePath resourcePath = new ResourcePath(id.getResourceType(), id.getResourcePath().getPath());
                    ProjectResource resource = project.getResource(resourcePath).orElse(null);
                    if (resource != null) {
                        ResourcePath selectedPath = resource.getResourcePath();
                        // Deduplicates by path, so a resource selected twice, or already added as
                        // a parent, appears once; each copy is retagged with the target project
                        // name.
                        if (resources.stream().noneMatch(r -> r.getResourcePath().equals(selectedPath))) {
                            resources.add(resource.copy(b -> b.setProjectName(dstProj)));
                        }

                        // include the entire resource hierarchy up to the module scope
                        do {
                            ResourcePath parentPath = resource.getResourcePath().getParent();
                            resource = project.getResource(parentPath).orElse(null);
                            if (resource != null) {
                                ResourcePath foundPath = resource.getResourcePath();
                                if (resources.stream().noneMatch(r -> r.getResourcePath().equals(foundPath))) {
                                    resources.add(resource.copy(b -> b.setProjectName(dstProj)));
                                }
                            }
                        } while (resource != null && !resource.isModuleFolder());
                    }
                }
            }
        } catch (Exception e) {
            // Any parse or lookup error in the loop is rewrapped, so a malformed id string
            // surfaces as an invalid-settings error.
            throw new IllegalArgumentException("Invalid settings for send resource task caused error.", e);
        }
        // Reached when no ids were given or none of them resolved to a resource in the source
        // project.
        if (resources.size() == 0) {
            throw new IllegalArgumentException(
                String.format("No resources specified or found for ids '%s' under project '%s'", resIds, srcProj));
        }

        // Sorting by path gives the zip an order that does not depend on the order of selection.
        resources.sort(Comparator.comparing(ProjectResource::getResourcePath));

        // The zip is named from the project name and the current milliseconds, in the gateway temp
        // dir. An existing file with that name is deleted first, and a failed delete aborts the
        // send.
        File resourceZip = GatewayUtils.getSubFile(context.getGatewayContext()
                                                       .getSystemManager()
                                                       .getTempDir(),
                                                   String.format("%s_%s.zip",
                                                                 project.getName(),
                                                                 System.currentTimeMillis()));

        if (resourceZip.exists()) {
            getLogger().debugf("The file '%s' already exists, will attempt to delete it.", resourceZip);
            if (!resourceZip.delete()) {
                throw new Exception(String.format("Unabled to delete file '%s'", resourceZip));
            }
        }

        // Writes the source project's manifest together with only the selected resources;
        // try-with-resources closes the stream even if the export throws.
        try (FileOutputStream fos = new FileOutputStream(resourceZip)) {
            ProjectFileUtil.exportToZip(project.getManifest(), resources, fos);
            fos.flush();
        }

        ServerId localId = context.getGatewayContext().getGatewayAreaNetworkManager().getServerAddress();
        AgentModel agentModel = EAMGatewayHook.getInstance().getControllerHook().getAgentModel();
        for (ServerId s : servers) {
            // The local gateway gets the in-memory list installed directly rather than the zip.
            if (localId.equals(s)) {
                installFromRemoteProject(context, context.getGatewayContext(), resources, dstProj);
                continue;
            }

            Agent agent = agentModel.getAgent(s, false);
            // Agents unknown to the agent model, or not running, fail at once instead of being
            // queued.
            if (agent == null || !agent.isRunning()) {
                reportFailure(
                    context, s, new Exception(String.format("Agent '%s' is currently not connected", s.getServerName())));
                continue;
            }

            // Agents below platform version 8.0 are rejected before any message is sent.
            if (!EAMHelper.isMinPlatformVersion(agent, 8, 0)) {
                reportFailure(
                        context, s, new Exception("Agent platform version must be 8.0 or later to send project resources"));
                continue;
            }

            // The transfer goes through the remote server's long wait queue; without one, that
            // server fails and the loop moves on.
            Optional<MessageQueue> queueOpt = context.getGatewayContext()
                    .getGatewayAreaNetworkManager()
                    .getServer(s)
                    .getQueue("longWaitQueue");

            if (queueOpt.isEmpty()) {
                reportFailure(context, s, new Exception("longWaitQueue is not available"));
                continue;
            }

            MessageQueue longWaitQueue = queueOpt.get();
            // Sends the zip path and target project name, which the receiving intent uses to read
            // the file and choose the install project; addServiceCall tracks the returned future.
            Future<?> future = EAMHelper.queueSend(getTargetIntentName(),
                    getTargetIntentClass(),
                    longWaitQueue,
                    new SendProjectIntent.ProjectTransport(resourceZip.getPath(), dstProj),
                    0,
                    (b, t) -> {
                        // A null or FALSE result, or any throwable, counts as failure; a FALSE
                        // result with no throwable is reported as a generic exception with a null
                        // cause. Cancellation is ignored, so a cancelled send reports neither
                        // success nor failure for that server.
                        if (b == null || t != null || Boolean.FALSE.equals(b)) {
                            if (t instanceof CancellationException) {
                                // swallow Cancellation exceptions
                            } else {
                                reportFailure(context, s, t instanceof Exception ? (Exception) t
                                    : new Exception("Agent did not report a successful send", t));
                            }
                        } else {
                            // Each success refreshes the status text with the running completed
                            // count against totalServers.
                            reportSuccess(context, s);
                            context.updateStatusMessage(getUpdateMsg(totalServers));
                        }
                    });

            addServiceCall(future);
        }
        getLogger().debugf("Project resources queued for send to gateways: %s", servers);
    }

    @Override
    protected String getLoggerName() {
        return "EAM.Tasks.SendResources";
    }

    /**
     * The task type for this task
     */
    public static class SendResourceTaskType extends AbstractEAMTaskType {

        public SendResourceTaskType(EAMTaskListener taskListener) {
            super(TASK_TYPE, "eam.tasks.sendResource", true, true, taskListener);
        }

        @Override
        public boolean allowControllerAsTarget() {
            // Lets the controller gateway itself be picked as a target, which queueOperation
            // handles through the local install path.
            return true;
        }

        /**
         * Creates a new instance of this task configured with the given settings record.
         *
         * @param context - the gateway context
         * @param record  - the tasks settings record.
         */
        public Task createInstance(GatewayContext context, GatewayTaskRecord record) {
            // Each instance gets a fresh random id and the settings record found for the given
            // gateway task record.
            return new SendResourceTask(UUID.randomUUID(), (BasicEAMTaskSettingsRecord) findProfileSettingsRecord(context, record), getTaskListener(), record.getName());
        }

        @Override
        public void buildWizardModel(final WizardModel model,
                                     final IModel<? extends List<? extends PersistentRecord>> dataModel) {
            // After the parent's steps come source gateway, source project, resources, target
            // project and summary. The resource step reads the project stored under src_proj, so
            // the source project step must come before it; AgentProjectModel supplies the target
            // choices.
            super.buildWizardModel(model, dataModel);

            // Select source gateway
            model.add(new SelectSourceGatewayStep(dataModel));

            // Select source project
            model.add(new SelectProjectStep(dataModel,
                                            null,
                                            "eam.tasks.sendResource.SelectSourceProject",
                                            "src_proj",
                                            false));

            // Select resources
            model.add(new SelectResourceStep(dataModel, "src_proj", RESOURCES_KEY));

            // Select target project
            model.add(new SelectProjectStep(dataModel,
                                            new AgentProjectModel(dataModel),
                                            "eam.tasks.sendResource.SelectTargetProject",
                                            TARGET_PROJ_KEY,
                                            true));

            // Summary
            super.addWizardSummary(model, dataModel, getSummaryItems());
        }

        public RecordMeta<? extends PersistentRecord> getSettingsRecordType() {
            // Task settings live in the basic EAM settings record, which is linked to the gateway
            // task record through its Profile field.
            return BasicEAMTaskSettingsRecord.META;
        }

        public ReferenceField<GatewayTaskRecord> getSettingsRecordForeignKey() {
            return BasicEAMTaskSettingsRecord.Profile;
        }

        @Override
        public List<SummaryItem> getSummaryItems() {
            // Each item pairs a localized label with the settings key its value is read from.
            List<SummaryItem> summaryItems = new ArrayList<>();
            SummaryItem controllerAsTarget = new SummaryItem(BundleUtil.get().getStringLenient("eam.tasks.controllerIsTarget"));
            controllerAsTarget.setJsonKey("controllerIsTargetKey");
            summaryItems.add(controllerAsTarget);

            SummaryItem sourceGateway = new SummaryItem(BundleUtil.get().getStringLenient("eam.tasks.sendProject.SourceGateway"));
            sourceGateway.setJsonKey("selectedGateway");
            summaryItems.add(sourceGateway);

            SummaryItem sourceProject = new SummaryItem(BundleUtil.get().getStringLenient("eam.tasks.sendResource.SourceProject"));
            sourceProject.setJsonKey("src_proj");
            summaryItems.add(sourceProject);

            SummaryItem targetProject = new SummaryItem(BundleUtil.get()
                                                                .getStringLenient("eam.tasks.sendResource.TargetProject"));
            targetProject.setJsonKey(TARGET_PROJ_KEY);
            summaryItems.add(targetProject);

            // This item shows display names for the stored resource ids instead of the raw id
            // strings.
            SummaryItem resources = new SummaryItem(BundleUtil.get().getStringLenient("eam.tasks.sendResource.ResourcesToSend")) {
                @Override
                public String mapValue(ReadValueSettings settings) throws Exception {
                    StringBuffer buffer = new StringBuffer();
                    String jsonKey = getJsonKey();
                    JSONArray resIds = (JSONArray) settings.get(jsonKey);
                    JSONArray resInfos = (JSONArray) settings.get(RESOURCE_INFO_KEY);

                    // With no stored resource info, the raw JSON id array is shown as is.
                    if (resInfos == null) {
                        return resIds.toString();
                    } else {
                        // Build the resource info map for quick retrieval.
                        Gson gson = new Gson();
                        // Maps each parsed id to its display name so the selected ids can be
                        // looked up in the loop below.
                        HashMap<ProjectResourceId, String> map = new HashMap<>();

                        for (int i = 0; i < resInfos.length(); i++) {
                            JSONObject json = resInfos.getJSONObject(i);
                            String idStr = json.getString(RESINFO_ID_KEY);
                            ProjectResourceId id = gson.fromJson(idStr, ProjectResourceId.class);
                            String name = json.getString(RESINFO_NAME_KEY);
                            map.put(id, name);
                        }

                        // Joins names with a comma and space in selection order; ids with names X
                        // and Y give "X, Y".
                        for (int i = 0; i < resIds.length(); i++) {
                            ProjectResourceId id = gson.fromJson(resIds.getString(i), ProjectResourceId.class);
                            String resourcePath = map.get(id);

                            if (buffer.length() > 0) {
                                buffer.append(", ");
                            }
                            buffer.append(resourcePath);
                        }

                        return buffer.toString();
                    }
                }
            };
            resources.setJsonKey(RESOURCES_KEY);
            resources.setRequiresMapping(true);
            summaryItems.add(resources);
            return summaryItems;
        }
    }
}
