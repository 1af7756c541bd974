/*
 * Holds a module certificate as raw thumbprint bytes plus a subject name, with a shared resource
 * type key for these records. Equality and hashing go by the thumbprint's contents, so two
 * instances with the same bytes and subject name match. The nested Gson adapter writes the
 * thumbprint as a Base64 string beside the subject name and reads both properties back into a new
 * instance.
 */
package com.garvozo.eam.gateway.module.controller

import com.garvozo.ignition.common.Base64
import com.garvozo.ignition.common.gson.JsonDeserializationContext
import com.garvozo.ignition.common.gson.JsonDeserializer
import com.garvozo.ignition.common.gson.JsonElement
import com.garvozo.ignition.common.gson.JsonObject
import com.garvozo.ignition.common.gson.JsonSerializationContext
import com.garvozo.ignition.common.gson.JsonSerializer
import com.garvozo.ignition.common.resourcecollection.ResourceType
import com.garvozo.ignition.gateway.dataroutes.openapi.annotations.Description
import java.lang.reflect.Type
import kotlin.jvm.JvmField

data class EamModuleCertificate(
        @Description("Bytes that contain the thumbprint of the module's certificate.")
        val thumbprint: ByteArray,

        @Description("The subject name of the module's certificate.")
        val subjectName: String
) {
    companion object {
        /**
         * JvmField exposes resourceType as a static field to Java callers instead of through a
         * companion getter.
         */
        @JvmField
        val resourceType = ResourceType("com.garvozo.eam", "module-certificates")
    }

    // Thumbprints are compared by content, not by array reference.
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        // Comparing exact classes rather than using an is-check means a subclass instance never
        // equals a base instance.
        if (javaClass != other?.javaClass) return false

        other as EamModuleCertificate

        if (!thumbprint.contentEquals(other.thumbprint)) return false
        if (subjectName != other.subjectName) return false

        return true
    }

    override fun hashCode(): Int {
        // contentHashCode pairs with contentEquals in equals, so equal instances hash alike; the
        // generated data-class hash would use the array's identity.
        var result = thumbprint.contentHashCode()
        result = 31 * result + subjectName.hashCode()
        return result
    }

    class ModuleCertificateGsonAdapter : JsonSerializer<EamModuleCertificate>,
            JsonDeserializer<EamModuleCertificate> {
        override fun serialize(
                theCert: EamModuleCertificate,
                theType: Type,
                context: JsonSerializationContext
        ): JsonElement {
            return JsonObject().apply {
                addProperty("subjectName", theCert.subjectName)
                // JSON has no byte type, so the thumbprint travels as Base64 text and deserialize
                // decodes it back.
                addProperty("thumbprint", Base64.encodeBytes(theCert.thumbprint))
            }
        }

        override fun deserialize(
                json: JsonElement,
                theType: Type,
                context: JsonDeserializationContext
        ): EamModuleCertificate {
            val jsonObject = json.asJsonObject
            // Both properties are required; a missing or non-string value throws here rather than
            // yielding a default.
            val subjectName = jsonObject["subjectName"].asString
            val thumbprint = Base64.decode(jsonObject["thumbprint"].asString)
            return EamModuleCertificate(thumbprint, subjectName)
        }
    }
}
