// Stand-in for the platform's resource codec: a config object as the resource's "config.json", in the meta's Gson. Written from the module's calls; not the platform's code.
package com.garvozo.ignition.gateway.config;

import java.nio.charset.StandardCharsets;
import java.util.function.Function;

import com.garvozo.ignition.common.gson.JsonElement;
import com.garvozo.ignition.common.gson.JsonParser;
import com.garvozo.ignition.common.resourcecollection.Resource;
import com.garvozo.ignition.common.resourcecollection.ResourceBuilder;

public final class ResourceCodec<T> {
    public static final String CONFIG_FILE = "config.json";

    private final Function<T, JsonElement> encoder;
    private final Function<JsonElement, T> decoder;

    ResourceCodec(Function<T, JsonElement> encoder, Function<JsonElement, T> decoder) {
        this.encoder = encoder;
        this.decoder = decoder;
    }

    public void encode(T config, ResourceBuilder builder) {
        builder.putData(CONFIG_FILE, encoder.apply(config).toString());
    }

    /** Null when the resource has no config file. */
    public T decode(Resource resource) {
        byte[] data = resource.getData(CONFIG_FILE);
        return data == null ? null : decoder.apply(JsonParser.parseString(new String(data, StandardCharsets.UTF_8)));
    }
}
