package com.garvozo.eam.gateway.tasks

import com.garvozo.ignition.gateway.dataroutes.openapi.annotations.Description

/**
 * UpgradeModule represents the necessary data for communicating with an agent
 * about an update for a module it has installed.
 *
 * @param filepath A path to the .modl file on the local file system.
 * @param id The module's full id.
 * @param name The module's name.
 * @param version The module's version.
 */
data class UpgradeModule(
  @Description("A path to the .modl file on the local file system.")
  val filepath: String,

  @Description("The module's full id.")
  val id: String,

  @Description("The module's name.")
  val name: String,

  @Description("The module's version.")
  val version: String,
)
