/*
 * Runs this gateway as a controller of remote agents: setup() builds a task manager, resource
 * handlers for agent groups, agents, tasks, remote upgrades, licenses, certificates and EULAs, an
 * agent model, event and alarm managers, an archiver and a task listener, then registers task
 * types, network services and intents, and seeds a default agent group. The order in setup()
 * matters, because later steps consume objects made by earlier ones. startup() starts the agent
 * model, archiver, task manager and task handler, and shutdown() unregisters and stops them. A
 * system-properties listener watches the gateway name and, after a delay, posts a rename notice to
 * every known agent.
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
import com.garvozo.ignition.gateway.config.ModifiedResource;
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
import java.util.UUID;
import java.util.stream.Collectors;

import org.jspecify.annotations.NonNull;

/**
 * Install type hook used when this gateway is a controller. The controller manages and configures
 * the agents of remote systems.
 */
public class ControllerHook extends InstallTypeHook {

    /**
     * Task types registered by updateTaskTypes(false); kept so that updateTaskTypes(true) can
     * unregister the same instances. Null until setup() runs.
     */
    List<TaskType> registeredTasks;
    AgentModel agentModel;
    AgentEventManager agentEventManager;
    AgentAlarmManager agentAlarmManager;
    /**
     * The AgentTaskRecorder handed to every registered task type; it must exist before
     * updateTaskTypes(false) runs.
     */
    EAMTaskListener taskListener;
    Archiver archiver;
    TaskManagerImpl taskManager;

    /**
     * Last seen gateway system name, seeded in setup() and compared by sysPropsListener to detect
     * a rename.
     */
    private String systemName;
    /**
     * Replaced by updateSettings() and passed to the archiver each time it is started.
     */
    private ControllerSettings controllerSettings;
    /**
     * Metadata handed to the EamTaskHandler that addResourceHandlers() builds.
     */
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
     * Kept so that getAlternateUrlIntent() returns the same instance that was registered with the
     * network manager.
     */
    private AlternateUrlDownloadResult alternateUrlIntent;

    /**
     * Only stores its arguments; everything that needs the gateway context waits for setup().
     */
    public ControllerHook(ControllerSettings controllerSettings, ResourceTypeMeta<ExtensionPointConfig<GatewayTaskConfig, ?>> taskResourceTypeMeta) {
        this.controllerSettings = controllerSettings;
        this.taskResourceTypeMeta = taskResourceTypeMeta;
    }

    @Override
    public InstallType getInstallType() {
        return InstallType.Controller;
    }

    /**
     * On a properties change whose SystemName differs from the cached name, schedules
     * localNameChanged once and updates the cache, so later events with the same name schedule
     * nothing. Example: cached "A", property "B" schedules localNameChanged("A", "B") and caches
     * "B".
     */
    private final SystemPropertiesListener sysPropsListener = gatewayProps -> {
        if (!gatewayProps.get(GatewaySystemProperties.SystemName).equals(systemName)) {
            // The old name is copied into a local so that the delayed task still sees it after
            // systemName is overwritten below.
            String oldSystemName = systemName;
            String newSystemName = gatewayProps.get(GatewaySystemProperties.SystemName);
            // Runs a single time after a 30000 ms (30 s) delay, not immediately.
            context.getExecutionManager().executeOnce(() -> localNameChanged(oldSystemName, newSystemName), 30000L);
            systemName = newSystemName;
        }
    };

    /**
     * Order matters: the task manager must exist before addResourceHandlers() registers the task
     * handler with it, the license handlers must exist before registerServices() builds the
     * EamLicenseManager from them, and taskListener must exist before updateTaskTypes(false)
     * passes it to each task type.
     */
    @Override
    public void setup(GatewayContext context) {
        super.setup(context);
        systemName = context.getSystemPropertiesManager().getSystemName();
        taskManager = new TaskManagerImpl();
        taskManager.setup(context);
        // Creates the handlers that registerServices() (called later) passes to EamLicenseManager.
        addResourceHandlers();
        agentModel = new AgentModel(this);
        context.getSystemPropertiesManager().addSystemPropsListener(sysPropsListener);
        agentEventManager = new AgentEventManager(this);
        agentAlarmManager = new AgentAlarmManager(this);
        archiver = new Archiver();
        taskListener = new AgentTaskRecorder();
        updateTaskTypes(false);
        registerServices();
        // Runs last and adds the group only if no resource exists at its path.
        createDefaultAgentGroup();
    }

    /**
     * Starts the agent model, the archiver with the current settings, the task manager and then
     * the task handler, which addResourceHandlers() created but did not start.
     */
    @Override
    public void startup() {
        super.startup();
        agentModel.startup();
        archiver.startup(getGatewayContext(), controllerSettings);
        // A failing task manager is logged, not rethrown, so the task handler below is still
        // started.
        try {
            taskManager.startup();
        } catch (Exception e) {
            getLogger().error("Could not start task manager", e);
        }
        taskHandler.startup();
    }

    @Override
    public void shutdown() {

        // Removing the listener first keeps any new rename dispatch from being scheduled during
        // teardown.
        context.getSystemPropertiesManager().removeSystemPropsListener(sysPropsListener);

        // Unregisters the task types held in registeredTasks.
        updateTaskTypes(true);
        unregisterServices();
        stopResourceHandlers();
        // The managers are null-checked before shutdown.
        if (agentEventManager != null) {
            agentEventManager.shutdown();
        }
        if (agentAlarmManager != null) {
            agentAlarmManager.shutdown();
        }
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

    public Archiver getArchiveManager() {
        return archiver;
    }

    /**
     * Requires setup() to have run, since it uses the archiver and the event manager. The archiver
     * is shut down and started again so that it picks up the new settings.
     */
    public void updateSettings(ControllerSettings resource) {
        this.controllerSettings = resource;
        archiver.shutdown();
        archiver.startup(getGatewayContext(), controllerSettings);
        agentEventManager.updateSettings(controllerSettings);
    }

    public ControllerSettings getControllerSettings() {
        return controllerSettings;
    }

    /**
     * With remove true, unregisters each type in registeredTasks, doing nothing if the list is
     * null. With false, builds a fresh list of eleven task types, each bound to taskListener, and
     * registers them all with the task manager.
     */
    protected void updateTaskTypes(boolean remove) {
        if (remove) {
            if (registeredTasks != null) {
                registeredTasks.forEach(t -> taskManager.unregisterTaskType(t));
            }
        } else {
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

    // ###################################  Controller Specific Services #######################################
    @Override
    protected void registerServices() {
        // Registers six services on the gateway network service manager and four intents on the
        // network manager.
        ServiceManager sm = getGatewayContext().getGatewayNetworkManager().getServiceManager();
        sm.registerService(InfoService.class, new InfoServiceImpl());
        // One license manager is shared by StatusEventServiceImpl and LicensingServiceImpl. It
        // reads hwLicenseHandler and leasedLicenseHandler, so addResourceHandlers() must run
        // first.
        EamLicenseManager eamLicenseManager = new EamLicenseManager(this, hwLicenseHandler, leasedLicenseHandler);
        sm.registerService(StatusEventService.class, new StatusEventServiceImpl(this, eamLicenseManager));
        sm.registerService(BackupService.class,
                new BackupServiceImpl(getGatewayContext(),
                        getGatewayContext().getGatewayNetworkManager().getServiceManager()));
        sm.registerService(SendDownloadService.class,
                new SendDownloadServiceImpl(getGatewayContext(),
                        getGatewayContext().getGatewayNetworkManager().getServiceManager()));
        sm.registerService(UpgradeService.class, new UpgradeServiceImpl(getGatewayContext()));
        sm.registerService(LicensingService.class, new LicensingServiceImpl(eamLicenseManager));

        GatewayNetworkManager gm = context.getGatewayNetworkManager();
        gm.registerIntent(new AgentMetricReceiver(this));
        gm.registerIntent(new AgentDisconnectRequest(this));
        gm.registerIntent(new ReceiveDownloadIntent());
        // Stored in a field before registration so callers can reach this same instance through
        // getAlternateUrlIntent().
        alternateUrlIntent = new AlternateUrlDownloadResult();
        gm.registerIntent(alternateUrlIntent);
    }

    /**
     * Unregisters the six service classes registered above. The four intents are removed by string
     * identifier rather than by instance.
     */
    protected void unregisterServices() {
        ServiceManager sm = getGatewayContext().getGatewayNetworkManager().getServiceManager();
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
     * All agents configured on this gateway that are not running.
     *
     * @return list of serverIDs of Agents that are not running.
     */
    public List<ServerId> getInactiveAgents() {
        // Keeps agents whose isRunning() is false and returns their server ids. The list is empty
        // when all agents run or none exist.
        return getAgentModel().getAgents().stream()
                .filter(a -> !a.isRunning())
                .map(Agent::getServerId)
                .collect(Collectors.toList());
    }

    /**
     * Forwards the trial-expired flag of the new license state to the agent model.
     */
    @Override
    public void licenseStateUpdated(LicenseState currentState) {
        super.licenseStateUpdated(currentState);
        agentModel.setDemoExpired(currentState.isTrialExpired());
    }

    /**
     * Posts an EAM_REMOTE_RENAMED message carrying RemoteSystemRenamed to each agent in the model.
     * Example: renaming "A" to "B" sends the text "oldSystemName=A,newSystemName=B".
     */
    public void localNameChanged(String oldSystemName, String newSystemName) {
        Properties queueProps = new Properties();
        queueProps.setProperty("name", "SystemRenameDispatch");

        List<Agent> agents = agentModel.getAgents();
        for (Agent agent : agents) {
            ServerInterface server = context.getGatewayNetworkManager().getServer(agent.getServerId());
            // Uses the agent's "EAM" queue when the server has one, otherwise the server itself
            // serves as the queue.
            MessageQueue queue = server.getQueue("EAM").orElse(server);
            EAMHelper.queuePost(
                    "EAM_REMOTE_RENAMED",
                    RemoteSystemRenamed.class,
                    queue,
                    String.format("oldSystemName=%s,newSystemName=%s", oldSystemName, newSystemName)
            );
        }
    }

    public AlternateUrlDownloadResult getAlternateUrlIntent() {
        return alternateUrlIntent;
    }

    /**
     * Listener called when a task finishes. It logs the outcome, logs an error with the cause for
     * Errored results, and records a TASK_COMPLETED event for the target node.
     */
    protected class AgentTaskRecorder implements EAMTaskListener {

        @Override
        public void taskCompleted(String taskType, EAMTaskResult taskResults) {
            logger.debugf("Task type '%s' finished against agent '%s' with state '%s'",
                    taskType, taskResults.getTargetNode(), taskResults.getResult());
            if (taskResults.getResult() == EAMTaskResult.ResultState.Errored) {
                logger.error(String.format("Task type '%s' against agent '%s' failed.", taskType, taskResults.getTargetNode()),
                        taskResults.getError());
            }

            // Report task completed as event on agent.
            if (agentEventManager != null) {
                // The level is ERROR only for an Errored result, otherwise NORMAL. The message is
                // the error's toString(), or null when there is no error.
                EventInstance ei = new EventInstance(CommonEvents.TASK_COMPLETED,
                        taskType,
                        taskResults.getResult() == EAMTaskResult.ResultState.Errored ? EventLevel.ERROR : EventLevel.NORMAL,
                        taskResults.getError() != null ? taskResults.getError().toString() : null);

                // The event is recorded once: through the agent when it is found and approved (which
                // records it and raises its alarm), otherwise on the controller side directly.
                AgentImpl agent = (AgentImpl) EAMGatewayHook.getInstance().getControllerHook().getAgentModel().getAgent(taskResults.getTargetNode(), false);
                if (agent != null && agent.isApproved()) {
                    agent.reportEvent(ei);
                } else {
                    agentEventManager.updateEvent(taskResults.getTargetNode(), ei);
                }
            }
        }
    }

    // ######################### Start Resource Handlers ####################################
    /*
      Keeps the group names of agents in sync when an agent group is renamed or removed.
     */
    private class AgentGroupResourceHandler extends NamedResourceHandler<AgentGroup> {

        /**
         * Binds to the outer hook's context and the agent group resource type.
         */
        AgentGroupResourceHandler() {
            super(ControllerHook.this.context, EamResourceTypeMetas.AGENT_GROUP_META);
        }

        /**
         * Opts into rename awareness; agentGroupUpdated acts only when resource.isRename() is
         * true.
         */
        protected boolean isRenameAware() {
            return true;
        }

        protected void onResourceUpdated(ModifiedResource<AgentGroup> resource) {
            agentGroupUpdated(resource);
        }

        @Override
        protected void onResourceRemoved(DecodedResource<AgentGroup> resource) {
            agentGroupDeleted(resource);
        }
    }

    /**
     * Only renames matter here: each agent whose group name equals the old name is rewritten with
     * the same server id and the new group name. Example: group "Line1" renamed to "Line2" moves
     * every agent in "Line1" to "Line2". Other updates are ignored.
     */
    private void agentGroupUpdated(ModifiedResource<AgentGroup> resource) {
        if (resource.isRename()) {
            String oldName = resource.oldResource().name();
            String newName = resource.newResource().name();

            agentHandler.getResources().forEach(agent -> {
                // Calling equals on oldName means agents with a null group name simply do not
                // match.
                if (oldName.equals(agent.config().getGroupName())) {
                    try {
                        agentHandler.modify(agent.name(), new AgentManagement(agent.config().getServerId(), newName));
                    } catch (PushException e) {
                        logger.error(String.format("Could not update agent '%s' to use new group name '%s'.",
                                agent.name(), newName), e);
                    }
                }
            });
        }
    }

    /**
     * Moves every agent in the removed group to "Default Group", the same name
     * createDefaultAgentGroup uses. A failed move is logged per agent.
     */
    private void agentGroupDeleted(DecodedResource<AgentGroup> resource) {
        agentHandler.getResources().forEach(agent -> {
            if (resource.name().equals(agent.config().getGroupName())) {
                try {
                    agentHandler.modify(agent.name(), new AgentManagement(agent.config().getServerId(), "Default Group"));
                } catch (PushException e) {
                    logger.error(String.format("Could not move agent '%s' to the default group.", agent.name()), e);
                }
            }
        });
    }

    /**
     * Builds the resource handlers and starts each one except the task handler, which is only
     * registered with the task manager here and is started in startup().
     */
    private void addResourceHandlers() {
        agentGroupHandler = new AgentGroupResourceHandler();
        agentGroupHandler.startup();

        agentHandler = NamedResourceHandler.newBuilder(EamResourceTypeMetas.AGENT_MANAGEMENT_META)
                .configurationManager(context.getConfigurationManager())
                .onResourceAdded(r -> {
                    // Only a gateway that is not the redundancy master initializes the agent here.
                    if (!context.getRedundancyManager().isMaster()) {
                        // The first argument to initAgentImpl is passed as null.
                        agentModel.initAgentImpl(null, r.config());
                    }
                })
                .onResourceUpdated(r -> {
                    // Config updates pass the new resource to the agent model, and removals pass
                    // the removed resource.
                    getAgentModel().agentConfigUpdated(r.newResource());
                })
                .onResourceRemoved(r -> {
                    getAgentModel().agentDeleted(r);
                })
                .filter(r -> true)
                .build();
        agentHandler.startup();

        // Registered with the task manager under the key "eam".
        taskHandler = new EamTaskHandler(context, taskResourceTypeMeta, taskManager);
        taskManager.registerTaskHandler(taskHandler, "eam");

        remoteUpgradeHandler = new RemoteUpgradeHandler(context);
        remoteUpgradeHandler.startup();

        // The license handlers have no add, update or remove callbacks; registerServices() hands
        // them to EamLicenseManager.
        hwLicenseHandler = NamedResourceHandler.newBuilder(EamResourceTypeMetas.EAM_HW_LICENSE_META)
                .configurationManager(context.getConfigurationManager())
                .build();
        hwLicenseHandler.startup();

        leasedLicenseHandler = NamedResourceHandler.newBuilder(EamResourceTypeMetas.EAM_LEASED_LICENSE_META)
                .configurationManager(context.getConfigurationManager())
                .build();
        leasedLicenseHandler.startup();

        // The certificate and EULA handlers are reached through getModuleCertHandler() and
        // getModuleEulaHandler().
        moduleCertHandler = NamedResourceHandler.newBuilder(EamResourceTypeMetas.MODULE_CERTIFICATE_META)
                .configurationManager(context.getConfigurationManager())
                .build();
        moduleCertHandler.startup();

        eulaHandler = NamedResourceHandler.newBuilder(EamResourceTypeMetas.MODULE_EULA_META)
                .configurationManager(context.getConfigurationManager())
                .build();
        eulaHandler.startup();
    }

    /**
     * Create a group for default, if one does not already exist.
     */
    private void createDefaultAgentGroup() {
        // Builds a resource in the "system" collection at the "Default Group" path with a random
        // uuid attribute and the encoded DEFAULT_GROUP config.
        ResourceBuilder defaultAgentGroup =
                Resource.newBuilder()
                        .setResourceCollectionName("system")
                        .putAttribute("uuid", UUID.randomUUID().toString())
                        .setResourcePath(AgentGroup.resourceType.subPath("Default Group"));
        EamResourceTypeMetas.AGENT_GROUP_META.getCodec().encode(AgentGroup.DEFAULT_GROUP, defaultAgentGroup);
        Resource defaultGroup = defaultAgentGroup.build();
        // Adds the resource only when nothing exists at that path, so repeated setups keep the
        // existing group and its uuid.
        if (context.getConfigurationManager().getResource(defaultGroup.getResourcePath()).isEmpty()) {
            context.getConfigurationManager().addSystemResources(Collections.singletonList(defaultGroup));
        }
    }

    public NamedResourceHandler<AgentGroup> getAgentGroupHandler() {
        return agentGroupHandler;
    }

    /**
     * Stops the group, agent, task and remote upgrade handlers.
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
     * Compares the stored server id string with the encoded form of serverId and returns the first
     * match, or an empty Optional when no agent matches.
     */
    public Optional<DecodedResource<AgentManagement>> getAgentMgmtResource(ServerId serverId) {
        var encodedServerId = serverId.toEncodedString();
        var resources = agentHandler.getResources();
        return resources.stream()
                .filter(resource -> resource.config().getServerId().equals(encodedServerId))
                .findFirst();
    }

    public List<DecodedResource<AgentManagement>> getAgentMgmtResources() {
        return agentHandler.getResources();
    }

    /**
     * Calling equals on groupName means stored null group names never match. Stream.toList returns
     * an unmodifiable list.
     */
    public List<AgentManagement> getAgentMgmtResources(@NonNull String groupName) {
        return agentHandler.getResources().stream()
                .filter(resource -> groupName.equals(resource.config().getGroupName()))
                .map(DecodedResource::config)
                .toList();
    }

    /**
     * Any PushException from the create is passed to the caller.
     */
    public void addAgentMgmtResource(String agentName, AgentManagement newMgmt) throws PushException {
        agentHandler.create(agentName, newMgmt);
    }

    public void deleteAgentMgmtResource(String agentName) throws PushException {
        agentHandler.delete(agentName);
    }

    /**
     * Records the current audit actor, or "unknown" when there is no audit context, and keeps the
     * config unchanged while setting the resource attribute "enabled" to true.
     */
    public void approveAgentMgmtResource(DecodedResource<AgentManagement> resource) throws PushException {
        var actor = context.getAuditManager().getAuditContext().map(AuditContext::getActor).orElse("unknown");
        agentHandler.modify(resource.name(), resource.config(), actor, b -> b.putAttribute("enabled", true));
    }

    public NamedResourceHandler<RemoteUpgrade> getRemoteUpgradeHandler() {
        return remoteUpgradeHandler;
    }


    // ######################### End Resource Handlers ####################################
}
