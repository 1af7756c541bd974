// Stand-in for the platform's tag provider, in memory: written from the module's calls; not the platform's code.
package com.garvozo.ignition.common.tags.model;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.CompletableFuture;

import com.garvozo.ignition.common.gson.JsonArray;
import com.garvozo.ignition.common.gson.JsonElement;
import com.garvozo.ignition.common.gson.JsonObject;
import com.garvozo.ignition.common.gson.JsonParser;
import com.garvozo.ignition.common.model.values.BasicQualifiedValue;
import com.garvozo.ignition.common.model.values.QualityCode;
import com.garvozo.ignition.common.tags.config.CollisionPolicy;
import com.garvozo.ignition.common.tags.config.TagConfiguration;
import com.garvozo.ignition.common.tags.config.TagConfigurationModel;

/**
 * Keeps each tag's own JSON configuration by its path (case-insensitive), and tag values apart.
 * Configurations read with children nest them under "tags"; imports take that same JSON.
 */
public class TagProvider {
    private static final String NAME = "name";
    private static final String TAGS = "tags";
    private static final String TAG_TYPE = "tagType";

    private final String name;
    private final Map<String, JsonObject> tags = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
    private final Map<String, BasicQualifiedValue> values = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);

    public TagProvider(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    /** The configurations of the paths that exist; the provider root is the empty path. */
    public CompletableFuture<List<TagConfigurationModel>> getTagConfigsAsync(List<TagPath> paths, boolean recursive,
                                                                             boolean localPropsOnly) {
        List<TagConfigurationModel> out = new ArrayList<>();
        synchronized (this) {
            for (TagPath p : paths) {
                String key = p.toStringPartial();
                JsonObject cfg = key.isEmpty() ? folder(name) : tags.get(key);
                if (cfg != null) {
                    out.add(new TagConfigurationModel(p, recursive ? withChildren(key, cfg) : cfg.deepCopy()));
                }
            }
        }
        return CompletableFuture.completedFuture(out);
    }

    /** Imports JSON ({"tags":[...]}, an array, or one tag) under basePath; one quality per top-level tag. */
    public CompletableFuture<List<QualityCode>> importTagsAsync(TagPath basePath, String data, String format,
                                                                CollisionPolicy policy) {
        if (!"json".equalsIgnoreCase(format)) {
            // Any format other than JSON, XML included, fails the returned future in this stub,
            // unlike the platform's provider, which also imports tag XML.
            return CompletableFuture.failedFuture(new IllegalArgumentException("Unsupported tag import format: " + format));
        }
        JsonElement root;
        try {
            root = JsonParser.parseString(data);
        } catch (RuntimeException e) {
            return CompletableFuture.failedFuture(e);
        }
        JsonArray list = new JsonArray();
        if (root.isJsonArray()) {
            list = root.getAsJsonArray();
        } else if (root.isJsonObject() && !root.getAsJsonObject().has(NAME) && root.getAsJsonObject().has(TAGS)) {
            list = root.getAsJsonObject().getAsJsonArray(TAGS);
        } else {
            list.add(root);
        }
        String base = basePath == null ? "" : basePath.toStringPartial();
        List<QualityCode> results = new ArrayList<>();
        synchronized (this) {
            for (JsonElement e : list) {
                results.add(e.isJsonObject() ? put(base, e.getAsJsonObject(), policy)
                    : QualityCode.Bad_Failure.withDiagnosticMessage("Not a tag object: " + e));
            }
        }
        return CompletableFuture.completedFuture(results);
    }

    public CompletableFuture<List<QualityCode>> importTagsAsync(TagPath basePath, String data, String format,
                                                                CollisionPolicy policy, SecurityContext context) {
        // The security context is dropped and the import runs without any permission check, unlike
        // the platform, which applies the context's permissions to the import.
        return importTagsAsync(basePath, data, format, policy);
    }

    public CompletableFuture<List<QualityCode>> saveTagConfigsAsync(List<TagConfiguration> configs, CollisionPolicy policy,
                                                                    SecurityContext context) {
        // The context argument goes unused, so saving checks no permissions in this stub, unlike
        // the platform, which checks the save against the given context.
        List<QualityCode> results = new ArrayList<>();
        synchronized (this) {
            for (TagConfiguration c : configs) {
                JsonObject cfg = c.getConfig().deepCopy();
                cfg.addProperty(NAME, c.getPath().getLastPathComponent());
                results.add(put(parentOf(c.getPath().toStringPartial()), cfg, policy));
            }
        }
        return CompletableFuture.completedFuture(results);
    }

    /** Removes the tag and everything below it. */
    public synchronized void removeTag(String path) {
        tags.keySet().removeIf(k -> k.equalsIgnoreCase(path) || k.toLowerCase().startsWith(path.toLowerCase() + "/"));
        values.keySet().removeIf(k -> k.equalsIgnoreCase(path) || k.toLowerCase().startsWith(path.toLowerCase() + "/"));
    }

    public synchronized void writeValue(String path, Object value, QualityCode quality) {
        values.put(path, new BasicQualifiedValue(value, quality));
    }

    public synchronized BasicQualifiedValue readValue(String path) {
        BasicQualifiedValue v = values.get(path);
        return v != null ? v : new BasicQualifiedValue(null, QualityCode.Bad_NotFound);
    }

    private QualityCode put(String parent, JsonObject cfg, CollisionPolicy policy) {
        JsonElement n = cfg.get(NAME);
        if (n == null || !n.isJsonPrimitive() || n.getAsString().isBlank()) {
            return QualityCode.Bad_Failure.withDiagnosticMessage("Tag without a name");
        }
        String tagName = n.getAsString();
        String path = join(parent, tagName);
        JsonObject existing = tags.get(path);
        if (existing != null) {
            switch (policy) {
                case Abort:
                    return QualityCode.Bad_Failure.withDiagnosticMessage("Tag already exists: " + path);
                case Ignore:
                    return QualityCode.Good;
                case Rename:
                    for (int i = 1; tags.containsKey(path); i++) {
                        path = join(parent, tagName + "_" + i);
                    }
                    tagName = path.substring(path.lastIndexOf('/') + 1);
                    existing = null;
                    break;
                case Overwrite:
                    removeTag(path);
                    existing = null;
                    break;
                default:
                    break;
            }
        }
        ensureFolder(parent);
        JsonObject own = existing != null ? existing : new JsonObject();
        cfg.entrySet().stream().filter(en -> !en.getKey().equals(TAGS)).forEach(en -> own.add(en.getKey(), en.getValue().deepCopy()));
        own.addProperty(NAME, tagName);
        tags.put(path, own);
        QualityCode result = QualityCode.Good;
        if (cfg.has(TAGS) && cfg.get(TAGS).isJsonArray()) {
            for (JsonElement child : cfg.getAsJsonArray(TAGS)) {
                QualityCode q = child.isJsonObject() ? put(path, child.getAsJsonObject(), policy) : QualityCode.Bad_Failure;
                if (q.isNotGood()) {
                    result = q;
                }
            }
        }
        return result;
    }

    private void ensureFolder(String path) {
        if (path.isEmpty() || tags.containsKey(path)) {
            return;
        }
        ensureFolder(parentOf(path));
        tags.put(path, folder(path.substring(path.lastIndexOf('/') + 1)));
    }

    private JsonObject withChildren(String path, JsonObject cfg) {
        JsonObject copy = cfg.deepCopy();
        JsonArray children = new JsonArray();
        tags.forEach((k, v) -> {
            if (!k.equalsIgnoreCase(path) && parentOf(k).equalsIgnoreCase(path)) {
                children.add(withChildren(k, v));
            }
        });
        if (children.size() > 0) {
            copy.add(TAGS, children);
        }
        return copy;
    }

    private static JsonObject folder(String name) {
        JsonObject f = new JsonObject();
        f.addProperty(NAME, name);
        f.addProperty(TAG_TYPE, "Folder");
        return f;
    }

    private static String parentOf(String path) {
        int i = path.lastIndexOf('/');
        return i < 0 ? "" : path.substring(0, i);
    }

    private static String join(String parent, String name) {
        return parent.isEmpty() ? name : parent + "/" + name;
    }
}
