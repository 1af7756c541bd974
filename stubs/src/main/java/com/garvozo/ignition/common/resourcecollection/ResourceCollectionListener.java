// Stand-in for the platform's project listener: written from the module's calls; not the platform's code.
package com.garvozo.ignition.common.resourcecollection;

public interface ResourceCollectionListener {
    void collectionAdded(ResourceCollectionChangeEvent event);

    void collectionDeleted(ResourceCollectionChangeEvent event);

    void collectionUpdated(ResourceCollectionChangeEvent event);
}
