// Stand-in for the platform's system tags of modules: written from the module's calls; not the platform's code.
package com.garvozo.ignition.gateway.tags;

import java.util.List;

import com.garvozo.ignition.common.config.BoundPropertySet;
import com.garvozo.ignition.common.gson.JsonObject;
import com.garvozo.ignition.common.model.values.QualityCode;
import com.garvozo.ignition.common.tags.config.CollisionPolicy;
import com.garvozo.ignition.common.tags.config.TagConfiguration;
import com.garvozo.ignition.common.tags.config.properties.WellKnownTagProps;
import com.garvozo.ignition.common.tags.model.SecurityContext;
import com.garvozo.ignition.common.tags.model.TagProvider;
import com.garvozo.ignition.common.tags.paths.BasicTagPath;

/** Tags a module publishes in the "System" provider; paths are relative to it. */
public class SystemTags {
    private final TagProvider provider;

    public SystemTags(TagProvider provider) {
        this.provider = provider;
    }

    public void configureTag(String path, BoundPropertySet config) {
        JsonObject cfg = new JsonObject();
        cfg.addProperty("tagType", "AtomicTag");
        Object dataType = config.get(WellKnownTagProps.DataType);
        if (dataType != null) {
            cfg.addProperty("dataType", dataType.toString());
        }
        provider.saveTagConfigsAsync(List.of(new TagConfiguration(BasicTagPath.of(provider.getName(), path), cfg)),
            CollisionPolicy.MergeOverwrite, SecurityContext.systemContext());
    }

    public void removeTag(String path) {
        provider.removeTag(path);
    }

    public void updateValue(String path, Object value, QualityCode quality) {
        provider.writeValue(path, value, quality);
    }
}
