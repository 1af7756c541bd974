// Stand-in for the platform's resource path: written from the module's calls; not the platform's code.
package com.garvozo.ignition.common.resourcecollection;

import java.util.Objects;

import com.garvozo.ignition.common.StringPath;

public final class ResourcePath implements Comparable<ResourcePath> {
    private final ResourceType resourceType;
    private final String path;

    public ResourcePath(ResourceType resourceType, StringPath path) {
        this(resourceType, path == null ? "" : path.toString());
    }

    ResourcePath(ResourceType resourceType, String path) {
        this.resourceType = resourceType;
        this.path = path == null ? "" : path;
    }

    public ResourceType getResourceType() {
        return resourceType;
    }

    public String getType() {
        return resourceType.typeId();
    }

    public String getPath() {
        return path;
    }

    /** The last path part: a named resource's name, "" for a singleton or the type's root folder. */
    public String getName() {
        return path.substring(path.lastIndexOf('/') + 1);
    }

    public ResourcePath getParent() {
        return path.isEmpty() ? null : new ResourcePath(resourceType, path.contains("/") ? path.substring(0, path.lastIndexOf('/')) : "");
    }

    @Override
    public int compareTo(ResourcePath o) {
        return toString().compareTo(o.toString());
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof ResourcePath p && p.resourceType.equals(resourceType) && p.path.equals(path);
    }

    @Override
    public int hashCode() {
        return Objects.hash(resourceType, path);
    }

    @Override
    public String toString() {
        return path.isEmpty() ? resourceType.toString() : resourceType + "/" + path;
    }
}
