/*
 * Pairs a full module id with the CRC calculated from that module's EULA file, keyed by a resource
 * type for these records.
 */
package com.garvozo.eam.gateway.module.controller

import com.garvozo.ignition.common.resourcecollection.ResourceType
import com.garvozo.ignition.gateway.dataroutes.openapi.annotations.Description
import kotlin.jvm.JvmField

data class EamModuleEula(
        @Description("The full module id")
        val moduleId: String,
        @Description("Calculated CRC of the module's EULA file")
        val crc: Long
) {
    companion object {
        @JvmField
        val resourceType = ResourceType("com.garvozo.eam", "module-eulas")
    }
}
