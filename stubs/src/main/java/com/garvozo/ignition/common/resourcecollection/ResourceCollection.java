// Stand-in for the platform's resource collection (a project): written from the module's calls; not the platform's code.
package com.garvozo.ignition.common.resourcecollection;

import java.util.List;
import java.util.Map;

public interface ResourceCollection {
    String getName();

    ResourceCollectionManifest getManifest();

    List<Resource> getResources();

    Map<ResourceId, Resource> getAllResources();
}
