/*
 * Exports a project to a temporary JSON file and delivers it to a set of target gateways,
 * installing it directly when the local gateway is one of the targets. queueOperation drives the
 * flow: getProjectToExport picks a local or remote source project and may flatten inherited
 * resources, exportProjectToTempFile serializes it, then each target is checked (agent connected,
 * platform 8.0 or later, longWaitQueue present) before an asynchronous send whose callback reports
 * success or failure. The temporary file is kept in instance state and deleted in onCompletion.
 * The nested task type builds the configuration wizard and creates task instances from stored task
 * records.
 */
package com.garvozo.eam.gateway.tasks.impl.sendproject;

import com.garvozo.eam.gateway.EAMHelper;
import com.garvozo.eam.gateway.module.EAMGatewayHook;
import com.garvozo.eam.gateway.module.controller.agentstatus.Agent;
import com.garvozo.eam.gateway.module.controller.agentstatus.AgentModel;
import com.garvozo.eam.gateway.services.BackupService;
import com.garvozo.eam.gateway.tasks.AbstractEAMTask;
import com.garvozo.eam.gateway.tasks.AbstractEAMTaskType;
import com.garvozo.eam.gateway.tasks.BasicEAMTaskSettingsRecord;
import com.garvozo.eam.gateway.tasks.EAMTaskListener;
import com.garvozo.eam.gateway.tasks.JSONKeyValueSettings;
import com.garvozo.eam.gateway.tasks.web.EAMTaskSummaryPanel;
import com.garvozo.eam.gateway.tasks.web.SelectProjectStep;
import com.garvozo.eam.gateway.tasks.web.SelectSourceGatewayStep;
import com.garvozo.ignition.common.BundleUtil;
import com.garvozo.ignition.common.FormatUtil;
import com.garvozo.ignition.common.project.NamedManifest;
import com.garvozo.ignition.common.project.Project;
import com.garvozo.ignition.common.project.ProjectInvalidException;
import com.garvozo.ignition.common.project.ProjectManifest;
import com.garvozo.ignition.common.project.ProjectNotFoundException;
import com.garvozo.ignition.common.project.RuntimeProject;
import com.garvozo.ignition.common.project.RuntimeProjectJsonSerializer;
import com.garvozo.ignition.common.project.resource.ProjectResource;
import com.garvozo.ignition.common.project.resource.ProjectResourceId;
import com.garvozo.ignition.gateway.gan.GatewayNetworkManager;
import com.garvozo.ignition.gateway.localdb.persistence.PersistentRecord;
import com.garvozo.ignition.gateway.localdb.persistence.RecordMeta;
import com.garvozo.ignition.gateway.localdb.persistence.ReferenceField;
import com.garvozo.ignition.gateway.model.GatewayContext;
import com.garvozo.ignition.gateway.project.ProjectManager;
import com.garvozo.ignition.gateway.tasks.GatewayTaskRecord;
import com.garvozo.ignition.gateway.tasks.Task;
import com.garvozo.ignition.gateway.tasks.TaskContext;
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
import java.util.UUID;
import java.util.concurrent.CancellationException;
import java.util.concurrent.Future;
import java.util.stream.Collectors;

import org.apache.commons.io.FileUtils;
import org.apache.wicket.extensions.wizard.WizardModel;
import org.apache.wicket.model.IModel;

/**
 * projOutput is only set once queueOperation has exported the project, so onCompletion can run
 * with it still null; FileUtils.deleteQuietly accepts null and simply returns false.
 */
public class SendProjectTask extends AbstractEAMTask {

    /**
     * Serves both as the task type passed to the base constructor and as the identifier registered
     * by SendProjectTaskType.
     */
    public static final String TASK_TYPE = "sendProject";
    /**
     * Settings key holding the source project name; it is read in getProjectToExport and also
     * given to the project wizard step and the summary item, so all three must agree.
     */
    public static final String SRC_PROJ_KEY = "src_proj";

    /**
     * Format string from the resource bundle; getUpdateMsg fills it with the completed count
     * followed by the total.
     */
    private final String updateMsg;
    private boolean controllerIsTarget = false;
    /**
     * Absolute path of this file is what is sent to agents and read back for a local install, so
     * it must stay on disk until onCompletion.
     */
    private File projOutput = null;
    private final List<File> tempFiles = new ArrayList<>();

    /**
     * Each constructor loads the update message and then calls checkControllerAsTarget after
     * super, so the base task already exists when the local gateway is added as a target.
     */
    @Deprecated
    public SendProjectTask(UUID transactionId, BasicEAMTaskSettingsRecord settings, EAMTaskListener taskListener) {

        super(TASK_TYPE, transactionId, settings, taskListener);
        updateMsg = BundleUtil.get().getString("eam.tasks.sendproject.update.msg");

        checkControllerAsTarget(settings);
    }

    public SendProjectTask(UUID transactionId, BasicEAMTaskSettingsRecord settings, EAMTaskListener taskListener, String name) {
        super(name, TASK_TYPE, transactionId, settings, taskListener);
        updateMsg = BundleUtil.get().getString("eam.tasks.sendproject.update.msg");

        checkControllerAsTarget(settings);
    }

    /**
     * The protected constructors take a task type so subclasses can reuse the whole send flow
     * under a type of their own.
     */
    @Deprecated
    protected SendProjectTask(String taskType, UUID id, BasicEAMTaskSettingsRecord settings, EAMTaskListener taskListener) {
        super(taskType, id, settings, taskListener);
        updateMsg = BundleUtil.get().getString("eam.tasks.sendproject.update.msg");

        checkControllerAsTarget(settings);
    }

    protected SendProjectTask(String taskType, UUID id, BasicEAMTaskSettingsRecord settings, EAMTaskListener taskListener, String name) {
        super(name, taskType, id, settings, taskListener);
        updateMsg = BundleUtil.get().getString("eam.tasks.sendproject.update.msg");

        checkControllerAsTarget(settings);
    }

    /**
     * A missing controllerIsTargetKey leaves the flag false; a present value is unboxed through a
     * boolean cast. When true, the local gateway's own address is added as a target, which
     * queueOperation later matches against localId and installs in-process rather than sending
     * over the network.
     */
    private void checkControllerAsTarget(BasicEAMTaskSettingsRecord settings) {
        // check for 'Controller as target' setting
        Object controllerSetting = settings.get("controllerIsTargetKey");
        if (controllerSetting != null) {
            this.controllerIsTarget = (boolean)controllerSetting;
        }

        // add the controller if it has been set to be a target
        if (controllerIsTarget) {
            GatewayContext context = EAMGatewayHook.getInstance().getContext();
            ServerId localId = context.getGatewayAreaNetworkManager().getServerAddress();
            manuallyAddServer(localId);
        }
    }

    @Override
    protected String getUpdateMsg(int servers) {
        // The servers argument is the total, e.g. 2 completed of a total of 5 gives the arguments
        // (2, 5).
        return String.format(updateMsg, getCompletedServers(), servers);
    }

    @Override
    protected String getLoggerName() {
        return "EAM.Tasks.SendProject";
    }

    @Override
    protected String getTargetIntentName() {
        return "sendProject";
    }

    @Override
    protected Class getTargetIntentClass() {
        return SendProjectIntent.class;
    }

    @Override
    protected void queueOperation(TaskContext context, List<ServerId> servers) throws Exception {

        // Assumes the settings record is a JSONKeyValueSettings; any other record type fails with
        // a ClassCastException here.
        final JSONKeyValueSettings settings = (JSONKeyValueSettings)getSettingsRecord();

        getLogger().debugf("Starting transfer of project '%s' to gateways: [%s]", settings.get(SRC_PROJ_KEY), servers);

        // The total accumulates across calls: with 3 servers already completed and 4 in this
        // batch, completions is 7, used both as the increment target and as the total shown in
        // status messages.
        final int completions = getCompletedServers() + servers.size();
        setCompletedIncrement(completions);

        // If the export fails, every server in this batch is reported as failed before the
        // exception is rethrown, so each target still gets a result.
        try {
            this.projOutput = exportProjectToTempFile(context, settings);
            tempFiles.add(this.projOutput);
        } catch (Exception e) {
            for (ServerId s : servers) {
                reportFailure(context, s, e);
            }
            throw e;
        }

        context.updateStatusMessage("Sending project to remote server(s)");

        // For Controller target, just handle it directly
        final String filePath = this.projOutput.getAbsolutePath();
        // The local address is compared against each target so the controller itself is never sent
        // the file over the gateway network.
        ServerId localId = context.getGatewayContext().getGatewayAreaNetworkManager().getServerAddress();
        AgentModel agentModel = EAMGatewayHook.getInstance().getControllerHook().getAgentModel();

        for (ServerId s : servers) {

            // A local target is installed synchronously and registers no future, so its result is
            // reported before the loop moves on.
            if (localId.equals(s)) {
                handleControllerInstall(context, context.getGatewayContext(), filePath);
                continue;
            }

            Agent agent = agentModel.getAgent(s, false);

            // Disconnected or stopped agents are reported as failed and skipped; the remaining
            // targets are still processed.
            if (agent == null || !agent.isRunning()) {
                reportFailure(context, s, new Exception(String.format("Agent '%s' is currently not connected", s.getServerName())));
                continue;
            }

            if (!EAMHelper.isMinPlatformVersion(agent, 8, 0)) {
                reportFailure(context, s, new Exception("Agent platform version must be 8.0 or later to send projects"));
                continue;
            }

            // Only the queue named longWaitQueue is used; a server without it is reported as
            // failed instead of falling back to another queue.
            Optional<MessageQueue> queueOpt = context.getGatewayContext().getGatewayAreaNetworkManager().getServer(s).getQueue("longWaitQueue");

            if (!queueOpt.isPresent()) {
                reportFailure(context, s, new Exception("longWaitQueue is not available"));
                continue;
            }

            final MessageQueue longWaitQueue = queueOpt.get();

            // The callback treats a null result, a FALSE result or any throwable as failure,
            // except CancellationException, which is ignored so a canceled send is not reported as
            // a failure. A throwable that is not an Exception is wrapped, and a null one yields
            // the generic message. On success the status shows completions as the total.
            Future<?> future = EAMHelper.queueSend(getTargetIntentName(), getTargetIntentClass(),
                    longWaitQueue, new SendProjectIntent.ProjectTransport(filePath), 0, (b, t) -> {
                if (b == null || t != null || Boolean.FALSE.equals(b)) {
                    if (!(t instanceof CancellationException)) {
                        reportFailure(context, s, t instanceof Exception ? (Exception)t
                            : new Exception("Agent did not report a successful send", t));
                    }
                } else {
                    reportSuccess(context, s);
                    context.updateStatusMessage(getUpdateMsg(completions));
                }
            });
            // Each remote send's future is handed to addServiceCall; local installs never reach
            // this line.
            addServiceCall(future);
        }

        getLogger().debugf("Project queued for send to gateways: %s", servers);
    }

    /**
     * Runs for both normal completion and cancellation, so the file written by
     * exportProjectToTempFile is removed however the sends ended.
     */
    @Override
    protected void onCompletion(TaskContext context) {
        // Remove the temporary project file only after the task is complete, covering cleanup for however it may have been canceled as well.
        FileUtils.deleteQuietly(this.projOutput);
        for (File f : tempFiles) {
            FileUtils.deleteQuietly(f);
        }
    }

    /**
     * Parses the exported file back into a Project and replaces any local project of the same
     * name. A failure in either parsing or replacing reports the local server as failed and
     * returns, so success is reported only after both steps succeed.
     */
    protected void handleControllerInstall(TaskContext taskContext, GatewayContext gwContext, String projFilePath) {

        final ServerId localId = gwContext.getGatewayAreaNetworkManager().getServerAddress();
        final Project project;

        try {
            File projectFile = new File(projFilePath);
            project = EAMHelper.processProjectFile(projectFile);
        } catch (Exception e) {
            reportFailure(taskContext, localId, e);
            return;
        }

        try {
            gwContext.getProjectManager().createOrReplaceProject(project.getName(), project.getManifest(), project.getResources());
        } catch (Exception e) {
            reportFailure(taskContext, localId, e);
            return;
        }

        reportSuccess(taskContext, localId);
    }

    /**
     * A blank selectedGateway or the value __local__ selects the local gateway; anything else is
     * parsed as a server id for getRemoteProject, always using the long-wait call. A local project
     * is validated before export, and a missing one raises ProjectNotFoundException.
     */
    protected RuntimeProject getProjectToExport(TaskContext context, JSONKeyValueSettings settings)
            throws IllegalArgumentException, IOException, ProjectInvalidException, ProjectNotFoundException {

        ProjectManager projectManager = context.getGatewayContext().getProjectManager();
        final String project = (String)settings.get(SendProjectTask.SRC_PROJ_KEY);
        final String selectedGateway = (String)settings.get("selectedGateway");
        RuntimeProject p;

        if (StringUtils.isBlank(selectedGateway) || "__local__".equals(selectedGateway)) {
            // export a local project and validate it
            p = projectManager.getProject(project, 7)
                    .orElseThrow(() -> new ProjectNotFoundException(project))
                    .validateOrThrow();
        } else {
            // export a remote project
            p = getRemoteProject(project, selectedGateway, true);
        }

        // A missing flattenProjectsKey means no flattening.
        Object flatten = settings.get("flattenProjectsKey");
        boolean flattenInherited = null != flatten ? ((boolean) flatten) : false;

        // Flattening rewrites ownership: with target Child inheriting from Base, a Base resource
        // at path p gets the id (Child, p), so every resource appears owned by Child and the
        // manifest loses its parent. If two resources map to the same id, HashMap.put keeps the
        // one iterated last.
        if (flattenInherited) {
            Map<ProjectResourceId, ProjectResource> remappedResources = new HashMap<>();

            // for any parent resources, copy those out with the target project as the owner
            for (ProjectResource r : p.getResources()) {

                if (!r.getResourceId().getProjectName().equals(project)) {
                    ProjectResourceId replacementId = new ProjectResourceId(project, r.getResourceId().getResourcePath());
                    ProjectResource replacement = r.copy(resource -> resource.setResourceId(replacementId));
                    remappedResources.put(replacementId, replacement);
                } else {
                    remappedResources.put(r.getResourceId(), r);
                }
            }

            // Create the manifest without a parent
            ProjectManifest flattened = p.getManifest().copy(manifest -> manifest.setParent(null));
            NamedManifest namedManifest = new NamedManifest(project, flattened);
            return new RuntimeProject(List.of(namedManifest), remappedResources);
        } else {
            // Without flattening, only resources whose id names the target project are kept;
            // inherited resources are dropped while the manifest still names its parent.
            Map<ProjectResourceId, ProjectResource> resources = p.getAllResources().entrySet().stream()
                    .filter(entry -> Objects.equals(project, entry.getKey().getProjectName()))
                    .collect(Collectors.toMap(Map.Entry::getKey, Map.Entry::getValue));

            // Create the manifest for the project's own resources
            NamedManifest namedManifest = new NamedManifest(project, p.getManifest());
            return new RuntimeProject(List.of(namedManifest),resources);
        }
    }

    /**
     * Writes the project as UTF-8 JSON to a file named after the project and the current time in
     * milliseconds, e.g. project Plant at time 12345 becomes Plant_12345.proj in the gateway temp
     * directory. The caller owns the returned file and must delete it.
     */
    protected File exportProjectToTempFile(TaskContext context, JSONKeyValueSettings settings) throws Exception {

        final long start = System.currentTimeMillis();
        context.updateStatusMessage("Writing project to temporary file...");

        final RuntimeProject p = getProjectToExport(context, settings);

        File f = GatewayUtils.getSubFile(context.getGatewayContext().getSystemManager().getTempDir(),
                String.format("%s_%s.proj", p.getName(), System.currentTimeMillis()));

        // An existing file with the same name is removed first; if it cannot be deleted the export
        // fails instead of writing into it.
        if (f.exists()) {
            getLogger().debugf("The file '%s' already exists, will attempt to delete it.", f);
            if (!f.delete()) {
                throw new Exception(String.format("Unabled to delete file '%s'", f));
            }
        }

        String json = RuntimeProjectJsonSerializer.toJson(p);

        // Write errors are logged and rethrown so queueOperation can report every target as
        // failed.
        try (BufferedWriter writer = Files.newBufferedWriter(f.toPath(), StandardCharsets.UTF_8)) {
            writer.write(json);
        } catch (Exception e) {
            getLogger().error("Error writing temporary project file: ", e);
            throw e;
        }

        getLogger().debugf("Successfully wrote project '%s' to file '%s' in %s", p.getName(), f, FormatUtil.formatDurationSince(start));
        return f;
    }

    /**
     * Fetches one project as JSON from an agent's BackupService. The agent must be known, running
     * and platform 8.0 or later, and the service must be Available, otherwise an IOException is
     * thrown before any remote call.
     */
    public static RuntimeProject getRemoteProject(String project, String selectedGateway, boolean useLongWaitQueue) throws IOException {
        GatewayNetworkManager gm = EAMGatewayHook.getInstance().getContext().getGatewayAreaNetworkManager();
        ServiceManager sm = gm.getServiceManager();
        AgentModel agentModel = EAMGatewayHook.getInstance().getControllerHook().getAgentModel();

        ServerId id = ServerId.fromString(selectedGateway);
        Agent agent = agentModel.getAgent(id, false);

        if (agent == null || !agent.isRunning() || ServiceState.Available != sm.getRemoteServiceState(id, BackupService.class)) {
            throw new IOException(String.format("Project '%s' could not be retrieved from agent %s", project, selectedGateway));
        }

        if (!EAMHelper.isMinPlatformVersion(agent, 8, 0)) {
            throw new IOException("Agent platform version must be 8.0 or later to send projects");
        }

        List<String> projects = null;

        // The long-wait variant is chosen by the flag; both take a one-element list holding only
        // the requested project name.
        if (useLongWaitQueue) {
            projects = sm.getService(id, BackupService.class).get().getProjectsLongWait(Arrays.asList(project));
        } else {
            projects = sm.getService(id, BackupService.class).get().getProjects(Arrays.asList(project));
        }

        // An empty reply means the agent has no such project; otherwise only the first JSON entry
        // is deserialized.
        if (projects.isEmpty()) {
            throw new IllegalArgumentException(String.format("Project '%s' does not exist on agent %s.", project, selectedGateway));
        }

        return RuntimeProjectJsonSerializer.fromJson(projects.get(0));
    }

    /**
     * Registers the task type under TASK_TYPE and supplies instances, the configuration wizard and
     * the summary shown by it.
     */
    public static class SendProjectTaskType extends AbstractEAMTaskType {
        public SendProjectTaskType(EAMTaskListener taskListener) {
            super(TASK_TYPE, "eam.tasks.sendProject", true, true, taskListener);
        }

        @Override
        public Task createInstance(GatewayContext context, GatewayTaskRecord gatewayRecord) {

            // Each instance gets a fresh random transaction id and the stored record's name; the
            // settings record found for the profile is cast to BasicEAMTaskSettingsRecord.
            return new SendProjectTask(
                    UUID.randomUUID(),
                    (BasicEAMTaskSettingsRecord)findProfileSettingsRecord(context, gatewayRecord),
                    getTaskListener(),
                    gatewayRecord.getName()
            );
        }

        @Override
        public boolean allowControllerAsTarget() {
            return true;
        }

        @Override
        public void buildWizardModel(WizardModel model, IModel<? extends List<? extends PersistentRecord>> dataModel) {
            // Steps are added in order: the base steps, then source gateway, then project, then
            // the summary built from getSummaryItems.
            super.buildWizardModel(model, dataModel);

            // 'Source gateway'
            SelectSourceGatewayStep gatewayStep = new SelectSourceGatewayStep(dataModel);
            model.add(gatewayStep);

            // 'Project to Send'
            SelectProjectStep projStep = new SelectProjectStep(dataModel, null, SRC_PROJ_KEY);
            model.add(projStep);

            super.addWizardSummary(model, dataModel, getSummaryItems());
        }

        @SuppressWarnings("unchecked")
        @Override
        public RecordMeta<? extends PersistentRecord> getSettingsRecordType() {
            return BasicEAMTaskSettingsRecord.META;
        }

        @Override
        public ReferenceField<GatewayTaskRecord> getSettingsRecordForeignKey() {
            return BasicEAMTaskSettingsRecord.Profile;
        }

        /**
         * Each summary item's JSON key must match a settings key the task reads
         * (controllerIsTargetKey, selectedGateway and SRC_PROJ_KEY) so the summary shows the
         * stored values.
         */
        @Override
        public List<EAMTaskSummaryPanel.SummaryItem> getSummaryItems() {
            List<EAMTaskSummaryPanel.SummaryItem> summaryItems = new ArrayList<>();
            // Controller as target
            EAMTaskSummaryPanel.SummaryItem controllerAsTarget = new EAMTaskSummaryPanel.SummaryItem(BundleUtil.get().getStringLenient("eam.tasks.controllerIsTarget"));
            controllerAsTarget.setJsonKey("controllerIsTargetKey");
            summaryItems.add(controllerAsTarget);
            // Source
            EAMTaskSummaryPanel.SummaryItem sourceGateway = new EAMTaskSummaryPanel.SummaryItem(BundleUtil.get().getStringLenient("eam.tasks.sendProject.SourceGateway"));
            sourceGateway.setJsonKey("selectedGateway");
            summaryItems.add(sourceGateway);
            // Project
            EAMTaskSummaryPanel.SummaryItem project = new EAMTaskSummaryPanel.SummaryItem(BundleUtil.get().getStringLenient("eam.tasks.sendProject.ProjectToSend"));
            project.setJsonKey(SRC_PROJ_KEY);
            summaryItems.add(project);

            return summaryItems;
        }
    }
}
