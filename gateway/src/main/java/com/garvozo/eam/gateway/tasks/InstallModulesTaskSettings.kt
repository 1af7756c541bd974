/*
 * Holds the settings for a module install task: the targeted agents and agent groups, the .modl
 * files to send from uploads and from the archive, readable module info and whether to restart
 * afterwards. Every property has a default, so an instance can be built with no arguments.
 */
package com.garvozo.eam.gateway.tasks

import com.garvozo.ignition.gateway.dataroutes.openapi.annotations.Description

/**
 * When moduleInfo is omitted, it falls back to a ModuleInfo whose name and version are both
 * "unknown". The uploaded and archived path lists are separate and may both hold entries.
 */
data class InstallModulesTaskSettings(
    @Description("A list of agents that will be targeted when this task runs. The agent names correspond to 'agent-management' resource names.")
    val targetGateways: List<String> = listOf(),

    @Description("A list of agent groups. The group names correspond to 'agent-group resource names. Each agent in the group will be targeted when this task runs.")
    val targetGroups: List<String> = listOf(),

    @Description("A list of paths that point to temporary .modl files on disk. These .modl files will be distributed to the target agents.")
    val uploadedModulePaths: List<String> = listOf(),

    @Description("A list of paths that point to .modl files in the EAM archive. These .modl files will be distributed to the target agents.")
    val archivedModulePaths: List<String> = listOf(),

    @Description("User-readable meta information about the modules that will be installed when the task runs.")
    val moduleInfo: ModuleInfo = ModuleInfo("unknown", "unknown"),

    @Description("If true, the agent gateway will be restarted after the modules are installed.")
    val restartAgent: Boolean = false,
)
