/*
 * Settings for a task that sends a project from a source gateway to a set of agents, with each
 * field documented for OpenAPI through a Description annotation. Every field has a default, so an
 * instance can be built with no arguments.
 */
package com.garvozo.eam.gateway.tasks

import com.garvozo.ignition.gateway.dataroutes.openapi.annotations.Description
import com.garvozo.ignition.gateway.dataroutes.openapi.annotations.NonSecret

/**
 * Only the two boolean flags carry NonSecret. A maxConcurrentAgents value of 0 sets no limit. The
 * empty-string source defaults are not checked here.
 */
data class SendProjectTaskSettings(
    @Description(
        "A list of agents that will be targeted when this task runs. " +
        "The agent names correspond to 'agent-management' resource names.",
    )
    val targetGateways: List<String> = emptyList(),
    @Description(
        "A list of agent groups. The group names correspond to 'agent-group resource names. " +
        "Each agent in the group will be targeted when this task runs.",
    )
    val targetGroups: List<String> = listOf(),
    @Description(
        "If true, the controller will also be a target gateway for the task.",
    )
    @NonSecret
    val controllerIsTargetKey: Boolean = false,
    @Description(
        "If true, the selected project and any inherited projects will be " +
        "combined into a single project on the target agents.",
    )
    @NonSecret
    val flattenProjectsKey: Boolean = false,
    @Description(
        "Set to a value greater than 0 to limit the number of agents that " +
        "will be concurrently contacted while the task runs.",
    )
    val maxConcurrentAgents: Int = 0,
    @Description("The source gateway from where the project will be retrieved.")
    val selectedGateway: String = "",
    @Description("The source project that will be retrieved.")
    val sourceProject: String = "",
)
