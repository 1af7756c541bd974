/*
 * Combines path parts with a TaskResourceType; omitted parts default to an empty
 * TaskResourcePathParts, but the type must always be given.
 */
package com.garvozo.eam.gateway.tasks

import com.garvozo.ignition.gateway.dataroutes.openapi.annotations.Description

data class TaskResourcePath(
    @Description("Used to create a ResourcePath")
    val path: TaskResourcePathParts = TaskResourcePathParts(),
    @Description("Used to create a ResourceType")
    val resourceType: TaskResourceType,
)
