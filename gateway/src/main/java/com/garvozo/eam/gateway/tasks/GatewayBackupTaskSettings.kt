/*
 * Holds the settings for a gateway backup task: the agents and agent groups to target, a limit on
 * concurrent backups, and whether to force a backup.
 */
package com.garvozo.eam.gateway.tasks

import com.garvozo.ignition.gateway.dataroutes.openapi.annotations.Description

/**
 * Because every property has a default, a no-argument instance targets no agents and no groups,
 * with concurrentBackups at 0 and forceBackups at false. The data-class copy lets callers override
 * single fields, for example copy(forceBackups = true).
 */
data class GatewayBackupTaskSettings(
    @field:Description(
        "A list of agents that will be targeted when this task runs. " +
            "The agent names correspond to 'agent-management' resource names."
    )
    val targetGateways: List<String> = listOf(),
    @field:Description(
        "A list of agent groups. The group names correspond to 'agent-group " +
            "resource names. Each agent in the group will be targeted when this task runs."
    )
    val targetGroups: List<String> = listOf(),
    @field:Description("Set to a value greater than 0 to limit the number of agents that will be concurrently contacted while the task runs.")
    val concurrentBackups: Int = 0,
    @field:Description("If true, a gateway backup will be always generated for the agent, even if the agent " +
            "gateway configuration has not changed since the last backup was taken.")
    val forceBackups: Boolean = false
)
