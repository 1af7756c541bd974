// Stand-in for the platform's resource type registry: written from the module's calls; not the platform's code.
package com.garvozo.ignition.gateway.config;

import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;

import com.garvozo.ignition.common.resourcecollection.ResourceType;

public class ResourceTypeMetaRegistry {
    private final Map<ResourceType, ResourceTypeMeta<?>> metas = new ConcurrentHashMap<>();

    /** Registering a type again replaces its meta. */
    public void register(ResourceTypeMeta<?> meta) {
        metas.put(meta.getResourceType(), meta);
    }

    public Optional<ResourceTypeMeta<?>> get(ResourceType type) {
        return Optional.ofNullable(metas.get(type));
    }
}
