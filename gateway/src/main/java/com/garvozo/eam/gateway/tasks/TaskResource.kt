/*
 * Pairs an optional collection name, defaulting to null, with a required TaskResourcePath that
 * carries the path and type.
 */
package com.garvozo.eam.gateway.tasks

import com.garvozo.ignition.gateway.dataroutes.openapi.annotations.Description

data class TaskResource(
    @Description("Used to create a ResourceId")
    val collectionName: String? = null,
    @Description("Used to create a ResourceId")
    val resourcePath: TaskResourcePath,
)
