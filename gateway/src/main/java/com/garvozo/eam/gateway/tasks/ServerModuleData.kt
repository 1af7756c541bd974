/*
 * Describes one module installed on an agent, as listed in ServerData.modules.
 */
package com.garvozo.eam.gateway.tasks

import com.garvozo.ignition.gateway.dataroutes.openapi.annotations.Description

/**
 * Only moduleId is required; the other fields default to empty strings.
 */
data class ServerModuleData(
    @Description("The module's full id.")
    val moduleId: String,
    @Description("The module's name.")
    val name: String = "",
    @Description("The module's version.")
    val version: String = "",
    @Description("The module's description.")
    val desc: String = "",
    @Description("The module's vendor.")
    val vendor: String = "",
)
