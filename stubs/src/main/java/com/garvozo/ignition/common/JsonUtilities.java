// Stand-in for the platform's JSON helpers over the relocated Gson: written from the module's calls; not the platform's code.
package com.garvozo.ignition.common;

import java.util.Map;
import java.util.TreeMap;

import com.garvozo.ignition.common.gson.JsonArray;
import com.garvozo.ignition.common.gson.JsonElement;
import com.garvozo.ignition.common.gson.JsonObject;

public final class JsonUtilities {
    private JsonUtilities() {
    }

    /** A one-property object {key: value}. */
    public static JsonObject asJsonObject(String key, String value) {
        JsonObject obj = new JsonObject();
        obj.addProperty(key, value);
        return obj;
    }

    /** A deep copy whose object keys are sorted, so equal content always serialises the same way. */
    public static JsonElement createDeterministicCopy(JsonElement element) {
        if (element instanceof JsonObject obj) {
            Map<String, JsonElement> sorted = new TreeMap<>();
            for (Map.Entry<String, JsonElement> e : obj.entrySet()) {
                sorted.put(e.getKey(), createDeterministicCopy(e.getValue()));
            }
            JsonObject copy = new JsonObject();
            sorted.forEach(copy::add);
            return copy;
        }
        if (element instanceof JsonArray arr) {
            JsonArray copy = new JsonArray();
            arr.forEach(e -> copy.add(createDeterministicCopy(e)));
            return copy;
        }
        return element == null ? null : element.deepCopy();
    }
}
