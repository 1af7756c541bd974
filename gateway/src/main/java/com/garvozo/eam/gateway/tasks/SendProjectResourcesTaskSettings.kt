/*
 * Holds the settings for a task that sends chosen project resources from a source gateway and
 * project to a target project on the listed agents, on every agent in the listed groups, and
 * optionally on the controller.
 */
package com.garvozo.eam.gateway.tasks

import com.garvozo.ignition.gateway.dataroutes.openapi.annotations.Description
import com.garvozo.ignition.gateway.dataroutes.openapi.annotations.NonSecret

data class SendProjectResourcesTaskSettings(
    @Description("A list of agents that will be targeted when this task runs. The agent names correspond to 'agent-management' resource names.")
    val targetGateways: List<String> = emptyList(),
    @Description("A list of agent groups. The group names correspond to 'agent-group resource names. Each agent in the group will be targeted when this task runs.")
    val targetGroups: List<String> = emptyList(),
    @Description("If true, the controller will also be a target gateway for the task.")
    @NonSecret
    val controllerIsTargetKey: Boolean = false,
    @Description("If true, the selected project and any inherited resources will be combined into a single project on the target agents.")
    @NonSecret
    val flattenProjectsKey: Boolean = false,
    @Description("The project resources that will be sent to target gateways.")
    val resources: List<TaskResource> = emptyList(),
    @Description("Set to a value greater than 0 to limit the number of agents that will be concurrently contacted while the task runs.")
    val maxConcurrentAgents: Int = 0,
    @Description("The source gateway where project resources will be collected from.")
    val selectedGateway: String = "",
    @Description("The source project where project resources will be collected from.")
    val sourceProject: String = "",
    @Description("The selected resources will be sent to this project on the specified agents.")
    val targetProject: String = ""
)
