/*
 * Holds the settings for a license activation task: the agents and agent groups to target, plus
 * the license keys and activation tokens to apply.
 */
package com.garvozo.eam.gateway.tasks

import com.garvozo.ignition.gateway.dataroutes.openapi.annotations.Description
import com.garvozo.ignition.gateway.dataroutes.openapi.annotations.NonSecret

data class ActivateLicenseTaskSettings(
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
    val licenseSettings: List<TaskLicenseKey> = listOf(),
    @field:NonSecret
    val activationTokens: List<TaskActivationToken> = listOf()
)
