// Stand-in for the platform's resource type: written from the module's calls; not the platform's code.
package com.garvozo.ignition.common.resourcecollection;

public record ResourceType(String moduleId, String typeId) {
    public ResourcePath subPath(String path) {
        return new ResourcePath(this, path);
    }

    @Override
    public String toString() {
        return moduleId + "/" + typeId;
    }
}
