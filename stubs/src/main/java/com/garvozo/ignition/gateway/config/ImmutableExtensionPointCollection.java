// Stand-in for the platform's extension point collection: written from the module's calls; not the platform's code.
package com.garvozo.ignition.gateway.config;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Optional;

import com.garvozo.ignition.common.resourcecollection.ResourceType;
import com.garvozo.ignition.gateway.model.ModuleManager;

public final class ImmutableExtensionPointCollection {
    private final Map<String, AbstractExtensionPoint<?>> points = new LinkedHashMap<>();

    public static ImmutableExtensionPointCollection build(ResourceType resourceType, ModuleManager moduleManager,
                                                          AbstractExtensionPoint<?>... points) {
        ImmutableExtensionPointCollection c = new ImmutableExtensionPointCollection();
        for (AbstractExtensionPoint<?> p : points) {
            c.points.put(p.getTypeId(), p);
        }
        return c;
    }

    public Optional<AbstractExtensionPoint<?>> get(String typeId) {
        return Optional.ofNullable(points.get(typeId));
    }
}
