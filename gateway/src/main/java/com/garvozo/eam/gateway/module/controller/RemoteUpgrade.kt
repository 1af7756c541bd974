/*
 * Holds one agent's remote upgrade record: its server id, redundant role, group, status, status
 * message and the time of the latest status message. The record is immutable, so status changes go
 * through updateUpgradeStatus, which returns a changed copy.
 */
package com.garvozo.eam.gateway.module.controller

import com.garvozo.eam.gateway.tasks.impl.remoteupgrade.RemoteUpgradeStatus
import com.garvozo.ignition.common.resourcecollection.ResourceType
import com.garvozo.ignition.gateway.dataroutes.openapi.annotations.Description

data class RemoteUpgrade(
    @field:Description("ServerId in encoded form (such as '_0:0:agent') of the EAM agent.")
    val serverId: String,
    @field:Description("The redundant role of the EAM agent, such as 'Master', or 'Backup'. Will be blank for Independent agents.")
    val role: String,
    @field:Description("Value holds the timestamp of the most recent upgrade status message.")
    val statusTimestamp: Long = 0,
    @field:Description("The agent group that the agent is assigned to.")
    val agentGroup: String? = null,
    @field:Description("The current status of the remote upgrade on the EAM agent.")
    val upgradeStatus: RemoteUpgradeStatus = RemoteUpgradeStatus.Unknown,
    @field:Description("If available, this will report details on the current status of the remote upgrade.")
    val statusMsg: String? = null
) {
    /**
     * Builds a new record through the data-class copy, replacing only the status and message. The
     * serverId, role, agentGroup and statusTimestamp carry over unchanged, and the receiver itself
     * is not modified.
     */
    fun updateUpgradeStatus(changedUpgradeStatus: RemoteUpgradeStatus, changedStatusMsg: String): RemoteUpgrade {
        return this.copy(upgradeStatus = changedUpgradeStatus, statusMsg = changedStatusMsg)
    }
    companion object {
        @JvmField
        val resourceType = ResourceType("com.garvozo.eam", "remote-upgrade")
    }
}
