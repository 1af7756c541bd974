/*
 * Sets up the controller install type: setup() builds the task manager, configuration resource
 * handlers, agent model, event and alarm managers, archiver and task listener, registers task
 * types, network services and intents, and makes sure the default agent group exists. startup()
 * then starts the agent model, archiver, task manager and task handler, and shutdown() undoes the
 * registrations and stops handlers and managers. The order inside setup() matters because later
 * steps read fields filled by earlier ones. A system-properties listener watches the gateway
 * system name and, after a delay, tells every known agent the old and new names.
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
import com.garvozo.eam.gateway.module.EamResourceTypeMetas;
import com.garvozo.eam.gateway.module.InstallType;
import com.garvozo.eam.gateway.module.InstallTypeHook;
import com.garvozo.eam.gateway.module.controller.agentstatus.Agent;
import com.garvozo.eam.gateway.module.controller.agentstatus.AgentAlarmManager;
import com.garvozo.eam.gateway.module.controller.agentstatus.AgentEventManager;
import com.garvozo.eam.gateway.module.controller.agentstatus.AgentImpl;
import com.garvozo.eam.gateway.module.controller.agentstatus.AgentModel;
import com.garvozo.eam.gateway.module.controller.resourcehandlers.EamTaskHandler;
import com.garvozo.eam.gateway.module.controller.resourcehandlers.RemoteUpgradeHandler;
import com.garvozo.eam.gateway.module.controller.util.Archiver;
import com.garvozo.eam.gateway.services.BackupService;
import com.garvozo.eam.gateway.services.BackupServiceImpl;
import com.garvozo.eam.gateway.services.InfoService;
import com.garvozo.eam.gateway.services.InfoServiceImpl;
import com.garvozo.eam.gateway.services.LicensingService;
import com.garvozo.eam.gateway.services.SendDownloadService;
import com.garvozo.eam.gateway.services.SendDownloadServiceImpl;
import com.garvozo.eam.gateway.services.StatusEventService;
import com.garvozo.eam.gateway.services.StatusEventServiceImpl;
import com.garvozo.eam.gateway.services.UpgradeService;
import com.garvozo.eam.gateway.services.UpgradeServiceImpl;
import com.garvozo.eam.gateway.services.licensing.EamLicenseManager;
import com.garvozo.eam.gateway.services.licensing.LicensingServiceImpl;
import com.garvozo.eam.gateway.tasks.EAMTaskListener;
import com.garvozo.eam.gateway.tasks.EAMTaskResult;
import com.garvozo.eam.gateway.tasks.GatewayTaskConfig;
import com.garvozo.eam.gateway.tasks.TaskManagerImpl;
import com.garvozo.eam.gateway.tasks.api.TaskType;
import com.garvozo.eam.gateway.tasks.impl.RestartServiceTask;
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
import com.garvozo.eam.gateway.tasks.impl.unactivatelicense.UnactivateLicenseTask;
import com.garvozo.ignition.common.licensing.LicenseState;
import com.garvozo.ignition.common.resourcecollection.PushException;
import com.garvozo.ignition.common.resourcecollection.Resource;
import com.garvozo.ignition.common.resourcecollection.ResourceBuilder;
import com.garvozo.ignition.gateway.audit.AuditContext;
import com.garvozo.ignition.gateway.config.DecodedResource;
import com.garvozo.ignition.gateway.config.ExtensionPointConfig;
import com.garvozo.ignition.gateway.config.NamedResourceHandler;
import com.garvozo.ignition.gateway.config.ResourceTypeMeta;
import com.garvozo.ignition.gateway.gan.GatewayNetworkManager;
import com.garvozo.ignition.gateway.model.GatewayContext;
import com.garvozo.ignition.gateway.model.GatewaySystemProperties;
import com.garvozo.ignition.gateway.model.SystemPropertiesListener;
import com.garvozo.metro.api.MessageQueue;
import com.garvozo.metro.api.ServerId;
import com.garvozo.metro.api.ServerInterface;
import com.garvozo.metro.api.ServiceManager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Optional;
import java.util.Properties;
import java.util.stream.Collectors;

import org.jetbrains.annotations.NotNull;

public class ControllerHook extends InstallTypeHook {
    /**
     * Holds the exact task type instances passed to the task manager, so shutdown can unregister
     * those same objects.
     */
    List<TaskType> registeredTasks;
    AgentModel agentModel;
    AgentEventManager agentEventManager;
    AgentAlarmManager agentAlarmManager;
    EAMTaskListener taskListener;
    Archiver archiver;
    TaskManagerImpl taskManager;

    /**
     * Last system name seen; the properties listener compares against it to detect a rename.
     */
    private String systemName;

    private ControllerSettings controllerSettings;
    private final ResourceTypeMeta<ExtensionPointConfig<GatewayTaskConfig, ?>> taskResourceTypeMeta;

    private NamedResourceHandler<AgentGroup> agentGroupHandler;
    private NamedResourceHandler<AgentManagement> agentHandler;
    private NamedResourceHandler<ExtensionPointConfig<GatewayTaskConfig, ?>> taskHandler;
    private RemoteUpgradeHandler remoteUpgradeHandler;

    private NamedResourceHandler<EamHardwareLicense> hwLicenseHandler;
    private NamedResourceHandler<EamLeasedLicense> leasedLicenseHandler;
    private NamedResourceHandler<EamModuleEula> eulaHandler;
    private NamedResourceHandler<EamModuleCertificate> moduleCertHandler;
    /**
     * Kept so getAlternateUrlIntent hands out the same instance that was registered with the
     * network manager.
     */
    private AlternateUrlDownloadResult alternateUrlIntent;



    public ControllerHook(ControllerSettings controllerSettings,
                          ResourceTypeMeta<ExtensionPointConfig<GatewayTaskConfig, ?>> taskResourceTypeMeta) {
        this.controllerSettings = controllerSettings;
        this.taskResourceTypeMeta = taskResourceTypeMeta;
    }

    @Override
    public InstallType getInstallType() {
        return InstallType.Controller;
    }


    /**
     * Runs on every system-properties change but acts only when the name differs from the cached
     * one. The old name is copied into a local before the field is overwritten, because the rename
     * broadcast runs later and must still see the previous value.
     */
    private final SystemPropertiesListener sysPropsListener = (gatewayProps) -> {
        if (!gatewayProps.get(GatewaySystemProperties.SystemName).equals(systemName)) {
            String oldSystemName = systemName;
            String newSystemName = (String)gatewayProps.get(GatewaySystemProperties.SystemName);
            // The broadcast is deferred by the 30000 delay passed to executeOnce rather than sent
            // inside the listener callback.
            context.getExecutionManager().executeOnce(() -> {
                localNameChanged(oldSystemName, newSystemName);
            }, 30000);
            // Updating the cache right away means later property notifications carrying the same
            // name schedule nothing more.
            systemName = newSystemName;
        }
    };

    @Override
    public void setup(GatewayContext context) {
        super.setup(context);

        // Seeds the cache so the listener does not treat the current name as a rename.
        systemName = context.getSystemPropertiesManager().getSystemName();

        // Must exist before addResourceHandlers, which hands it to EamTaskHandler and registers
        // that handler with it.
        taskManager = new TaskManagerImpl();
        taskManager.setup(context);

        // Must run before registerServices: the license manager built there is given
        // hwLicenseHandler and leasedLicenseHandler, which would still be null if this ran later.
        addResourceHandlers();

        agentModel = new AgentModel(this);
        // Added after agentModel exists, since a rename broadcast iterates the agent model.
        context.getSystemPropertiesManager().addSystemPropsListener(sysPropsListener);
        agentEventManager = new AgentEventManager(this);
        agentAlarmManager = new AgentAlarmManager(this);

        archiver = new Archiver();

        // Created before updateTaskTypes because each task type is built with this listener; a
        // null here would be passed to all of them.
        taskListener = new AgentTaskRecorder();

        updateTaskTypes(false);

        registerServices();

        // Runs last; it only adds the resource when the path is empty, so an existing or edited
        // default group is left alone.
        createDefaultAgentGroup();
    }

    @Override
    public void startup() {
        super.startup();
        agentModel.startup();
        archiver.startup(getGatewayContext(), controllerSettings);
        // A task manager startup failure is logged instead of rethrown, so the task handler below
        // is still started.
        try {
            taskManager.startup();
        } catch (Exception e) {
            getLogger().error("Could not start task manager", e);
        }

        // Unlike the other handlers, which addResourceHandlers starts during setup, the task
        // handler is started only here, after the task manager.
        taskHandler.startup();
    }

    @Override
    public void shutdown() {
        // Removed first so no rename broadcast is scheduled while the rest is torn down.
        context.getSystemPropertiesManager().removeSystemPropsListener(sysPropsListener);
        updateTaskTypes(true);
        unregisterServices();
        stopResourceHandlers();
        // Null guards cover a shutdown that follows a setup that failed before these managers were
        // created.
        if (agentEventManager != null) agentEventManager.shutdown();
        if (agentAlarmManager != null) agentAlarmManager.shutdown();
        archiver.shutdown();
        super.shutdown();
    }

    public TaskManagerImpl getTaskManager() {
        return taskManager;
    }

    public AgentEventManager getAgentEventManager() {
        return agentEventManager;
    }

    public AgentAlarmManager getAgentAlarmManager() {
        return agentAlarmManager;
    }

    public AgentModel getAgentModel() {
        return agentModel;
    }

    /**
     * Swaps in the new settings and restarts the archiver so it picks them up. The field is
     * assigned first because archiver.startup reads controllerSettings; the event manager receives
     * the same object.
     */
    public void updateSettings(ControllerSettings resource) {
        controllerSettings = resource;
        archiver.shutdown();
        archiver.startup(getGatewayContext(), controllerSettings);
        agentEventManager.updateSettings(controllerSettings);
    }

    public ControllerSettings getControllerSettings() {
        return controllerSettings;
    }

    /**
     * With remove=true it unregisters whatever the last registration recorded, and does nothing if
     * registration never happened. With remove=false it builds a new list of eleven task types,
     * each bound to taskListener, and registers each one with the task manager.
     */
    protected void updateTaskTypes(boolean remove) {
        if (remove) {
            if (registeredTasks != null) registeredTasks.forEach(t -> taskManager.unregisterTaskType(t));
        }
        else {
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

            registeredTasks.forEach(t -> taskManager.registerTaskType(t));
        }
    }

    @Override
    protected void registerServices() {
        ServiceManager sm = getGatewayContext().getGatewayNetworkManager().getServiceManager();
        sm.registerService(InfoService.class, new InfoServiceImpl());
        // One license manager instance backs both the status-event service and the licensing
        // service, so both see the same license handlers.
        EamLicenseManager eamLicenseManager = new EamLicenseManager(this, hwLicenseHandler, leasedLicenseHandler);
        sm.registerService(StatusEventService.class, new StatusEventServiceImpl(this, eamLicenseManager));
        sm.registerService(BackupService.class,
                new BackupServiceImpl(this.getGatewayContext(),
                        this.getGatewayContext().getGatewayNetworkManager().getServiceManager()));
        sm.registerService(SendDownloadService.class,
                new SendDownloadServiceImpl(this.getGatewayContext(),
                        this.getGatewayContext().getGatewayNetworkManager().getServiceManager()));
        sm.registerService(UpgradeService.class, new UpgradeServiceImpl(getGatewayContext()));
        sm.registerService(LicensingService.class, new LicensingServiceImpl(eamLicenseManager));

        GatewayNetworkManager gm = context.getGatewayNetworkManager();
        gm.registerIntent(new AgentMetricReceiver(this));
        gm.registerIntent(new AgentDisconnectRequest(this));
        gm.registerIntent(new ReceiveDownloadIntent());

        alternateUrlIntent = new AlternateUrlDownloadResult();
        gm.registerIntent(alternateUrlIntent);
    }

    /**
     * Services are removed by interface class and intents by string id. Each string here has to
     * match the id its intent was registered under, or that intent stays registered.
     */
    protected void unregisterServices() {
        ServiceManager sm = this.getGatewayContext().getGatewayNetworkManager().getServiceManager();
        sm.unregisterService(InfoService.class);
        sm.unregisterService(StatusEventService.class);
        sm.unregisterService(BackupService.class);
        sm.unregisterService(SendDownloadService.class);
        sm.unregisterService(UpgradeService.class);
        sm.unregisterService(LicensingService.class);

        GatewayNetworkManager gm = context.getGatewayNetworkManager();
        gm.unregisterIntent("AGENT_METRIC_REC");
        gm.unregisterIntent("AGENT_DISCONNECT");
        gm.unregisterIntent("RECV_DOWNLOAD");
        gm.unregisterIntent("AlternateUrlDownloadResult");
    }

    /**
     * Returns the server ids of agents whose isRunning() is false, or an empty list when every
     * agent is running.
     */
    public List<ServerId> getInactiveAgents() {
        return getAgentModel().getAgents().stream()
                .filter(a -> !a.isRunning())
                .map(Agent::getServerId)
                .collect(Collectors.toList());
    }

    @Override
    public void licenseStateUpdated(LicenseState currentState) {
        super.licenseStateUpdated(currentState);
        agentModel.setDemoExpired(currentState.isTrialExpired());
    }


    /**
     * Posts an EAM_REMOTE_RENAMED message to every agent in the model. For example, renaming
     * Plant1 to Plant2 sends the payload "oldSystemName=Plant1,newSystemName=Plant2".
     */
    public void localNameChanged(String oldSystemName, String newSystemName) {
        Properties queueProps = new Properties();
        queueProps.setProperty("name", "SystemRenameDispatch");

        List<Agent> agents = agentModel.getAgents();
        for (Agent agent : agents) {
            ServerInterface server = context.getGatewayNetworkManager().getServer(agent.getServerId());
            // Uses the server's "EAM" queue when it has one, and otherwise posts straight to the
            // server interface.
            MessageQueue queue = server.getQueue("EAM").orElse(server);
            EAMHelper.queuePost(
                    "EAM_REMOTE_RENAMED",
                    RemoteSystemRenamed.class,
                    queue,
                    String.format("oldSystemName=%s,newSystemName=%s", oldSystemName, newSystemName));
        }
    }

    public AlternateUrlDownloadResult getAlternateUrlIntent()
    {
        return alternateUrlIntent;
    }


    /**
     * Encodes AgentGroup.DEFAULT_GROUP into a resource named "Default Group" in the "system"
     * collection and adds it only when nothing exists at that path. The name must match the group
     * agentGroupDeleted moves agents into.
     */
    private void createDefaultAgentGroup() {
        ResourceBuilder defaultAgentGroup = Resource.newBuilder()
                .setResourceCollectionName("system")
                .setResourcePath(AgentGroup.resourceType.subPath("Default Group"));
        EamResourceTypeMetas.AGENT_GROUP_META.getCodec()
                .encode(AgentGroup.DEFAULT_GROUP, defaultAgentGroup);

        Resource defaultGroup = defaultAgentGroup.build();
        if (context.getConfigurationManager().getResource(defaultGroup.getResourcePath()).isEmpty())
            context.getConfigurationManager().addSystemResources(Collections.singletonList(defaultGroup));
    }


    /**
     * Creates and starts the configuration handlers. Group removals reassign agents; agent updates
     * and removals go to the agent model; the license, certificate and EULA handlers have no
     * callbacks and are only read through their getters or the license manager.
     */
    private void addResourceHandlers() {
        agentGroupHandler = NamedResourceHandler.newBuilder(EamResourceTypeMetas.AGENT_GROUP_META)
                .configurationManager(context.getConfigurationManager())
                .onResourceRemoved(this::agentGroupDeleted)
                .build();
        agentGroupHandler.startup();

        agentHandler = NamedResourceHandler.newBuilder(EamResourceTypeMetas.AGENT_MANAGEMENT_META)
                .configurationManager(context.getConfigurationManager())
                .onResourceUpdated(r -> getAgentModel().agentConfigUpdated(r.newResource()))
                .onResourceRemoved(r -> getAgentModel().agentDeleted(r))
                // accept every resource
                .filter(resource -> true)
                .build();
        agentHandler.startup();

        // Registered with the task manager under the key "eam"; starting it is left to startup().
        taskHandler = new EamTaskHandler(context, taskResourceTypeMeta, taskManager);
        taskManager.registerTaskHandler(taskHandler, "eam");

        remoteUpgradeHandler = new RemoteUpgradeHandler(context);
        remoteUpgradeHandler.startup();

        hwLicenseHandler = NamedResourceHandler.newBuilder(EamResourceTypeMetas.EAM_HW_LICENSE_META)
                .configurationManager(context.getConfigurationManager())
                .build();
        hwLicenseHandler.startup();

        leasedLicenseHandler = NamedResourceHandler.newBuilder(EamResourceTypeMetas.EAM_LEASED_LICENSE_META)
                .configurationManager(context.getConfigurationManager())
                .build();
        leasedLicenseHandler.startup();

        moduleCertHandler = NamedResourceHandler.newBuilder(EamResourceTypeMetas.MODULE_CERTIFICATE_META)
                .configurationManager(context.getConfigurationManager())
                .build();
        moduleCertHandler.startup();

        eulaHandler = NamedResourceHandler.newBuilder(EamResourceTypeMetas.MODULE_EULA_META)
                .configurationManager(context.getConfigurationManager())
                .build();
        eulaHandler.startup();
    }

    public NamedResourceHandler<AgentGroup> getAgentGroupHandler() {
        return agentGroupHandler;
    }

    /**
     * For each agent whose group name equals the deleted group's name, rewrites its management
     * resource with the same server id and "Default Group". A failed push is logged and the loop
     * goes on to the next agent.
     */
    private void agentGroupDeleted(DecodedResource<AgentGroup> resource) {
        agentHandler.getResources().forEach(agent -> {
            if (resource.name().equals(agent.config().getGroupName())) {
                try {
                    agentHandler.modify(agent.name(), new AgentManagement(agent.config().getServerId(), "Default Group"));
                } catch (PushException e) {
                    logger.errorf("Could not move agent '%s' to the default group.", agent.name(), e);
                }
            }
        });
    }

    /**
     * Stops the group, agent, task and remote-upgrade handlers.
     */
    private void stopResourceHandlers() {
        agentGroupHandler.shutdown();
        agentHandler.shutdown();
        taskHandler.shutdown();
        remoteUpgradeHandler.shutdown();
    }

    public NamedResourceHandler<EamModuleCertificate> getModuleCertHandler() {
        return moduleCertHandler;
    }

    public NamedResourceHandler<EamModuleEula> getModuleEulaHandler() {
        return eulaHandler;
    }

    /**
     * Matches by comparing the encoded string form of the server id with the server id stored in
     * each config. Returns the first match, or an empty Optional.
     */
    public Optional<DecodedResource<AgentManagement>> getAgentMgmtResource(ServerId serverId) {
        String encodedServerId = serverId.toEncodedString();

        List<DecodedResource<AgentManagement>> resources = agentHandler.getResources();

        return resources.stream().filter(resource -> resource.config().getServerId().equals(encodedServerId)).findFirst();
    }

    public List<DecodedResource<AgentManagement>> getAgentMgmtResources() {
        return agentHandler.getResources();
    }

    /**
     * Exact, case-sensitive group name match; returns only the configs, as a list from
     * Stream.toList(), which cannot be modified.
     */
    public List<AgentManagement> getAgentMgmtResources(@NotNull String groupName) {
        return agentHandler.getResources().stream()
                .filter(resource -> groupName.equals(resource.config().getGroupName()))
                .map(DecodedResource::config)
                .toList();
    }

    /**
     * Any PushException from the handler reaches the caller.
     */
    public void addAgentMgmtResource(String agentName, AgentManagement newMgmt) throws PushException {
        agentHandler.create(agentName, newMgmt);
    }

    public void deleteAgentMgmtResource(String agentName) throws PushException {
        agentHandler.delete(agentName);
    }

    /**
     * Takes the actor from the current audit context, or "unknown" when there is none.
     */
    public void approveAgentMgmtResource(DecodedResource<AgentManagement> resource) throws PushException {
        var actor = context.getAuditManager().getAuditContext()
                .map(AuditContext::getActor)
                .orElse("unknown");

        // modify as the current actor and mark the agent enabled
        agentHandler.modify(resource.name(),
                resource.config(),
                actor,
                builder -> builder.putAttribute("enabled", true));
    }

    public NamedResourceHandler<RemoteUpgrade> getRemoteUpgradeHandler() {
        return remoteUpgradeHandler;
    }

    /**
     * An inner class, so it reads the hook's logger and agentEventManager fields directly; each
     * task type built in updateTaskTypes reports completions here.
     */
    protected class AgentTaskRecorder implements EAMTaskListener
    {
        @Override
        public void taskCompleted(String taskType, EAMTaskResult taskResults) {
            // Every completion is logged at debug level; errored runs are also logged at error
            // level with the task's throwable.
            logger.debugf("Task type '%s' finished against agent '%s' with state '%s'", taskType, taskResults.getTargetNode(), taskResults.getResult());
            if (taskResults.getResult() == EAMTaskResult.ResultState.Errored) {
                logger.error(String.format("Task type '%s' against agent '%s' failed.", taskType, taskResults.getTargetNode()), taskResults.getError());
            }
            // Skips event recording while the event manager has not been created yet.
            if (agentEventManager != null) {
                // Level is ERROR only for the Errored result state, and NORMAL otherwise. The
                // message is the error's toString(), or null when there is no error.
                EventInstance ei = new EventInstance(
                        CommonEvents.TASK_COMPLETED,
                        taskType,
                        taskResults.getResult() == EAMTaskResult.ResultState.Errored ? EventLevel.ERROR : EventLevel.NORMAL,
                        taskResults.getError() != null ? taskResults.getError().toString() : null
                );
                agentEventManager.updateEvent(taskResults.getTargetNode(), ei);

                // Looks the agent up through the singleton's controller hook, passing false as the
                // second argument, and forwards the event only when an agent is found and
                // approved.
                AgentImpl agent = (AgentImpl) EAMGatewayHook.getInstance().getControllerHook().getAgentModel().getAgent(taskResults.getTargetNode(), false);
                if (agent != null && agent.isApproved()) {
                    agent.reportEvent(ei);
                }
            }
        }
    }
}
