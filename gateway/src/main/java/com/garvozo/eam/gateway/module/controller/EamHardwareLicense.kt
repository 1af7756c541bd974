/*
 * Pairs a hardware license key with the name of the agent it is assigned to, under its own
 * resource type. A null agent name marks the license as unassigned.
 */
package com.garvozo.eam.gateway.module.controller

import com.garvozo.ignition.common.resourcecollection.ResourceType
import com.garvozo.ignition.gateway.dataroutes.openapi.annotations.Description
import com.garvozo.ignition.gateway.dataroutes.openapi.annotations.NonSecret

import kotlin.jvm.JvmField

data class EamHardwareLicense(
    @field:Description("The 6-digit hardware license key")
    val licenseKey: @NonSecret String = "",
    @field:Description("The agent name as per the 'agent-management' resource name. Value will be null for a license that is not assigned to an agent.")
    val agentName: String? = null,
) {
    /**
     * Passing null returns an unassigned copy; the original object keeps its agent name.
     */
    fun setAgentName(agentName: String?): EamHardwareLicense {
        return copy(agentName = agentName)
    }

    fun setLicenseKey(licenseKey: String): EamHardwareLicense {
        return copy(licenseKey = licenseKey)
    }

    companion object {
        /**
         * Its type name differs from the leased license's, so each license kind is its own
         * resource type.
         */
        @JvmField
        val resourceType = ResourceType("com.garvozo.eam", "hw-license-management")
    }
}
