// Stand-in for the platform's resolved resource collection: a project with its parents' resources. Written from the module's calls; not the platform's code.
package com.garvozo.ignition.common.resourcecollection;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

public class RuntimeResourceCollection implements ResourceCollection {
    private final List<NamedManifest> manifests;
    private final Map<ResourceId, Resource> resources;

    /** manifests: the project first, then its parent, its parent's parent, ... */
    public RuntimeResourceCollection(List<NamedManifest> manifests, Map<ResourceId, Resource> resources) {
        this.manifests = List.copyOf(manifests);
        this.resources = new LinkedHashMap<>(resources);
    }

    public List<NamedManifest> getManifests() {
        return manifests;
    }

    @Override
    public String getName() {
        return manifests.get(0).name();
    }

    @Override
    public ResourceCollectionManifest getManifest() {
        return manifests.get(0).manifest();
    }

    public String getDescription() {
        return getManifest().description();
    }

    public Optional<String> getParent() {
        return Optional.ofNullable(getManifest().parent());
    }

    @Override
    public Map<ResourceId, Resource> getAllResources() {
        return resources;
    }

    /** The resource at the path, from the nearest collection in the inheritance chain. */
    public Optional<Resource> getResource(ResourcePath path) {
        for (NamedManifest m : manifests) {
            Resource r = resources.get(new ResourceId(m.name(), path));
            if (r != null) {
                return Optional.of(r);
            }
        }
        return Optional.empty();
    }

    /** One resource per path, the nearest one in the inheritance chain. */
    @Override
    public List<Resource> getResources() {
        Map<ResourcePath, Resource> effective = new LinkedHashMap<>();
        for (int i = manifests.size() - 1; i >= 0; i--) {
            String name = manifests.get(i).name();
            resources.values().stream().filter(r -> name.equals(r.getCollectionName()))
                .forEach(r -> effective.put(r.getResourcePath(), r));
        }
        return new ArrayList<>(effective.values());
    }

    public List<Resource> getResourcesOfType(ResourceType type) {
        return getResources().stream().filter(r -> type.equals(r.getResourcePath().getResourceType())).toList();
    }

    public RuntimeResourceCollection validateOrThrow() throws ResourceCollectionInvalidException {
        for (Resource r : resources.values()) {
            if (manifests.stream().noneMatch(m -> m.name().equals(r.getCollectionName()))) {
                throw new ResourceCollectionInvalidException(
                    "Resource %s belongs to no collection of project '%s'".formatted(r.getResourceId(), getName()));
            }
        }
        return this;
    }
}
