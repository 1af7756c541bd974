// Stand-in for the platform's configuration manager: config resources kept as folders of files under a root folder, with change callbacks per resource type. Written from the module's calls; not the platform's code.
package com.garvozo.ignition.gateway.config;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.stream.Stream;

import org.apache.commons.io.FileUtils;

import com.garvozo.ignition.common.gson.JsonParser;
import com.garvozo.ignition.common.resourcecollection.PushConflictException;
import com.garvozo.ignition.common.resourcecollection.PushException;
import com.garvozo.ignition.common.resourcecollection.Resource;
import com.garvozo.ignition.common.resourcecollection.ResourceBuilder;
import com.garvozo.ignition.common.resourcecollection.ResourcePath;
import com.garvozo.ignition.common.resourcecollection.ResourceType;

/**
 * A resource lives in root/collection/module/type/path/: "resource.json" holds its attributes, every other
 * file is one of its data files.
 */
public class ConfigurationManager {
    private static final String ATTRIBUTES_FILE = "resource.json";
    private static final String SYSTEM = "system";

    /** oldResource is null for an added resource, newResource is null for a removed one. */
    public interface ResourceListener {
        void resourceChanged(Resource oldResource, Resource newResource);
    }

    private final File root;
    private final ResourceTypeMetaRegistry registry = new ResourceTypeMetaRegistry();
    private final Map<ResourcePath, Resource> resources = new ConcurrentHashMap<>();
    private final Map<ResourceType, List<ResourceListener>> listeners = new ConcurrentHashMap<>();

    public ConfigurationManager(File root) throws IOException {
        this.root = root;
        Files.createDirectories(root.toPath());
        try (Stream<Path> files = Files.walk(root.toPath())) {
            for (Path f : files.filter(p -> p.getFileName().toString().equals(ATTRIBUTES_FILE)).toList()) {
                Resource r = read(f.getParent());
                resources.put(r.getResourcePath(), r);
            }
        }
    }

    public ResourceTypeMetaRegistry getResourceTypeMetaRegistry() {
        return registry;
    }

    public Optional<Resource> getResource(ResourcePath path) {
        return Optional.ofNullable(resources.get(path));
    }

    public List<Resource> getResources(ResourceType type) {
        return resources.values().stream().filter(r -> type.equals(r.getResourcePath().getResourceType()))
            .sorted((a, b) -> a.getResourcePath().compareTo(b.getResourcePath())).toList();
    }

    /** Adds or replaces the resources. */
    public void addSystemResources(List<Resource> list) {
        list.forEach(this::put);
    }

    public void create(Resource resource) throws PushException {
        if (resources.containsKey(resource.getResourcePath())) {
            throw new PushConflictException("Resource %s already exists".formatted(resource.getResourcePath()));
        }
        put(resource);
    }

    public void modify(Resource resource) throws PushException {
        if (!resources.containsKey(resource.getResourcePath())) {
            throw new PushException("Resource %s does not exist".formatted(resource.getResourcePath()));
        }
        put(resource);
    }

    public void delete(ResourcePath path) throws PushException {
        Resource old;
        synchronized (this) {
            old = resources.get(path);
            if (old == null) {
                throw new PushException("Resource %s does not exist".formatted(path));
            }
            if (SYSTEM.equals(old.getCollectionName())) {
                throw new PushException("Resource %s is a system resource".formatted(path));
            }
            resources.remove(path);
            FileUtils.deleteQuietly(folder(old));
        }
        fire(old, null);
    }

    /** Moves the resource to a new name; listeners hear one change from the old resource to the renamed one. */
    public void rename(ResourcePath path, String newName) throws PushException {
        Resource old;
        Resource renamed;
        synchronized (this) {
            old = resources.get(path);
            ResourcePath target = path.getResourceType().subPath(newName);
            if (old == null) {
                throw new PushException("Resource %s does not exist".formatted(path));
            }
            if (SYSTEM.equals(old.getCollectionName())) {
                throw new PushException("Resource %s is a system resource".formatted(path));
            }
            if (resources.containsKey(target)) {
                throw new PushConflictException("Resource %s already exists".formatted(target));
            }
            renamed = old.toBuilder().setResourcePath(target).build();
            resources.remove(path);
            FileUtils.deleteQuietly(folder(old));
            write(renamed);
        }
        fire(old, renamed);
    }

    public void addResourceListener(ResourceType type, ResourceListener listener) {
        listeners.computeIfAbsent(type, t -> new CopyOnWriteArrayList<>()).add(listener);
    }

    public void removeResourceListener(ResourceType type, ResourceListener listener) {
        listeners.getOrDefault(type, List.of()).remove(listener);
    }

    private void put(Resource resource) {
        Resource old;
        synchronized (this) {
            old = resources.get(resource.getResourcePath());
            if (old != null) {
                FileUtils.deleteQuietly(folder(old));
            }
            write(resource);
        }
        fire(old, resource);
    }

    private void write(Resource resource) {
        try {
            File dir = folder(resource);
            Files.createDirectories(dir.toPath());
            Files.writeString(new File(dir, ATTRIBUTES_FILE).toPath(), resource.getAttributes().toString());
            for (Map.Entry<String, byte[]> e : resource.getData().entrySet()) {
                Files.write(new File(dir, e.getKey()).toPath(), e.getValue());
            }
        } catch (IOException e) {
            throw new IllegalStateException("Could not write resource " + resource.getResourcePath(), e);
        }
        resources.put(resource.getResourcePath(), resource);
    }

    private void fire(Resource oldResource, Resource newResource) {
        ResourceType type = (newResource != null ? newResource : oldResource).getResourcePath().getResourceType();
        listeners.getOrDefault(type, List.of()).forEach(l -> l.resourceChanged(oldResource, newResource));
    }

    private File folder(Resource r) {
        ResourcePath p = r.getResourcePath();
        File typeDir = new File(new File(new File(root, r.getCollectionName()), p.getResourceType().moduleId()), p.getType());
        return p.getPath().isEmpty() ? typeDir : new File(typeDir, p.getPath());
    }

    private Resource read(Path dir) throws IOException {
        Path rel = root.toPath().relativize(dir);
        List<String> parts = new ArrayList<>();
        rel.forEach(p -> parts.add(p.toString()));
        ResourceType type = new ResourceType(parts.get(1), parts.get(2));
        ResourceBuilder b = Resource.newBuilder()
            .setResourceCollectionName(parts.get(0))
            .setResourcePath(type.subPath(String.join("/", parts.subList(3, parts.size()))));
        JsonParser.parseString(Files.readString(dir.resolve(ATTRIBUTES_FILE), StandardCharsets.UTF_8)).getAsJsonObject()
            .entrySet().forEach(e -> b.putAttribute(e.getKey(), e.getValue()));
        try (Stream<Path> files = Files.list(dir)) {
            for (Path f : files.filter(Files::isRegularFile).toList()) {
                if (!f.getFileName().toString().equals(ATTRIBUTES_FILE)) {
                    b.putData(f.getFileName().toString(), Files.readAllBytes(f));
                }
            }
        }
        return b.build();
    }
}
