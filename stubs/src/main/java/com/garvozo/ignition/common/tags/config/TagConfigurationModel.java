// Stand-in for the platform's tag configuration model read from a provider: written from the module's calls; not the platform's code.
package com.garvozo.ignition.common.tags.config;

import com.garvozo.ignition.common.gson.JsonObject;
import com.garvozo.ignition.common.tags.model.TagPath;

public class TagConfigurationModel extends TagConfiguration {
    public TagConfigurationModel(TagPath path, JsonObject config) {
        super(path, config);
    }
}
