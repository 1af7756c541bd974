package com.garvozo.eam.gateway.tasks

import com.garvozo.ignition.gateway.dataroutes.openapi.annotations.Description

/**
 * Settings used to configure the license unactivation task while it runs.
 */
data class UnactivateLicenseTaskSettings(
    @Description(
        "A list of agents that will be targeted "
            + "when this task runs. The agent names correspond to "
            + "'agent-management' resource names.",
    )
    val targetGateways: List<String> = emptyList(),
    @Description(
        "A list of agent groups. The group names correspond to " +
            "'agent-group resource names. Each agent in the group will be " +
            "targeted when this task runs.",
    )
    val targetGroups: List<String> = emptyList(),
    @Description(
        "A list where each item contains an agent ServerId, and a list of the " +
            "license keys that will be unactivated for that agent.",
    )
    val taskSettings: List<UnactivateLicenses> = emptyList(),
)
