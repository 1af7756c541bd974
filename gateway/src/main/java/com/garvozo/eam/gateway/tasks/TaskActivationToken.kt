/*
 * Immutable holder pairing a required license key string with an optional activation token.
 */
package com.garvozo.eam.gateway.tasks

import com.garvozo.ignition.gateway.dataroutes.openapi.annotations.Description
import com.garvozo.ignition.gateway.secrets.SecretConfig

/**
 * Only the activation token has a default, null, so it may be omitted.
 */
data class TaskActivationToken(
    @Description("The activation token that is required to activate a leased license.")
    val activationToken: SecretConfig? = null,
    @Description("The 8-digit license key.")
    val licenseKey: String,
)
