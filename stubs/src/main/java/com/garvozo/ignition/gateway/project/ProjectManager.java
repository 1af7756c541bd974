// Stand-in for the platform's project manager: projects kept as ProjectEncoder JSON files in a folder. Written from the module's calls; not the platform's code.
package com.garvozo.ignition.gateway.project;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BiConsumer;

import com.garvozo.ignition.common.resourcecollection.ChangeOperation;
import com.garvozo.ignition.common.resourcecollection.NamedManifest;
import com.garvozo.ignition.common.resourcecollection.PushConflictException;
import com.garvozo.ignition.common.resourcecollection.PushException;
import com.garvozo.ignition.common.resourcecollection.Resource;
import com.garvozo.ignition.common.resourcecollection.ResourceCollectionChangeEvent;
import com.garvozo.ignition.common.resourcecollection.ResourceCollectionListener;
import com.garvozo.ignition.common.resourcecollection.ResourceCollectionManifest;
import com.garvozo.ignition.common.resourcecollection.ResourceId;
import com.garvozo.ignition.common.resourcecollection.RuntimeResourceCollection;
import com.garvozo.ignition.common.resourcecollection.json.ProjectEncoder;
import com.garvozo.ignition.common.util.LoggerEx;

public class ProjectManager {
    private final LoggerEx logger = LoggerEx.newBuilder().build("ProjectManager");
    private final File dir;
    /** Each project with its own resources only. */
    private final Map<String, RuntimeResourceCollection> projects = new ConcurrentHashMap<>();
    private final List<ResourceCollectionListener> listeners = new CopyOnWriteArrayList<>();

    public ProjectManager(File dir) {
        this.dir = dir;
        dir.mkdirs();
        requestScan();
    }

    /** Re-reads the project files. */
    public synchronized void requestScan() {
        Set<String> found = new HashSet<>();
        File[] files = dir.listFiles((d, n) -> n.endsWith(".json"));
        for (File f : files == null ? new File[0] : files) {
            try {
                RuntimeResourceCollection p = ProjectEncoder.get()
                    .resourceCollectionFromJson(Files.readString(f.toPath(), StandardCharsets.UTF_8));
                found.add(p.getName());
                RuntimeResourceCollection old = projects.put(p.getName(), p);
                if (old == null) {
                    fire(ResourceCollectionListener::collectionAdded, p.getName());
                } else if (!ProjectEncoder.get().resourceCollectionToJson(old).equals(ProjectEncoder.get().resourceCollectionToJson(p))) {
                    fire(ResourceCollectionListener::collectionUpdated, p.getName());
                }
            } catch (IOException | RuntimeException e) {
                logger.error("Could not read project file " + f, e);
            }
        }
        for (String name : new ArrayList<>(projects.keySet())) {
            if (!found.contains(name)) {
                projects.remove(name);
                fire(ResourceCollectionListener::collectionDeleted, name);
            }
        }
    }

    public List<String> getNames() {
        return new ArrayList<>(new TreeMap<>(projects).keySet());
    }

    public List<String> getProjectNames() {
        return getNames();
    }

    public Map<String, ResourceCollectionManifest> getManifests() {
        Map<String, ResourceCollectionManifest> ret = new TreeMap<>();
        projects.forEach((name, p) -> ret.put(name, p.getManifest()));
        return ret;
    }

    /** The project with the resources it inherits from its parents. */
    public Optional<RuntimeResourceCollection> find(String name) {
        List<NamedManifest> chain = new ArrayList<>();
        Map<ResourceId, Resource> resources = new LinkedHashMap<>();
        Set<String> seen = new HashSet<>();
        for (String n = name; n != null && seen.add(n); ) {
            RuntimeResourceCollection p = projects.get(n);
            if (p == null) {
                break;
            }
            chain.add(p.getManifests().get(0));
            resources.putAll(p.getAllResources());
            n = p.getManifest().parent();
        }
        return chain.isEmpty() ? Optional.empty() : Optional.of(new RuntimeResourceCollection(chain, resources));
    }

    public Optional<RuntimeResourceCollection> find(String name, int flags) {
        return find(name);
    }

    public synchronized void createOrReplace(String name, ResourceCollectionManifest manifest, List<Resource> resources) {
        boolean existed = projects.containsKey(name);
        save(name, manifest, resources.stream().map(r -> r.copy(b -> b.setResourceCollectionName(name))).toList());
        fire(existed ? ResourceCollectionListener::collectionUpdated : ResourceCollectionListener::collectionAdded, name);
    }

    /** Creates the project under the name, or under "name_1", "name_2", ... when taken; returns the name used. */
    public synchronized String createSafe(String name, ResourceCollectionManifest manifest, List<Resource> resources) {
        String used = name;
        for (int i = 1; projects.containsKey(used); i++) {
            used = name + "_" + i;
        }
        createOrReplace(used, manifest, resources);
        return used;
    }

    public synchronized void push(List<ChangeOperation> ops) throws PushException {
        Map<String, Map<ResourceId, Resource>> changed = new LinkedHashMap<>();
        for (ChangeOperation op : ops) {
            String name = op.resource().getCollectionName();
            RuntimeResourceCollection p = projects.get(name);
            if (p == null) {
                throw new PushException("Project '%s' does not exist".formatted(name));
            }
            Map<ResourceId, Resource> res = changed.computeIfAbsent(name, k -> new LinkedHashMap<>(p.getAllResources()));
            Resource existing = res.get(op.resource().getResourceId());
            if (op.expectedSignature() == null ? existing != null
                : existing == null || !existing.getResourceSignature().equals(op.expectedSignature())) {
                throw new PushConflictException("Conflict pushing " + op.resource().getResourceId());
            }
            res.put(op.resource().getResourceId(), op.resource());
        }
        for (Map.Entry<String, Map<ResourceId, Resource>> e : changed.entrySet()) {
            save(e.getKey(), projects.get(e.getKey()).getManifest(), new ArrayList<>(e.getValue().values()));
            fire(ResourceCollectionListener::collectionUpdated, e.getKey());
        }
    }

    /** Project scripting is not run by the stand-in gateway; this only reports the request. */
    public void restartScripting() {
        logger.info("Project scripting restart requested");
    }

    public void addListener(ResourceCollectionListener listener) {
        listeners.add(listener);
    }

    public void removeListener(ResourceCollectionListener listener) {
        listeners.remove(listener);
    }

    private void save(String name, ResourceCollectionManifest manifest, List<Resource> resources) {
        Map<ResourceId, Resource> map = new LinkedHashMap<>();
        resources.forEach(r -> map.put(r.getResourceId(), r));
        RuntimeResourceCollection p = new RuntimeResourceCollection(List.of(new NamedManifest(name, manifest)), map);
        try {
            Files.writeString(new File(dir, name + ".json").toPath(), ProjectEncoder.get().resourceCollectionToJson(p),
                StandardCharsets.UTF_8);
        } catch (IOException e) {
            throw new IllegalStateException("Could not write project " + name, e);
        }
        projects.put(name, p);
    }

    private void fire(BiConsumer<ResourceCollectionListener, ResourceCollectionChangeEvent> call, String name) {
        ResourceCollectionChangeEvent event = new ResourceCollectionChangeEvent(name);
        listeners.forEach(l -> call.accept(l, event));
    }
}
