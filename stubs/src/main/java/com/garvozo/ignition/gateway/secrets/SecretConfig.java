// Stand-in for the platform's secret configuration (an embedded, system-encrypted value): written from the module's calls; not the platform's code.
package com.garvozo.ignition.gateway.secrets;

import java.lang.reflect.Type;

import com.garvozo.ignition.common.gson.JsonDeserializationContext;
import com.garvozo.ignition.common.gson.JsonDeserializer;
import com.garvozo.ignition.common.gson.JsonElement;
import com.garvozo.ignition.common.gson.JsonObject;
import com.garvozo.ignition.common.gson.JsonParseException;
import com.garvozo.ignition.common.gson.JsonSerializationContext;
import com.garvozo.ignition.common.gson.JsonSerializer;

public final class SecretConfig {
    private final JsonElement ciphertext;

    private SecretConfig(JsonElement ciphertext) {
        this.ciphertext = ciphertext;
    }

    /** A secret held in the config itself, encrypted by the system encryption service. */
    public static SecretConfig embedded(JsonElement ciphertext) {
        return new SecretConfig(ciphertext);
    }

    public JsonElement getCiphertext() {
        return ciphertext;
    }

    /** Writes {"type": "Embedded", "data": ciphertext}. */
    public static class GsonAdapter implements JsonSerializer<SecretConfig>, JsonDeserializer<SecretConfig> {
        @Override
        public JsonElement serialize(SecretConfig src, Type type, JsonSerializationContext context) {
            JsonObject json = new JsonObject();
            json.addProperty("type", "Embedded");
            json.add("data", src.ciphertext);
            return json;
        }

        @Override
        public SecretConfig deserialize(JsonElement json, Type type, JsonDeserializationContext context) {
            JsonObject o = json.getAsJsonObject();
            if (!"Embedded".equals(o.get("type").getAsString())) {
                throw new JsonParseException("Unknown secret type " + o.get("type"));
            }
            return new SecretConfig(o.get("data"));
        }
    }
}
