/*
 * Holds the EAM module configuration as an immutable value. The install mode decides whether the
 * controller or agent flags report true, and it nests separate controller and agent settings
 * objects. Each setter returns a new instance built with the data class copy, changing one
 * property, so callers must keep and store the returned object for a change to take effect.
 */
package com.garvozo.eam.gateway.module

import com.garvozo.eam.gateway.module.agent.AgentSettings
import com.garvozo.eam.gateway.module.controller.ControllerSettings
import com.garvozo.ignition.common.resourcecollection.ResourceType
import com.garvozo.ignition.gateway.dataroutes.openapi.annotations.Description

/**
 * Configuration settings for the EAM module.
 *
 * @param installMode Is the module being installed as a controller or agent
 */
data class EamModuleSettings(
    @Description("Set installMode to configure EAM as a controller or an agent")
    val installMode: InstallMode = InstallMode.NotInstalled,

    val controllerSettings: ControllerSettings,
    val agentSettings: AgentSettings
) {
    /**
     * Read-only shortcut that reads the datasource from the nested controller settings on each
     * access instead of storing its own copy.
     */
    val controllerDatasource: String? get() = controllerSettings.datasource

    /**
     * Exactly one install mode is held, so isController and isAgent are never both true; with the
     * default NotInstalled both are false.
     */
    val isController: Boolean
        get() = installMode == InstallMode.Controller

    val isAgent: Boolean
        get() = installMode == InstallMode.Agent

    fun setMode(newInstallMode: InstallMode): EamModuleSettings {
        return copy(
            installMode = newInstallMode
        )
    }

    fun setControllerDatasource(datasource: String): EamModuleSettings {
        // The datasource change goes through ControllerSettings.setDatasource, and its result
        // replaces the nested controller settings in a copy of this object.
        val newControllerSettings = controllerSettings.setDatasource(datasource)
        return copy(
            controllerSettings = newControllerSettings
        )
    }

    /**
     * Replaces the whole nested controller settings, unlike setControllerDatasource, which changes
     * one field.
     */
    fun setControllerSettings(controller: ControllerSettings): EamModuleSettings {
        return copy(
            controllerSettings = controller
        )
    }

    fun setAgentSettings(agentSettings: AgentSettings): EamModuleSettings {
        return copy(
            agentSettings = agentSettings
        )
    }

    companion object {
        /**
         * JvmField exposes this as a plain static field, so Java callers can read it without going
         * through Companion.
         */
        @JvmField val resourceType = ResourceType("com.garvozo.eam", "module-settings")
    }

    enum class InstallMode {
        Controller,
        Agent,
        NotInstalled
    }
}
