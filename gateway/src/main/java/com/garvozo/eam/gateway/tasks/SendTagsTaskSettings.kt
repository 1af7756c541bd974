/*
 * Settings for a task that pushes tags into a tag provider on the targeted agents, with each field
 * documented for OpenAPI. Every field has a default, so an instance can be built with no
 * arguments.
 */
package com.garvozo.eam.gateway.tasks

import com.garvozo.ignition.gateway.dataroutes.openapi.annotations.Description
import com.garvozo.ignition.gateway.dataroutes.openapi.annotations.NonSecret

/**
 * Tag paths arrive as one comma-separated string, not a list. collisionPolicy is a free string
 * that defaults to "Overwrite" and is not checked here against the listed values. Only the
 * controller flag carries NonSecret.
 */
data class SendTagsTaskSettings(
    @Description(
        "A list of agents that will be targeted when this task runs. " +
        "The agent names correspond to 'agent-management' resource names.",
    )
    val targetGateways: List<String> = emptyList(),
    @Description(
        "A list of agent groups. The group names correspond to 'agent-group resource names. " +
        "Each agent in the group will be targeted when this task runs.",
    )
    val targetGroups: List<String> = emptyList(),
    @Description("The tag provider that will receive the tags.")
    val targetTagProvider: String = "",
    @Description("A comma-separated list of tag paths.")
    val tagPaths: String = "",
    @Description("The tag collision policy. Valid values include 'Abort', 'Overwrite', 'Rename', 'Ignore', and 'MergeOverwrite'.")
    val collisionPolicy: String = "Overwrite",
    @Description(
        "If true, the controller will also be a target gateway for the task.",
    )
    @NonSecret
    val controllerIsTargetKey: Boolean = false,
)
