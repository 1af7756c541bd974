/*
 * Immutable pair of a license key and an agent server id, both required strings with no defaults.
 */
package com.garvozo.eam.gateway.tasks

import com.garvozo.ignition.gateway.dataroutes.openapi.annotations.Description

data class TaskLicenseKey(
    @Description("The 6-digit or 8-digit license key.")
    val licenseKey: String,
    @Description("Agent ServerId in encoded form (such as '_0:0:agent').")
    val serverId: String,
)
