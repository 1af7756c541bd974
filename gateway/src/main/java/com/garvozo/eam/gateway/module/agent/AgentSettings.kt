/*
 * Holds the agent-side settings: which controller gateway to report to, how often statistics are
 * sent, the download timeouts for a remote upgrade from an alternate URL, and whether leased
 * license requests are forwarded. All properties have defaults, so AgentSettings() gives a usable
 * value. Each setter returns a copy with one property changed and leaves the receiver untouched.
 */
package com.garvozo.eam.gateway.module.agent

import com.garvozo.ignition.gateway.dataroutes.openapi.annotations.Description

/**
 * Interval and timeout values are whole seconds, for example a 30 second stats interval and a 10
 * second connect and 60 second read timeout by default.
 */
data class AgentSettings(
    @Description("Server name of the EAM controller gateway")
    val controllerServerId: String? = null,

    @Description("The interval in seconds that the agent will send its statistics to the controller Gateway.")
    val sendStatsInterval: Int = 30,

    @Description("Used when the remote upgrade task is configured to download an upgrade zip from an alternate URL. " +
        "Sets the http connect timeout when running the download. Value is in seconds.")
    val httpConnectTimeout: Int = 10,

    @Description("Used when the remote upgrade task is configured to download an upgrade zip from an alternate URL. " +
        "Sets the http read timeout when running the download. Value is in seconds.")
    val httpReadTimeout: Int = 60,

    @Description("If true, this setting will forward leased license activation and renewal requests" +
        " to the controller. The controller will execute the leased requests on behalf of the agent.")
    val forwardLeasedLicense: Boolean = false
) {
    /**
     * Passing null gives the same value as the default, with no controller server set.
     */
    fun setControllerServerId(serverId: String?): AgentSettings {
        return copy(
            controllerServerId = serverId
        )
    }

    /**
     * Any Int is copied in as given; this class does no range check, so zero or negative values
     * are stored unchanged.
     */
    fun setSendStatsInterval(sendStatsInterval: Int): AgentSettings {
        return copy(
            sendStatsInterval = sendStatsInterval
        )
    }

    /**
     * Like the other timeout setter, it stores the value as given in seconds, with no bounds check
     * here.
     */
    fun setHttpConnectTimeout(httpConnectTimeout: Int): AgentSettings {
        return copy(
            httpConnectTimeout = httpConnectTimeout
        )
    }

    fun setHttpReadTimeout(httpReadTimeout: Int): AgentSettings {
        return copy(
            httpReadTimeout = httpReadTimeout
        )
    }

    /**
     * Returns a copy with the new flag; the default, false, leaves leased license forwarding off.
     */
    fun setForwardLeasedLicense(forwardLeasedLicense: Boolean): AgentSettings {
        return copy(
            forwardLeasedLicense = forwardLeasedLicense
        )
    }
}
