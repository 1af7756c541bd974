/*
 * Pairs a module's readable name with its version; neither has a default.
 */
package com.garvozo.eam.gateway.tasks

import com.garvozo.ignition.gateway.dataroutes.openapi.annotations.Description

data class ModuleInfo(
  @Description("The module's name")
  val name: String,

  @Description("The module's version")
  val version: String,
)
