// Stand-in for the platform's resource decoding helper: written from the module's calls; not the platform's code.
package com.garvozo.ignition.common.util;

import java.nio.charset.StandardCharsets;

import com.garvozo.ignition.common.gson.Gson;
import com.garvozo.ignition.common.gson.JsonParseException;
import com.garvozo.ignition.common.resourcecollection.Resource;
import com.garvozo.ignition.common.xmlserialization.deserialization.XMLDeserializer;

public final class ResourceUtil {
    private ResourceUtil() {
    }

    /**
     * Decodes the resource's "config.json" into the type, or null if it is missing or unreadable.
     * The stand-in keeps resources as JSON, so the deserializer goes unused.
     */
    public static <T> T decodeOrNull(Resource resource, XMLDeserializer deserializer, Class<T> type) {
        byte[] data = resource == null ? null : resource.getData("config.json");
        if (data == null) {
            return null;
        }
        try {
            return new Gson().fromJson(new String(data, StandardCharsets.UTF_8), type);
        } catch (JsonParseException e) {
            return null;
        }
    }
}
