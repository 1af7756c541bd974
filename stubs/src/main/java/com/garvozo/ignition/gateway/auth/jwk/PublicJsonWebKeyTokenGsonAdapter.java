// Stand-in for the platform's Gson adapter of public JSON web keys (jose4j): written from the module's calls; not the platform's code.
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
import org.jose4j.jwk.PublicJsonWebKey;
import org.jose4j.lang.JoseException;

public class PublicJsonWebKeyTokenGsonAdapter implements JsonSerializer<PublicJsonWebKey>, JsonDeserializer<PublicJsonWebKey> {
    private final JsonWebKey.OutputControlLevel level;

    public PublicJsonWebKeyTokenGsonAdapter(JsonWebKey.OutputControlLevel level) {
        this.level = level;
    }

    @Override
    public JsonElement serialize(PublicJsonWebKey key, Type type, JsonSerializationContext context) {
        return JsonParser.parseString(key.toJson(level));
    }

    @Override
    public PublicJsonWebKey deserialize(JsonElement json, Type type, JsonDeserializationContext context) {
        try {
            return PublicJsonWebKey.Factory.newPublicJwk(json.toString());
        } catch (JoseException e) {
            throw new JsonParseException(e);
        }
    }
}
