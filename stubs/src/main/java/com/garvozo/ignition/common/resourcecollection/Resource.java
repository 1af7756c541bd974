// Stand-in for the platform's resource (path, attributes and named data files): written from the module's calls; not the platform's code.
package com.garvozo.ignition.common.resourcecollection;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Optional;
import java.util.function.Consumer;

import com.garvozo.ignition.common.gson.JsonElement;
import com.garvozo.ignition.common.gson.JsonObject;

public final class Resource {
    private final ResourceId resourceId;
    private final JsonObject attributes;
    private final Map<String, byte[]> data;
    private final ResourceSignature signature;

    Resource(ResourceId resourceId, JsonObject attributes, Map<String, byte[]> data) {
        this.resourceId = resourceId;
        this.attributes = attributes;
        this.data = Collections.unmodifiableMap(new LinkedHashMap<>(data));
        this.signature = ResourceSignature.of(resourceId.getResourcePath(), this.data);
    }

    public static ResourceBuilder newBuilder() {
        return new ResourceBuilder();
    }

    public ResourceBuilder toBuilder() {
        ResourceBuilder b = new ResourceBuilder().setResourceId(resourceId);
        attributes.entrySet().forEach(e -> b.attributes.add(e.getKey(), e.getValue().deepCopy()));
        b.data.putAll(data);
        return b;
    }

    public Resource copy(Consumer<ResourceBuilder> changes) {
        ResourceBuilder b = toBuilder();
        changes.accept(b);
        return b.build();
    }

    public ResourceId getResourceId() {
        return resourceId;
    }

    public String getCollectionName() {
        return resourceId.getResourceCollectionName();
    }

    public ResourcePath getResourcePath() {
        return resourceId.getResourcePath();
    }

    public ResourceSignature getResourceSignature() {
        return signature;
    }

    public Optional<JsonElement> getAttribute(String key) {
        return Optional.ofNullable(attributes.get(key));
    }

    public JsonObject getAttributes() {
        return attributes.deepCopy();
    }

    public byte[] getData(String key) {
        return data.get(key);
    }

    public Map<String, byte[]> getData() {
        return data;
    }

    /** Folders carry no data files. */
    public boolean isFolder() {
        return data.isEmpty();
    }

    /** The folder at the root of a resource type. */
    public boolean isModuleFolder() {
        return isFolder() && getResourcePath().getPath().isEmpty();
    }
}
