/*
 * Names the agents a restart-service task targets, either directly or through agent groups. Both
 * lists default to empty, so it can be built with no arguments.
 */
package com.garvozo.eam.gateway.tasks

import com.garvozo.ignition.gateway.dataroutes.openapi.annotations.Description

data class RestartServiceTaskSettings(
    @Description("A list of agents that will be targeted when this task runs. The agent names correspond to 'agent-management' resource names.")
    val targetGateways: List<String> = emptyList(),
    @Description("A list of agent groups. The group names correspond to 'agent-group resource names. Each agent in the group will be targeted when this task runs.")
    val targetGroups: List<String> = emptyList(),
)
