// Stand-in for the platform's tag manager, in memory: written from the module's calls; not the platform's code.
package com.garvozo.ignition.gateway.tags;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentSkipListMap;

import com.garvozo.ignition.common.tags.model.TagProvider;

/** Starts with the "default" provider and the "System" provider that holds the system tags. */
public class TagManager {
    public static final String SYSTEM_PROVIDER = "System";

    private final Map<String, TagProvider> providers = new ConcurrentSkipListMap<>(String.CASE_INSENSITIVE_ORDER);
    private final SystemTags systemTags;

    public TagManager() {
        addTagProvider(new TagProvider("default"));
        TagProvider system = new TagProvider(SYSTEM_PROVIDER);
        addTagProvider(system);
        systemTags = new SystemTags(system);
    }

    public void addTagProvider(TagProvider provider) {
        providers.put(provider.getName(), provider);
    }

    public TagProvider getTagProvider(String name) {
        return name == null ? null : providers.get(name);
    }

    public List<TagProvider> getTagProviders() {
        return List.copyOf(providers.values());
    }

    public SystemTags getSystemTags() {
        return systemTags;
    }
}
