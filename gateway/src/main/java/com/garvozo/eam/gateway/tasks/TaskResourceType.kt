/*
 * Holds a nullable module id and a required type id; moduleId has no default, so null must be
 * passed explicitly.
 */
package com.garvozo.eam.gateway.tasks

import com.garvozo.ignition.gateway.dataroutes.openapi.annotations.Description

data class TaskResourceType(
    @Description("Used to create a ResourceType")
    val moduleId: String?,
    @Description("Used to create a ResourceType")
    val typeId: String,
)
