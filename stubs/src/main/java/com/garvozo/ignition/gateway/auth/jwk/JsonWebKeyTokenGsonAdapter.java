// Stand-in for the platform's Gson adapter of JSON web keys (jose4j): written from the module's calls; not the platform's code.
package com.garvozo.ignition.gateway.auth.jwk;

import java.lang.reflect.Type;

import com.garvozo.ignition.common.gson.JsonDeserializationContext;
import com.garvozo.ignition.common.gson.JsonDeserializer;
import com.garvozo.ignition.common.gson.JsonElement;
import com.garvozo.ignition.common.gson.JsonParseException;
import com.garvozo.ignition.common.gson.JsonParser;
import com.garvozo.ignition.common.gson.JsonSerializationContext;
import com.garvozo.ignition.common.gson.JsonSerializer;
import org.jose4j.jwk.JsonWebKey;
import org.jose4j.lang.JoseException;

public class JsonWebKeyTokenGsonAdapter implements JsonSerializer<JsonWebKey>, JsonDeserializer<JsonWebKey> {
    private final JsonWebKey.OutputControlLevel level;

    public JsonWebKeyTokenGsonAdapter(JsonWebKey.OutputControlLevel level) {
        this.level = level;
    }

    @Override
    public JsonElement serialize(JsonWebKey key, Type type, JsonSerializationContext context) {
        return JsonParser.parseString(key.toJson(level));
    }

    @Override
    public JsonWebKey deserialize(JsonElement json, Type type, JsonDeserializationContext context) {
        try {
            return JsonWebKey.Factory.newJwk(json.toString());
        } catch (JoseException e) {
            throw new JsonParseException(e);
        }
    }
}
