/*
 * Holds the settings of a remote upgrade task as an immutable value: which agents to target,
 * directly or through groups, plus module, install and upgrade-zip data and how the zip reaches
 * each agent. Every field has a default, so an instance can be built with no arguments, and the
 * Description annotations attach a text to each field.
 */
package com.garvozo.eam.gateway.tasks

import com.garvozo.ignition.gateway.dataroutes.openapi.annotations.Description

data class RemoteUpgradeTaskSettings(
    @Description("A list of agents that will be targeted when this task runs. The agent names correspond to 'agent-management' resource names.")
    val targetGateways: List<String> = emptyList(),
    @Description("A list of agent groups. The group names correspond to 'agent-group resource names. Each agent in the group will be targeted when this task runs.")
    val targetGroups: List<String> = emptyList(),
    @Description("Information about modules that need to be installed as part of an upgrade.")
    val customDoUpgradeModules: List<UpgradeModule> = emptyList(),
    @Description("Contains each targeted agent and information about that agent.")
    val installData: List<InstallData> = emptyList(),
    @Description("Metadata about each upgrade zip that is used by the task.")
    val tempFileInfo: List<TempFileInfo> = listOf(),
    @Description("Set to 'Send over Gateway Network' to stream the upgrade zip to the agent. Set to 'Alternate URL' to force the agent to download the upgrade zip on its own from a provided URL.")
    val upgradeZipTransferType: String = "Send over Gateway Network",
) {
    /**
     * Returns a new settings object with only tempFileInfo replaced, so callers must keep the
     * result. The copy is shallow, so the other lists are shared with the original.
     */
    fun setTempFileInfo(updated: List<TempFileInfo>): RemoteUpgradeTaskSettings = copy(tempFileInfo = updated)
}
