/*
 * Describes how one agent is managed: its server id kept as an encoded string plus an optional
 * group name. The two setters never change the record; each returns a copy with one field
 * replaced.
 */
package com.garvozo.eam.gateway.module.controller

import com.garvozo.ignition.common.resourcecollection.ResourceType
import com.garvozo.ignition.gateway.dataroutes.openapi.annotations.Description
import com.garvozo.metro.api.ServerId

import kotlin.jvm.JvmField

data class AgentManagement(
    @field:Description("Agent ServerId in encoded form (such as '_0:0:agent')")
    val serverId: String,
    @field:Description("The agent group that the agent is assigned to.")
    val groupName: String? = null
) {
    /**
     * Parsed again from the stored string on every read, and typed nullable, so callers must
     * handle null.
     */
    val serverIdObject: ServerId?
        get() = ServerId.fromString(serverId)

    /**
     * Stores only the encoded form, so serverIdObject later re-parses it.
     */
    fun setServerIdObject(serverId: ServerId): AgentManagement {
        return copy(serverId = serverId.toEncodedString())
    }

    fun setGroupName(groupName: String): AgentManagement {
        return copy(groupName = groupName)
    }

    companion object {
        @JvmField
        val resourceType = ResourceType("com.garvozo.eam", "agent-management")
    }
}
