/*
 * Carries a request to unactivate license keys for one agent; when no keys are given, the set of
 * keys defaults to empty.
 */
package com.garvozo.eam.gateway.tasks

import com.garvozo.ignition.gateway.dataroutes.openapi.annotations.Description

data class UnactivateLicenses
constructor(
  @Description("Agent ServerId in encoded form (such as '_0:0:agent').")
  val agentServerId: String,

  @Description("A list of license keys that will be unactivated for the agent.")
  val licenseKeys: Set<String> = emptySet()
)
