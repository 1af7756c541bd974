/*
 * Holds the agent-group resource type, the name for the default group and one shared default
 * instance, created once with the companion.
 */
package com.garvozo.eam.gateway.module.controller

import com.garvozo.ignition.common.resourcecollection.ResourceType

import kotlin.jvm.JvmField

class AgentGroup {
    companion object {
        @JvmField
        val resourceType = ResourceType("com.garvozo.eam", "agent-group")

        const val DEFAULT_GROUP_NAME = "Default Group"

        @JvmField
        val DEFAULT_GROUP = AgentGroup()
    }

}
