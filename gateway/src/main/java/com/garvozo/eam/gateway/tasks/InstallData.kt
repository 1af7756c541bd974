/*
 * Describes one install target: its architecture, the servers involved and a direct download URL
 * that agents may use instead.
 */
package com.garvozo.eam.gateway.tasks

import com.garvozo.ignition.gateway.dataroutes.openapi.annotations.Description

/**
 * Only arch must be given; servers defaults to an empty list.
 */
data class InstallData(
    @Description("The agent's system architecture (Windows, Linux, etc).")
    val arch: String,
    val servers: List<ServerData> = listOf(),

    @Description("An alternate URL that agents can use to download the upgrade zip directly, instead of being streamed from the controller")
    val zipUrl: String = "",
)
