/*
 * Describes one agent and its installed modules, so that modules the agent lacks can be left out
 * of its upgrade zip.
 */
package com.garvozo.eam.gateway.tasks

import com.garvozo.ignition.gateway.dataroutes.openapi.annotations.Description

/**
 * serverId has no default and must always be supplied, while modules defaults to an empty list.
 */
data class ServerData(
    @Description("Agent ServerId in encoded form (such as '_0:0:agent')")
    val serverId: String,
    @Description(
        "Used to determine which modules are installed on an agent. " +
        "Modules that are not installed on the agent are removed from the upgrade zip that is dispatched to the agent.",
    )
    val modules: List<ServerModuleData> = emptyList(),
)
