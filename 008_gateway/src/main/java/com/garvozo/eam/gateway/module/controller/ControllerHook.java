/*
 * Runs the controller side of the agent-management module inside the gateway: setup builds the
 * agent model, event and alarm managers, archiver, task types and network services, startup starts
 * the model and archiver, and shutdown removes listeners, task types and services before stopping
 * the managers. Record listeners move uploaded task temp files into a folder named after the
 * task's id and delete that folder when the task record is deleted. A system-properties listener
 * spots gateway renames and, after a delay, posts the old and new names to every known agent.
 * Completed tasks come back through an inner recorder, which logs them and turns them into agent
 * events.
 */
package com.garvozo.eam.gateway.module.controller;

import com.garvozo.eam.events.EventLevel;
import com.garvozo.eam.gateway.EAMHelper;
import com.garvozo.eam.gateway.events.CommonEvents;
import com.garvozo.eam.gateway.events.EventInstance;
import com.garvozo.eam.gateway.intents.AgentDisconnectRequest;
import com.garvozo.eam.gateway.intents.AgentMetricReceiver;
import com.garvozo.eam.gateway.intents.ReceiveDownloadIntent;
import com.garvozo.eam.gateway.intents.RemoteSystemRenamed;
import com.garvozo.eam.gateway.module.EAMGatewayHook;
import com.garvozo.eam.gateway.module.InstallType;
import com.garvozo.eam.gateway.module.InstallTypeHook;
import com.garvozo.eam.gateway.module.controller.agentstatus.Agent;
import com.garvozo.eam.gateway.module.controller.agentstatus.AgentAlarmManager;
import com.garvozo.eam.gateway.module.controller.agentstatus.AgentEventManager;
import com.garvozo.eam.gateway.module.controller.agentstatus.AgentImpl;
import com.garvozo.eam.gateway.module.controller.agentstatus.AgentModel;
import com.garvozo.eam.gateway.module.controller.util.Archiver;
import com.garvozo.eam.gateway.module.controller.web.AgentEventThresholdsPage;
import com.garvozo.eam.gateway.module.controller.web.ControllerSettingsPage;
import com.garvozo.eam.gateway.module.controller.web.GatewayAgentsPage;
import com.garvozo.eam.gateway.module.controller.web.RemoteUpgradePage;
import com.garvozo.eam.gateway.module.controller.web.licensing.LicenseManagementPage;
import com.garvozo.eam.gateway.services.BackupService;
import com.garvozo.eam.gateway.services.BackupServiceImpl;
import com.garvozo.eam.gateway.services.InfoService;
import com.garvozo.eam.gateway.services.InfoServiceImpl;
import com.garvozo.eam.gateway.services.SendDownloadService;
import com.garvozo.eam.gateway.services.SendDownloadServiceImpl;
import com.garvozo.eam.gateway.services.StatusEventService;
import com.garvozo.eam.gateway.services.StatusEventServiceImpl;
import com.garvozo.eam.gateway.services.UpgradeService;
import com.garvozo.eam.gateway.services.UpgradeServiceImpl;
import com.garvozo.eam.gateway.tasks.BasicEAMTaskSettingsRecord;
import com.garvozo.eam.gateway.tasks.EAMTaskListener;
import com.garvozo.eam.gateway.tasks.EAMTaskResult;
import com.garvozo.eam.gateway.tasks.impl.RestartServiceTask;
import com.garvozo.eam.gateway.tasks.impl.UnactivateLicenseTask;
import com.garvozo.eam.gateway.tasks.impl.UpdateLicenseTask;
import com.garvozo.eam.gateway.tasks.impl.activatelicense.ActivateLicenseTask;
import com.garvozo.eam.gateway.tasks.impl.gatewaybackup.GatewayBackupTask;
import com.garvozo.eam.gateway.tasks.impl.gatewayrestore.RestoreBackupTask;
import com.garvozo.eam.gateway.tasks.impl.installmodules.InstallModulesTask;
import com.garvozo.eam.gateway.tasks.impl.remoteupgrade.AlternateUrlDownloadResult;
import com.garvozo.eam.gateway.tasks.impl.remoteupgrade.RemoteUpgradeTask;
import com.garvozo.eam.gateway.tasks.impl.sendproject.SendProjectTask;
import com.garvozo.eam.gateway.tasks.impl.sendresources.SendResourceTask;
import com.garvozo.eam.gateway.tasks.impl.sendtags.SendTagsTask;
import com.garvozo.eam.gateway.tasks.web.EAMTaskTabPage;
import com.garvozo.ignition.common.licensing.LicenseState;
import com.garvozo.ignition.gateway.gan.GatewayNetworkManager;
import com.garvozo.ignition.gateway.localdb.persistence.IRecordListener;
import com.garvozo.ignition.gateway.localdb.persistence.PersistenceInterface;
import com.garvozo.ignition.gateway.localdb.persistence.PersistentRecord;
import com.garvozo.ignition.gateway.localdb.persistence.RecordListenerAdapter;
import com.garvozo.ignition.gateway.model.GatewayContext;
import com.garvozo.ignition.gateway.model.GatewaySystemProperties;
import com.garvozo.ignition.gateway.model.SystemPropertiesListener;
import com.garvozo.ignition.gateway.tasks.GatewayTaskRecord;
import com.garvozo.ignition.gateway.tasks.TaskType;
import com.garvozo.ignition.gateway.web.models.DefaultConfigTab;
import com.garvozo.ignition.gateway.web.models.IConfigTab;
import com.garvozo.ignition.gateway.web.models.KeyValue;
import com.garvozo.metro.api.MessageQueue;
import com.garvozo.metro.api.ServerId;
import com.garvozo.metro.api.ServerInterface;
import com.garvozo.metro.api.ServiceManager;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;
import java.util.stream.Collectors;

import org.apache.commons.io.FileUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ControllerHook extends InstallTypeHook {

    /**
     * Each menu constant is used below as the name of one config tab.
     */
    public static final String EAM_MENU_AGENTS = "agent-overview";
    public static final String EAM_MENU_TASKS = "agent-tasks";
    public static final String EAM_MENU_CONTROLLER_SETTINGS = "controller-settings";
    public static final String EAM_MENU_AGENT_EVENTS = "events-agent";
    public static final String EAM_MENU_LICENSING = "licensing";
    public static final String EAM_REMOTE_UPGRADES = "remote-upgrades";

    /**
     * Null until updateTaskTypes(false) runs; holds exactly the task types that were registered,
     * so that removal can unregister the same instances.
     */
    List<TaskType> registeredTasks;
    AgentModel agentModel;
    AgentEventManager agentEventManager;
    AgentAlarmManager agentAlarmManager;
    EAMTaskListener taskListener;
    Archiver archiver;
    /**
     * Last known gateway system name, used by sysPropsListener to detect a rename.
     */
    private String systemName;

    private InfoService infoService;
    private StatusEventService statusHandler;
    private BackupService backupService;
    private SendDownloadService sendDownloadService;
    private UpgradeService upgradeService;
    /**
     * Kept so other code can reach the registered intent instance through getAlternateUrlIntent.
     */
    private AlternateUrlDownloadResult alternateUrlIntent;

    /**
     * The settings record is handed to the base hook; getSettings casts it back to the controller
     * type.
     */
    public ControllerHook(ControllerSettingsRecord settings) {
        super(settings);
    }

    public ControllerSettingsRecord getSettings() {
        return ((ControllerSettingsRecord) settings);
    }

    @Override
    public InstallType getInstallType() {
        return InstallType.Controller;
    }

    /**
     * Added and updated task settings records go through the same check: only records whose JSON
     * data has a tempFileInfo entry get their temp files relocated.
     */
    private final IRecordListener<BasicEAMTaskSettingsRecord> basicListener = new RecordListenerAdapter<>() {
        @Override
        public void recordAdded(final BasicEAMTaskSettingsRecord record) {
            JSONObject json = record.getDataAsJSON();
            if (json.has("tempFileInfo")) {
                updateTaskTempFilePath(json, record);
            }
        }

        @Override
        public void recordUpdated(final BasicEAMTaskSettingsRecord record) {
            JSONObject json = record.getDataAsJSON();
            if (json.has("tempFileInfo")) {
                updateTaskTempFilePath(json, record);
            }
        }
    };

    /**
     * When a gateway task record is deleted, the temp folder named after its long key is removed
     * together with any files left in it.
     */
    private final IRecordListener<GatewayTaskRecord> deleteListener = new RecordListenerAdapter<>() {

        public void recordDeleted(KeyValue key) {
            deleteTaskFiles(key.getAsLong());
        }
    };

    /**
     * Compares the new system name with the cached one and acts only on a change.
     */
    private final SystemPropertiesListener sysPropsListener = gatewayProps -> {
        if (!gatewayProps.get(GatewaySystemProperties.SystemName).equals(systemName)) {
            // The old and new names are copied into locals before systemName is overwritten, so
            // the deferred lambda keeps the pair for this rename. For example, a rename from A to
            // B posts A and B even if another rename happens before the job runs.
            String oldSystemName = systemName;
            String newSystemName = (String) gatewayProps.get(GatewaySystemProperties.SystemName);
            // The broadcast is deferred by 30000 (execution manager units) rather than run inside
            // the listener callback.
            context.getExecutionManager().executeOnce(() -> localNameChanged(oldSystemName, newSystemName), 30000);
            systemName = newSystemName;
        }
    };


    /**
     * tempFileInfo is stored as a JSON array encoded inside a string, so it is parsed, edited
     * entry by entry, then written back as a whole and the record is saved. A JSON error on any
     * entry aborts the whole pass and only logs, leaving the record unchanged.
     */
    private void updateTaskTempFilePath(JSONObject recordJson, BasicEAMTaskSettingsRecord record) {
        JSONArray tempFileInfo = null;
        try {
            boolean saveNeeded = false;
            String tempFileInfoStr = recordJson.getString("tempFileInfo");
            tempFileInfo = new JSONArray(tempFileInfoStr);
            for (int i = 0; i < tempFileInfo.length(); i++) {
                JSONObject theFileInfo = tempFileInfo.getJSONObject(i);
                String filePath = theFileInfo.getString("filePath");
                // The folder id comes from the record's ProfileId column, and the same id is used
                // for every entry.
                long taskRecordId = record.getLong(BasicEAMTaskSettingsRecord.ProfileId);
                // Example: with id 42 and a path of tmp/upload/a.zip, the text /42/ is not found,
                // so a.zip is moved into the EAM temp folder under 42. Running again on an already
                // moved record finds /42/ in every path and saves nothing.
                if (!filePath.contains(File.separator + taskRecordId + File.separator)) {
                    // The file isn't in our task ID folder yet, so get it moved there
                    String newFilePath = setupTempTaskFile(filePath, taskRecordId, true);
                    // setupTempTaskFile returns the original path when the move fails, so a failed
                    // move does not by itself mark the record for saving.
                    saveNeeded |= !newFilePath.equals(filePath);
                    theFileInfo.put("filePath", newFilePath);
                    tempFileInfo.put(i, theFileInfo);
                }
            }
            // The record is saved only when at least one path actually changed, which avoids a
            // write on records that are already in place.
            if (saveNeeded) {
                recordJson.put("tempFileInfo", tempFileInfo);
                record.setData(recordJson.toString());
                PersistenceInterface pi = context.getPersistenceInterface();
                pi.save(record);
            }
        } catch (JSONException e) {
            logger.error("Could not process task tempFileInfo JSON", e);
        }

    }

    /**
     * Moves one file into the temp folder for taskId, creating the folder if needed (third
     * moveFileToDirectory argument), and returns the new absolute path. On IOException it logs and
     * returns the path unchanged.
     */
    private String setupTempTaskFile(String filePath, long taskId, boolean deleteOldParentFolder) {
        String newFilePath = filePath;
        File newFolder = new File(EAMHelper.getEAMSystemTempFolder() + File.separator + taskId);
        File theFile = new File(filePath);
        String fileName = theFile.getName();
        try {
            // The parent is captured before the move because theFile no longer exists at its old
            // place afterwards.
            File oldParentFolder = theFile.getParentFile();
            FileUtils.moveFileToDirectory(theFile, newFolder, true);
            newFilePath = newFolder.getAbsolutePath() + File.separator + fileName;
            if (deleteOldParentFolder) {
                // File.delete only removes an empty directory, so the old folder disappears only
                // when the moved file was its last entry; the boolean result is ignored.
                oldParentFolder.delete();
            }
        } catch (IOException e) {
            logger.error(String.format("IOException: Could not move temp file from to '%s'", newFolder.getAbsolutePath()), e);
        }
        return newFilePath;
    }


    /**
     * Construction order matters: taskListener must exist before updateTaskTypes, because every
     * task type is built with it, and registerServices runs last since StatusEventServiceImpl
     * receives this hook.
     */
    @Override
    public void setup(GatewayContext context) {
        super.setup(context);

        // get the system name here, so we can track changes later
        systemName = ((GatewayContext) context).getSystemPropertiesManager().getSystemName();

        // add the agent model
        agentModel = new AgentModel(this);

        // listen for task record changes
        BasicEAMTaskSettingsRecord.META.addRecordListener(basicListener);
        // Listeners are added here and removed in shutdown; they refer to context, which
        // super.setup assigns.
        GatewayTaskRecord.META.addRecordListener(deleteListener);

        // listen for system name changes
        context.getSystemPropertiesManager().addSystemPropsListener(sysPropsListener);

        // add the controller events manager
        agentEventManager = new AgentEventManager(this);

        // add the agent alarm manager
        agentAlarmManager = new AgentAlarmManager(this);

        // create the archiver
        archiver = new Archiver();

        taskListener = new AgentTaskRecorder();
        // false means register: the task type list is built and each entry is added to the gateway
        // task manager.
        updateTaskTypes(false);

        registerServices();
    }

    /**
     * Only the agent model and archiver are started here; the managers built in setup are not
     * started in this method.
     */
    @Override
    public void startup() {
        super.startup();

        // startup agent model
        agentModel.startup();

        // register archiver and startup
        archiver.startup(getGatewayContext(), getSettings());
    }

    /**
     * Teardown mirrors setup: listeners, task types and services are removed first, the managers
     * and archiver are stopped next, and the base hook is stopped last.
     */
    @Override
    public void shutdown() {

        // remove the record listeners
        BasicEAMTaskSettingsRecord.META.removeRecordListener(basicListener);
        GatewayTaskRecord.META.removeRecordListener(deleteListener);

        context.getSystemPropertiesManager().removeSystemPropsListener(sysPropsListener);

        // true means unregister the task types recorded in registeredTasks.
        updateTaskTypes(true);

        unregisterServices();

        // Both managers are null-checked, so a shutdown after a partial setup does not fail at
        // these two steps.
        if (agentEventManager != null) {
            agentEventManager.shutdown();
        }

        if (agentAlarmManager != null) {
            agentAlarmManager.shutdown();
        }

        archiver.shutdown();

        // stop common activity
        super.shutdown();
    }

    /**
     * Get the controller event manager
     */
    public AgentEventManager getAgentEventManager() {
        return agentEventManager;
    }

    public AgentAlarmManager getAgentAlarmManager() {
        return agentAlarmManager;
    }

    public Archiver getArchiveManager() {
        return archiver;
    }

    /**
     * Get the current agent model
     */
    public AgentModel getAgentModel() {
        return agentModel;
    }

    /**
     * Override to restart the archiver and pass the new settings to the event manager
     */
    @Override
    public void updateSettings(PersistentRecord settings) {
        // The archiver is stopped and started again so it reads the new settings record; the event
        // manager takes the new settings without a restart.
        super.updateSettings(settings);
        archiver.shutdown();
        archiver.startup(getGatewayContext(), getSettings());
        agentEventManager.updateSettings(getSettings());
    }

    /**
     * Each tab sits in the shared EAM category and supplies an i18n title key, a page class and
     * search terms.
     */
    private final static IConfigTab AGENT_EVENTS_CONFIG_TAB = DefaultConfigTab.builder()
            .category(EAMGatewayHook.EAM_CATEGORY)
            .name(EAM_MENU_AGENT_EVENTS)
            .i18n("EventThresholdRecord.Title")
            .page(AgentEventThresholdsPage.class)
            .terms("eam event thresholds", "activity alarms", "metrics alarms", "task alarms")
            .build();

    private final static IConfigTab AGENTS_CONFIG_TAB = DefaultConfigTab.builder()
            .category(EAMGatewayHook.EAM_CATEGORY)
            .name(EAM_MENU_AGENTS)
            .i18n("eam.menu.gateway-agents")
            .page(GatewayAgentsPage.class)
            .terms("eam agents", "eam groups")
            .build();

    private final static IConfigTab LICENSING_CONFIG_TAB = DefaultConfigTab.builder()
            .category(EAMGatewayHook.EAM_CATEGORY)
            .name(EAM_MENU_LICENSING)
            .i18n("eam.menu.licensing")
            .page(LicenseManagementPage.class)
            .terms("eam licensing", "managed license keys", "agent licenses")
            .build();

    private final static IConfigTab CONTROLLER_CONFIG_TAB = DefaultConfigTab.builder()
            .category(EAMGatewayHook.EAM_CATEGORY)
            .name(EAM_MENU_CONTROLLER_SETTINGS)
            .i18n("eam.menu.controller-settings")
            .page(ControllerSettingsPage.class)
            .terms("eam controller settings", "eam archive", "low disk space")
            .build();

    private final static IConfigTab TASKS_CONFIG_TAB = DefaultConfigTab.builder()
            .category(EAMGatewayHook.EAM_CATEGORY)
            .name(EAM_MENU_TASKS)
            .i18n("eam.menu.tasks")
            .page(EAMTaskTabPage.class)
            .terms("eam agent tasks", "scheduled tasks", "task history")
            .build();

    private final static IConfigTab REMOTE_UPGRADE_TAB = DefaultConfigTab.builder()
            .category(EAMGatewayHook.EAM_CATEGORY)
            .name(EAM_REMOTE_UPGRADES)
            .i18n("eam.menu.remote-upgrades")
            .page(RemoteUpgradePage.class)
            .terms("eam", "upgrade")
            .build();


    @Override
    public List<? extends IConfigTab> getConfigPanels() {

        // List order sets the order in which the tabs are returned: agents, tasks, licensing,
        // remote upgrades, events, controller settings.
        return Arrays.asList(AGENTS_CONFIG_TAB, TASKS_CONFIG_TAB, LICENSING_CONFIG_TAB, REMOTE_UPGRADE_TAB, AGENT_EVENTS_CONFIG_TAB, CONTROLLER_CONFIG_TAB);
    }

    /**
     * remove=true unregisters whatever the last registration stored and does nothing if none
     * happened; remove=false builds a new list of eleven task types, all sharing taskListener, and
     * registers each one.
     */
    protected void updateTaskTypes(boolean remove) {
        if (remove) {

            if (registeredTasks != null) {
                registeredTasks.forEach((t) -> {
                    getGatewayContext().getTaskManager().unregisterTaskType(t);
                });
            }
        } else {
            // A fresh list replaces any earlier one, so only the newest set can later be
            // unregistered.
            registeredTasks = new ArrayList<>();
            registeredTasks.add(new RestartServiceTask.RestartServiceTaskType(taskListener));
            registeredTasks.add(new GatewayBackupTask.BackupServiceTaskType(taskListener));
            registeredTasks.add(new RestoreBackupTask.RestoreBackupTaskType(taskListener));
            registeredTasks.add(new InstallModulesTask.InstallModulesTaskType(taskListener));
            registeredTasks.add(new ActivateLicenseTask.ActivateLicenseTaskType(taskListener));
            registeredTasks.add(new UpdateLicenseTask.UpdateLicenseTaskType(taskListener));
            registeredTasks.add(new UnactivateLicenseTask.UnactivateLicenseTaskType(taskListener));
            registeredTasks.add(new SendProjectTask.SendProjectTaskType(taskListener));
            registeredTasks.add(new SendResourceTask.SendResourceTaskType(taskListener));
            registeredTasks.add(new RemoteUpgradeTask.RemoteUpgradeTaskType(taskListener));
            registeredTasks.add(new SendTagsTask.SendTagsTaskType(taskListener));

            registeredTasks.forEach((t) -> {
                getGatewayContext().getTaskManager().registerTaskType(t);
            });
        }
    }

    @Override
    protected void registerServices() {
        // Each service is registered under its interface class, which is also the key
        // unregisterServices uses.
        ServiceManager sm = getGatewayContext().getGatewayAreaNetworkManager().getServiceManager();

        infoService = new InfoServiceImpl();
        sm.registerService(InfoService.class, infoService);

        statusHandler = new StatusEventServiceImpl(this);
        sm.registerService(StatusEventService.class, statusHandler);

        // Backup and send-download services also receive the network service manager, in addition
        // to the gateway context.
        backupService = new BackupServiceImpl(getGatewayContext(), getGatewayContext().getGatewayAreaNetworkManager().getServiceManager());
        sm.registerService(BackupService.class, backupService);

        sendDownloadService = new SendDownloadServiceImpl(getGatewayContext(), getGatewayContext().getGatewayAreaNetworkManager().getServiceManager());
        sm.registerService(SendDownloadService.class, sendDownloadService);

        upgradeService = new UpgradeServiceImpl(getGatewayContext());
        sm.registerService(UpgradeService.class, upgradeService);

        // Four network intents are registered; the metric and disconnect receivers get this hook.
        GatewayNetworkManager gm = context.getGatewayAreaNetworkManager();
        gm.registerIntent(new AgentMetricReceiver(this));
        gm.registerIntent(new AgentDisconnectRequest(this));
        gm.registerIntent(new ReceiveDownloadIntent());

        // keep a reference to the alternate URL download result intent
        alternateUrlIntent = new AlternateUrlDownloadResult();
        gm.registerIntent(alternateUrlIntent);
    }

    /**
     * Undoes registerServices: services are removed by interface class and intents by string
     * identifier rather than by the instances registered.
     */
    protected void unregisterServices() {

        ServiceManager sm = getGatewayContext().getGatewayAreaNetworkManager().getServiceManager();
        sm.unregisterService(InfoService.class);
        sm.unregisterService(StatusEventService.class);
        sm.unregisterService(BackupService.class);
        sm.unregisterService(SendDownloadService.class);
        sm.unregisterService(UpgradeService.class);

        GatewayNetworkManager gm = context.getGatewayAreaNetworkManager();
        gm.unregisterIntent("AGENT_METRIC_REC");
        gm.unregisterIntent("AGENT_DISCONNECT");
        gm.unregisterIntent("RECV_DOWNLOAD");
        gm.unregisterIntent("AlternateUrlDownloadResult");

    }

    /**
     * Return list of inactive agents
     */
    public List<ServerId> getInactiveAgents() {
        // An agent counts as inactive when isRunning is false; the result lists their server ids
        // in the model's order.
        return getAgentModel().getAgents().stream().filter(a -> !a.isRunning()).map(a -> a.getServerId()).collect(Collectors.toList());
    }

    @Override
    public void licenseStateUpdated(LicenseState currentState) {
        super.licenseStateUpdated(currentState);
        // Only the trial-expired flag from the new license state is passed to the agent model.
        agentModel.setDemoExpired(currentState.isTrialExpired());
    }

    private void deleteTaskFiles(long taskRecordId) {
        // The path is built the same way as the folder used by setupTempTaskFile, so it removes
        // exactly that task's temp folder; deleteQuietly does not throw if the folder is missing.
        File theFolder = new File(EAMHelper.getEAMSystemTempFolder() + File.separator + taskRecordId);
        FileUtils.deleteQuietly(theFolder);
    }

    /**
     * Posts one rename message per agent in the model, with the payload text
     * oldSystemName=A,newSystemName=B.
     */
    public void localNameChanged(String oldSystemName, String newSystemName) {
        Properties queueProps = new Properties();
        queueProps.setProperty("name", "SystemRenameDispatch");
        List<Agent> agents = agentModel.getAgents();
        for (Agent agent : agents) {
            ServerInterface server = context.getGatewayAreaNetworkManager().getServer(agent.getServerId());
            // The agent's EAM queue is used when the server has one; otherwise the message goes to
            // the server object itself.
            MessageQueue queue = server.getQueue("EAM").orElse(server);
            EAMHelper.queuePost(
                    "EAM_REMOTE_RENAMED",
                    RemoteSystemRenamed.class,
                    queue,
                    String.format("oldSystemName=%s,newSystemName=%s", oldSystemName, newSystemName));
        }
    }

    public AlternateUrlDownloadResult getAlternateUrlIntent() {
        return alternateUrlIntent;
    }

    /**
     * Receives every completion from the registered task types, logs it, and turns it into an
     * agent event when the event manager exists.
     */
    protected class AgentTaskRecorder implements EAMTaskListener {
        @Override
        public void taskCompleted(String taskType, EAMTaskResult taskResults) {
            // Every completion is logged at debug level; errored results are also logged at error
            // level together with their throwable.
            logger.debugf("Task type '%s' finished against agent '%s' with state '%s'", taskType, taskResults.getTargetNode(), taskResults.getResult());
            if (taskResults.getResult() == EAMTaskResult.ResultState.Errored) {
                logger.error(String.format("Task type '%s' against agent '%s' failed.", taskType, taskResults.getTargetNode()), taskResults.getError());
            }

            // send this event if we have an active agent event manager
            if (agentEventManager != null) {
                // The event is ERROR for an errored result and NORMAL for any other state; its
                // message is the error's toString, or null when there is no error.
                EventInstance ei = new EventInstance(CommonEvents.TASK_COMPLETED, taskType, (taskResults.getResult() == EAMTaskResult.ResultState.Errored) ? EventLevel.ERROR : EventLevel.NORMAL, (taskResults.getError() != null) ? taskResults.getError().toString() : null);
                agentEventManager.updateEvent(taskResults.getTargetNode(), ei);

                if (EAMTaskResult.ResultState.Errored == taskResults.getResult()) {
                    // The agent is looked up through the module singleton's controller hook
                    // instead of this instance, with false passed as the second argument to
                    // getAgent.
                    final AgentImpl agent = (AgentImpl) EAMGatewayHook.getInstance().getControllerHook().getAgentModel().getAgent(taskResults.getTargetNode(), false);
                    // Only errored tasks on an agent that was found and is approved are reported
                    // to that agent.
                    if (agent != null && agent.isApproved()) {
                        agent.reportEvent(ei);
                    }
                }
            }
        }
    }
}
