// Stand-in for the platform's tag JSON helpers: written from the module's calls; not the platform's code.
package com.garvozo.ignition.common.tags;

import com.garvozo.ignition.common.gson.Gson;
import com.garvozo.ignition.common.gson.GsonBuilder;
import com.garvozo.ignition.common.gson.JsonElement;
import com.garvozo.ignition.common.gson.JsonObject;
import com.garvozo.ignition.common.gson.JsonParser;
import com.garvozo.ignition.common.tags.config.TagConfigurationModel;

public class TagUtilities {
    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();

    public static JsonObject toJsonObject(TagConfigurationModel model) {
        return model.getConfig().deepCopy();
    }

    public static String jsonToString(JsonObject json) {
        return GSON.toJson(json);
    }

    public static JsonElement stringToJson(String json) {
        return JsonParser.parseString(json);
    }
}
