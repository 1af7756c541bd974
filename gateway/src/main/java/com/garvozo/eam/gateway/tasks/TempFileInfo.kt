/*
 * Immutable record of an architecture, a file path and a version string.
 */
package com.garvozo.eam.gateway.tasks

import com.garvozo.ignition.gateway.dataroutes.openapi.annotations.Description

data class TempFileInfo(
    @Description("The agent's system architecture (Windows, Linux, etc).")
    val arch: String,
    @Description("The upgrade zip's path on disk")
    val filePath: String,
    @Description("The upgrade zip's platform version")
    val version: String,
) {
    /**
     * Builds a new instance through copy, keeping arch and version and changing only filePath, so
     * this instance stays untouched.
     */
    fun setFilePath(updated: String): TempFileInfo {
        return copy(
            filePath = updated,
        )
    }
}
