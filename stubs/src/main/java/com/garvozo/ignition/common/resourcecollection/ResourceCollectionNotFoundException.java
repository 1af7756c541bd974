// Stand-in for the platform's missing-collection exception: written from the module's calls; not the platform's code.
package com.garvozo.ignition.common.resourcecollection;

public class ResourceCollectionNotFoundException extends Exception {
    private final String collectionName;

    public ResourceCollectionNotFoundException(String collectionName) {
        super("Resource collection '%s' not found".formatted(collectionName));
        this.collectionName = collectionName;
    }

    public String getCollectionName() {
        return collectionName;
    }
}
