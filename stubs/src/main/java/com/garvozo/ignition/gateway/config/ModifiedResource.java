// Stand-in for the platform's modified resource (before and after a change): written from the module's calls; not the platform's code.
package com.garvozo.ignition.gateway.config;

public record ModifiedResource<T>(DecodedResource<T> oldResource, DecodedResource<T> newResource) {
    public String name() {
        return newResource.name();
    }

    public boolean isRename() {
        return !oldResource.name().equals(newResource.name());
    }
}
