/*
 * Declares, as static constants, the nine resource types the module registers with the gateway
 * configuration system. Each constant is built once through the ResourceTypeMeta builder, which
 * sets its type name, category label key and OpenAPI route grouping and, where needed, a singleton
 * default, cross-resource references, a Gson adapter, a status check or a validator. References
 * tie resources together by name: module settings point at a database connection, agent management
 * at an agent group, and both license types at an agent management entry.
 */
package com.garvozo.eam.gateway.module;

import com.garvozo.eam.gateway.module.agent.AgentSettings;
import com.garvozo.eam.gateway.module.controller.AgentGroup;
import com.garvozo.eam.gateway.module.controller.AgentManagement;
import com.garvozo.eam.gateway.module.controller.ControllerSettings;
import com.garvozo.eam.gateway.module.controller.ControllerSettingsRecord;
import com.garvozo.eam.gateway.module.controller.EamHardwareLicense;
import com.garvozo.eam.gateway.module.controller.EamLeasedLicense;
import com.garvozo.eam.gateway.module.controller.EamModuleCertificate;
import com.garvozo.eam.gateway.module.controller.EamModuleEula;
import com.garvozo.eam.gateway.module.controller.EventThresholds;
import com.garvozo.eam.gateway.module.controller.RemoteUpgrade;
import com.garvozo.eam.gateway.services.InfoService;
import com.garvozo.ignition.common.BundleUtil;
import com.garvozo.ignition.gateway.config.ResourceEntityDelegate;
import com.garvozo.ignition.gateway.config.ResourceTypeMeta;
import com.garvozo.ignition.gateway.datasource.config.DatabaseConnectionResource;
import com.garvozo.ignition.gateway.gan.GatewayNetworkManagerImpl;
import com.garvozo.metro.api.ServerId;
import com.garvozo.metro.api.ex.RemoteException;
import com.garvozo.metro.api.ex.ServiceUnavailableException;

/**
 * A collection of {@link ResourceTypeMeta} constants defining the set of resource types that our module uses.
 */
public class EamResourceTypeMetas {

    /**
     * Private so the class is never instantiated; it only holds the static definitions.
     */
    private EamResourceTypeMetas() {
    }

    /**
     * Every route delegate below uses this as its OpenAPI group name, so all these resource types
     * are grouped together.
     */
    public static final String EAM_MODULE = "EAM Module";

    /**
     * Singleton settings resource whose default starts as NotInstalled with default-constructed
     * controller and agent settings. Its datasource property is a case-sensitive reference to a
     * database connection resource, read through getControllerDatasource and written back through
     * setControllerDatasource when the reference updates.
     */
    public static final ResourceTypeMeta<EamModuleSettings> MODULE_SETTINGS_META =
        ResourceTypeMeta.newBuilder(EamModuleSettings.class)
            .resourceType(EamModuleSettings.resourceType)
            .singleton()
            .categoryNameKey("eam.Resources.EamModuleSettings")
            .defaultConfig(new EamModuleSettings(
                EamModuleSettings.InstallMode.NotInstalled,
                new ControllerSettings(),
                new AgentSettings()
            ))
            .buildRouteDelegate(routes -> routes
                .configSchema(EamModuleSettings.class)
                .openApiGroupName(EAM_MODULE)
                .openApiTagName("module-settings")
            )
            .buildReferenceDelegate(references -> references
                .referenceProperty("datasource",
                    ref -> ref
                        .targetType(DatabaseConnectionResource.RESOURCE_TYPE)
                        .value(EamModuleSettings::getControllerDatasource)
                        .caseSensitive(true)
                        .onUpdate(EamModuleSettings::setControllerDatasource)
                )
            )
            .buildValidator((config, validation) -> {
                // A controller using the Manual archive location must supply an archive path.
                // Because this is an if/else-if, a controller in any other archive mode falls
                // through to the agent branch, which only runs when isAgent is true.
                if (config.isController() && ControllerSettingsRecord.ArchiveLocation.Manual
                    == config.getControllerSettings().getArchiveLocationMode()) {
                    validation.requireNotEmpty("archivePath", config.getControllerSettings().getArchivePath());
                } else if (config.isAgent()) {
                    // Agent validation checks over the gateway network that the chosen controller
                    // gateway answers as a controller.
                    EAMGatewayHook hook = EAMGatewayHook.getInstance();

                    // Only validate on setup wizard execution or if controller id is changed.
                    GatewayNetworkManagerImpl gm = (GatewayNetworkManagerImpl) hook.getContext().getGatewayNetworkManager();

                    // Without an install type hook there is no install state to compare against,
                    // so agent validation is skipped.
                    if (hook.getInstallTypeHook() == null) {
                        return;
                    }

                    // Parsed from the configured controller server id string. For example, an id
                    // that differs from the agent hook's current controller id makes
                    // validateController true even outside Setup.
                    ServerId serverId = ServerId.fromString(config.getAgentSettings().getControllerServerId());

                    // Only continue validation if not installed or changed controller id value
                    boolean validateController = InstallType.Setup.equals(hook.getInstallTypeHook().getInstallType()) ||
                        !hook.getAgentHook().getControllerId().equals(serverId);

                    // The remote check needs a channel manager. When the gateway network has none,
                    // or the controller id is unchanged after setup, no message is added.
                    if (gm.getChannelMgr() != null && validateController) {
                        // Readable server label for the messages, falling back to Unknown when
                        // parsing gave null.
                        String server = serverId != null ? serverId.toDescriptiveString() : "Unknown";
                        try {
                            // Looks up InfoService on the target server; getChecked surfaces
                            // lookup or remote failures as the two exceptions caught below.
                            InfoService infoService = gm.getServiceManager().getService(serverId, InfoService.class)
                                .getChecked();
                            // Adds the notController message when the remote server reports that
                            // it is not a controller.
                            validation.check(infoService.isController(),
                                BundleUtil.i18n("eam.SetupWizard.agent.step3.controller.testFail.notController", server)
                            );
                        } catch (ServiceUnavailableException | RemoteException e) {
                            // An unavailable service or a remote error becomes a validation
                            // message instead of an exception, so the validator reports noService
                            // rather than propagating the failure.
                            validation.addMessage(BundleUtil.i18n(
                                "eam.SetupWizard.agent.step3.controller.testFail.noService",
                                server)
                            );
                        }
                    }
                }
            })
            .build();

    /**
     * Multi-instance agent entries. groupName is a case-sensitive reference to an AgentGroup
     * resource, written back through setGroupName when the reference updates.
     */
    public static final ResourceTypeMeta<AgentManagement> AGENT_MANAGEMENT_META =
        ResourceTypeMeta.newBuilder(AgentManagement.class)
            .resourceType(AgentManagement.resourceType)
            .categoryNameKey("eam.Resources.AgentManagement")
            .buildRouteDelegate(routes -> routes
                .configSchema(AgentManagement.class)
                .openApiGroupName(EAM_MODULE)
                .openApiTagName("agent-management")
            )
            .buildReferenceDelegate(references -> references
                .referenceProperty("groupName",
                    ref -> ref
                        .targetType(AgentGroup.resourceType)
                        .value(AgentManagement::getGroupName)
                        .caseSensitive(true)
                        .onUpdate(AgentManagement::setGroupName)
                )
            )
            .build();

    /**
     * Agent groups carry no references of their own; they are the target of the AgentManagement
     * groupName reference.
     */
    public static final ResourceTypeMeta<AgentGroup> AGENT_GROUP_META =
        ResourceTypeMeta.newBuilder(AgentGroup.class)
            .resourceType(AgentGroup.resourceType)
            .categoryNameKey("eam.Resources.AgentGroup")
            .buildRouteDelegate(routes -> routes
                .configSchema(AgentGroup.class)
                .openApiGroupName(EAM_MODULE)
                .openApiTagName("agent-group")
            )
            .build();

    /**
     * Singleton whose default is a default-constructed EventThresholds; EventThresholdHandler is
     * built on this meta.
     */
    public static final ResourceTypeMeta<EventThresholds> EVENT_THRESHOLDS_META =
        ResourceTypeMeta.newBuilder(EventThresholds.class)
            .resourceType(EventThresholds.resourceType)
            .singleton()
            .defaultConfig(new EventThresholds())
            .categoryNameKey("eam.Resources.EventThresholds")
            .buildRouteDelegate(routes -> routes
                .configSchema(EventThresholds.class)
                .openApiGroupName(EAM_MODULE)
                .openApiTagName("event-thresholds")
            )
            .build();

    /**
     * Registers ModuleCertificateGsonAdapter for EamModuleCertificate, so certificate resources
     * are converted to and from JSON through that adapter rather than Gson's default field
     * mapping.
     */
    public static final ResourceTypeMeta<EamModuleCertificate> MODULE_CERTIFICATE_META =
        ResourceTypeMeta.newBuilder(EamModuleCertificate.class)
            .resourceType(EamModuleCertificate.resourceType)
            .categoryNameKey("eam.Resources.ModuleCertificate")
            .buildRouteDelegate(routes -> routes
                .configSchema(EamModuleCertificate.class)
                .openApiGroupName(EAM_MODULE)
                .openApiTagName("module-certificate")
            )
            .buildGson(gsonBuilder -> gsonBuilder
                .registerTypeAdapter(
                    EamModuleCertificate.class,
                    new EamModuleCertificate.ModuleCertificateGsonAdapter()
                )
            )
            .build();

    /**
     * Like REMOTE_UPGRADE_META below, a plain type with only a type name, a category key and route
     * settings: no references, default or validator.
     */
    public static final ResourceTypeMeta<EamModuleEula> MODULE_EULA_META =
        ResourceTypeMeta.newBuilder(EamModuleEula.class)
            .resourceType(EamModuleEula.resourceType)
            .categoryNameKey("eam.Resources.ModuleEula")
            .buildRouteDelegate(routes -> routes
                .configSchema(EamModuleEula.class)
                .openApiGroupName(EAM_MODULE)
                .openApiTagName("module-eula")
            )
            .build();

    public static final ResourceTypeMeta<RemoteUpgrade> REMOTE_UPGRADE_META =
        ResourceTypeMeta.newBuilder(RemoteUpgrade.class)
            .resourceType(RemoteUpgrade.resourceType)
            .categoryNameKey("eam.Resources.RemoteUpgrade")
            .buildRouteDelegate(routes -> routes
                .configSchema(RemoteUpgrade.class)
                .openApiGroupName(EAM_MODULE)
                .openApiTagName("remote-upgrade")
            )
            .build();

    /**
     * Hardware licenses reference an AgentManagement entry by agentName and share the
     * license-management OpenAPI tag with leased licenses. Both license types set
     * ResourceEntityDelegate.NONE.
     */
    public static final ResourceTypeMeta<EamHardwareLicense> EAM_HW_LICENSE_META =
        ResourceTypeMeta.newBuilder(EamHardwareLicense.class)
            .resourceType(EamHardwareLicense.resourceType)
            .categoryNameKey("eam.Resources.HwLicense")
            .buildRouteDelegate(routes -> routes
                .configSchema(EamHardwareLicense.class)
                .openApiGroupName(EAM_MODULE)
                .openApiTagName("license-management")
            )
            .buildReferenceDelegate(references -> references
                .referenceProperty("agentName",
                    ref -> ref
                        .targetType(AgentManagement.resourceType)
                        .value(EamHardwareLicense::getAgentName)
                        .caseSensitive(true)
                        .onUpdate(EamHardwareLicense::setAgentName)
                )
            )
            .withEntityDelegate(ResourceEntityDelegate.NONE)
            .build();

    /**
     * Unlike hardware licenses, leased licenses add a per-instance health check named status,
     * keyed by the given pattern with %s filled in for each instance.
     */
    public static final ResourceTypeMeta<EamLeasedLicense> EAM_LEASED_LICENSE_META =
        ResourceTypeMeta.newBuilder(EamLeasedLicense.class)
            .resourceType(EamLeasedLicense.resourceType)
            .categoryNameKey("eam.Resources.LeasedLicense")
            .buildRouteDelegate(routes -> routes
                .configSchema(EamLeasedLicense.class)
                .openApiGroupName(EAM_MODULE)
                .openApiTagName("license-management")
            )
            .buildStatusDelegate(status -> status
                .instanceHealthCheck("status", "eam.leased-licenses.%s.status")
            )
            .buildReferenceDelegate(references -> references
                .referenceProperty("agentName",
                    ref -> ref
                        .targetType(AgentManagement.resourceType)
                        .value(EamLeasedLicense::getAgentName)
                        .caseSensitive(true)
                        .onUpdate(EamLeasedLicense::setAgentName)
                )
            )
            .withEntityDelegate(ResourceEntityDelegate.NONE)
            .build();

}
