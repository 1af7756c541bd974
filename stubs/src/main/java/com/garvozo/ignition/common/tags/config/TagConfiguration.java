// Stand-in for the platform's tag configuration: written from the module's calls; not the platform's code.
package com.garvozo.ignition.common.tags.config;

import com.garvozo.ignition.common.gson.JsonObject;
import com.garvozo.ignition.common.tags.model.TagPath;

/** A tag's path and its JSON configuration ("name", "tagType", properties, child "tags"). */
public class TagConfiguration {
    private final TagPath path;
    private final JsonObject config;

    public TagConfiguration(TagPath path, JsonObject config) {
        this.path = path;
        this.config = config;
    }

    public TagPath getPath() {
        return path;
    }

    public JsonObject getConfig() {
        return config;
    }

    @Override
    public String toString() {
        return path + " " + config;
    }
}
