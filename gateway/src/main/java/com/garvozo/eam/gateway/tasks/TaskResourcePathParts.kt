/*
 * Wraps a list of path segment strings, empty by default.
 */
package com.garvozo.eam.gateway.tasks

import com.garvozo.ignition.gateway.dataroutes.openapi.annotations.Description

data class TaskResourcePathParts(
    @Description("Used to create a ResourcePath")
    val parts: List<String> = emptyList(),
)
