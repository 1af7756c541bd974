/*
 * Defines the configuration metadata for each resource type of the EAM module as a static constant
 * built with the same ResourceTypeMeta builder chain. Every chain sets the resource type and a
 * category name key, and adds a route delegate that takes its config schema from the resource
 * class and files its routes under the shared EAM_MODULE OpenAPI group with a per-type tag. Some
 * chains also add reference properties linking a field to another resource type, a validator, a
 * custom Gson adapter, a health check, or the NONE entity delegate. The constants are initialized
 * in declaration order when the class loads, and the class holds no other state.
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
import com.garvozo.ignition.gateway.config.ResourceEntityDelegate;
import com.garvozo.ignition.gateway.config.ResourceTypeMeta;
import com.garvozo.ignition.gateway.datasource.config.DatabaseConnectionResource;

/**
 * Holder of constants only; code elsewhere reads these metas rather than creating instances.
 */
public class EamResourceTypeMetas {
    /**
     * The private constructor keeps the class from being instantiated.
     */
    private EamResourceTypeMetas() {
    }

    /**
     * Shared OpenAPI group name, so every route delegate below lists its routes under one group.
     */
    public static final String EAM_MODULE = "EAM Module";
    /**
     * Module settings are a singleton whose default is NotInstalled with fresh controller and
     * agent settings. Its datasource property points at a database connection resource: the name
     * is read through getControllerDatasource and matched case-sensitively, and updates are
     * written back through setControllerDatasource.
     */
    public static final ResourceTypeMeta<EamModuleSettings> MODULE_SETTINGS_META =
        ResourceTypeMeta.newBuilder(EamModuleSettings.class)
            .resourceType(EamModuleSettings.resourceType)
            .singleton()
            .categoryNameKey("eam.Resources.EamModuleSettings")
            .defaultConfig(new EamModuleSettings(
                EamModuleSettings.InstallMode.NotInstalled,
                new ControllerSettings(),
                new AgentSettings()))
            .buildRouteDelegate(routes -> routes
                .configSchema(EamModuleSettings.class)
                .openApiGroupName(EAM_MODULE)
                .openApiTagName("module-settings"))
            .buildReferenceDelegate(refs -> refs
                .referenceProperty("datasource", p -> p
                    .targetType(DatabaseConnectionResource.RESOURCE_TYPE)
                    .value(EamModuleSettings::getControllerDatasource)
                    .caseSensitive(true)
                    .onUpdate(EamModuleSettings::setControllerDatasource)))
            .buildValidator((settings, v) ->
            {
                // The archive path is checked only for a controller install whose archive location
                // mode is Manual; agent or not-installed settings, and any other location mode,
                // accept an empty path. Putting the enum constant first means a null mode simply
                // fails the comparison.
                if (settings.isController()
                    && ControllerSettingsRecord.ArchiveLocation.Manual ==
                    settings.getControllerSettings().getArchiveLocationMode()) {
                    // For example, a controller with Manual mode and archivePath "" gets a
                    // validation error recorded against "archivePath".
                    v.requireNotEmpty("archivePath", settings.getControllerSettings().getArchivePath());
                }
            })
            .build();

    /**
     * Agent management entries are not a singleton and have no default config. Their groupName
     * references the AgentGroup type defined next, matched case-sensitively and rewritten through
     * setGroupName on update.
     */
    public static final ResourceTypeMeta<AgentManagement> AGENT_MANAGEMENT_META =
        ResourceTypeMeta.newBuilder(AgentManagement.class)
            .resourceType(AgentManagement.resourceType)
            .categoryNameKey("eam.Resources.AgentManagement")
            .buildRouteDelegate(routes -> routes
                .configSchema(AgentManagement.class)
                .openApiGroupName(EAM_MODULE)
                .openApiTagName("agent-management"))
            .buildReferenceDelegate(refs -> refs
                .referenceProperty("groupName", p -> p
                    .targetType(AgentGroup.resourceType)
                    .value(AgentManagement::getGroupName)
                    .caseSensitive(true)
                    .onUpdate(AgentManagement::setGroupName)))
            .build();

    /**
     * The plainest meta: no singleton flag, default, references or validator, but it is the target
     * of the groupName references above.
     */
    public static final ResourceTypeMeta<AgentGroup> AGENT_GROUP_META =
        ResourceTypeMeta.newBuilder(AgentGroup.class)
            .resourceType(AgentGroup.resourceType)
            .categoryNameKey("eam.Resources.AgentGroup")
            .buildRouteDelegate(route -> route
                .configSchema(AgentGroup.class)
                .openApiGroupName(EAM_MODULE)
                .openApiTagName("agent-group"))
            .build();

    /**
     * A singleton like the module settings, seeded with a default-constructed EventThresholds.
     */
    public static final ResourceTypeMeta<EventThresholds> EVENT_THRESHOLDS_META =
        ResourceTypeMeta.newBuilder(EventThresholds.class)
            .resourceType(EventThresholds.resourceType)
            .singleton()
            .defaultConfig(new EventThresholds())
            .categoryNameKey("eam.Resources.EventThresholds")
            .buildRouteDelegate(route -> route
                .configSchema(EventThresholds.class)
                .openApiGroupName(EAM_MODULE)
                .openApiTagName("event-thresholds"))
            .build();

    /**
     * Registers ModuleCertificateGsonAdapter for EamModuleCertificate, so Gson serializes and
     * deserializes this type through that adapter rather than its default reflection on fields.
     */
    public static final ResourceTypeMeta<EamModuleCertificate> MODULE_CERTIFICATE_META =
        ResourceTypeMeta.newBuilder(EamModuleCertificate.class)
            .resourceType(EamModuleCertificate.resourceType)
            .categoryNameKey("eam.Resources.ModuleCertificate")
            .buildRouteDelegate(route -> route
                .configSchema(EamModuleCertificate.class)
                .openApiGroupName(EAM_MODULE)
                .openApiTagName("module-certificate"))
            .buildGson(gson -> gson.registerTypeAdapter(EamModuleCertificate.class,
                new EamModuleCertificate.ModuleCertificateGsonAdapter()))
            .build();

    /**
     * Only the core builder steps, with its own OpenAPI tag.
     */
    public static final ResourceTypeMeta<EamModuleEula> MODULE_EULA_META =
        ResourceTypeMeta.newBuilder(EamModuleEula.class)
            .resourceType(EamModuleEula.resourceType)
            .categoryNameKey("eam.Resources.ModuleEula")
            .buildRouteDelegate(route -> route
                .configSchema(EamModuleEula.class)
                .openApiGroupName(EAM_MODULE)
                .openApiTagName("module-eula"))
            .build();

    /**
     * Same pattern as the EULA meta, tagged "remote-upgrade".
     */
    public static final ResourceTypeMeta<RemoteUpgrade> REMOTE_UPGRADE_META =
        ResourceTypeMeta.newBuilder(RemoteUpgrade.class)
            .resourceType(RemoteUpgrade.resourceType)
            .categoryNameKey("eam.Resources.RemoteUpgrade")
            .buildRouteDelegate(route -> route
                .configSchema(RemoteUpgrade.class)
                .openApiGroupName(EAM_MODULE)
                .openApiTagName("remote-upgrade"))
            .build();

    /**
     * Shares the "license-management" tag with leased licenses, so both types appear under one
     * OpenAPI tag. agentName references an AgentManagement resource and is updated through
     * setAgentName. The NONE entity delegate is set instead of the builder's default.
     */
    public static final ResourceTypeMeta<EamHardwareLicense> EAM_HW_LICENSE_META =
        ResourceTypeMeta.newBuilder(EamHardwareLicense.class)
            .resourceType(EamHardwareLicense.resourceType)
            .categoryNameKey("eam.Resources.HwLicense")
            .buildRouteDelegate(route -> route
                .configSchema(EamHardwareLicense.class)
                .openApiGroupName(EAM_MODULE)
                .openApiTagName("license-management"))
            .buildReferenceDelegate(refs -> refs
                .referenceProperty("agentName", p -> p
                    .targetType(AgentManagement.resourceType)
                    .value(EamHardwareLicense::getAgentName)
                    .caseSensitive(true)
                    .onUpdate(EamHardwareLicense::setAgentName)))
            .withEntityDelegate(ResourceEntityDelegate.NONE)
            .build();

    /**
     * The only meta with a status delegate. It registers an instance health check named "status"
     * whose key pattern has a single %s slot for the instance. Its agentName reference and NONE
     * entity delegate match the hardware license meta.
     */
    public static final ResourceTypeMeta<EamLeasedLicense> EAM_LEASED_LICENSE_META =
        ResourceTypeMeta.newBuilder(EamLeasedLicense.class)
            .resourceType(EamLeasedLicense.resourceType)
            .categoryNameKey("eam.Resources.LeasedLicense")
            .buildRouteDelegate(route -> route
                .configSchema(EamLeasedLicense.class)
                .openApiGroupName(EAM_MODULE)
                .openApiTagName("license-management"))
            .buildStatusDelegate(status -> status
                .instanceHealthCheck("status", "eam.leased-licenses.%s.status"))
            .buildReferenceDelegate(refs -> refs
                .referenceProperty("agentName", p -> p
                    .targetType(AgentManagement.resourceType)
                    .value(EamLeasedLicense::getAgentName)
                    .caseSensitive(true)
                    .onUpdate(EamLeasedLicense::setAgentName)))
            .withEntityDelegate(ResourceEntityDelegate.NONE)
            .build();
}
