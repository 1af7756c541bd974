// Stand-in for the platform's resource id: written from the module's calls; not the platform's code.
package com.garvozo.ignition.common.resourcecollection;

import java.util.Objects;

public final class ResourceId {
    private final String resourceCollectionName;
    private final ResourcePath resourcePath;

    public ResourceId(String resourceCollectionName, ResourcePath resourcePath) {
        this.resourceCollectionName = resourceCollectionName;
        this.resourcePath = resourcePath;
    }

    public String getResourceCollectionName() {
        return resourceCollectionName;
    }

    public ResourcePath getResourcePath() {
        return resourcePath;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof ResourceId r && Objects.equals(r.resourceCollectionName, resourceCollectionName)
            && Objects.equals(r.resourcePath, resourcePath);
    }

    @Override
    public int hashCode() {
        return Objects.hash(resourceCollectionName, resourcePath);
    }

    @Override
    public String toString() {
        return resourceCollectionName + ":" + resourcePath;
    }
}
