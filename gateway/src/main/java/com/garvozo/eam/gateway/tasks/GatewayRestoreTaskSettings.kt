/*
 * Holds the settings for a restore task: the agents and agent groups to target, where the .gwbk
 * backup comes from, and two flags that shape the restore. Every property has a default, so an
 * instance can be built with no arguments, and no property is checked against another here.
 */
package com.garvozo.eam.gateway.tasks

import com.garvozo.ignition.gateway.dataroutes.openapi.annotations.Description

/**
 * An uploaded temporary path and an archived path are kept side by side, and both may be set at
 * once; as a data class, copy can change one while keeping every other value.
 */
data class GatewayRestoreTaskSettings(
    @Description("A list of agents that will be targeted when this task runs. The agent names correspond to 'agent-management' resource names.")
    val targetGateways: List<String> = listOf(),

    @Description("A list of agent groups. The group names correspond to 'agent-group resource names. Each agent in the group will be targeted when this task runs.")
    val targetGroups: List<String> = listOf(),

    @Description("A path to the temporary .gwbk file on disk. This .gwbk file will be distributed to agents.")
    val uploadedGwbkpath: String = "",

    @Description("A path to a .gwbk file in the EAM archive. This .gwbk file will be distributed to agents.")
    val archivedGwbkpath: String = "",

    @Description("If true, all agent configuration will be disabled after the restore operation.")
    val restoredisabled: Boolean = false,

    @Description("If true, any missing modules will be installed during the restore operation. Missing modules are modules that were installed on the agent when the backup was taken, but are not installed now.")
    val installModules: Boolean = false,
)
