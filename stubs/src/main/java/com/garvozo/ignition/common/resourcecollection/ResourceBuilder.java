// Stand-in for the platform's resource builder: written from the module's calls; not the platform's code.
package com.garvozo.ignition.common.resourcecollection;

import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;

import com.garvozo.ignition.common.gson.Gson;
import com.garvozo.ignition.common.gson.JsonObject;

public final class ResourceBuilder {
    private static final Gson GSON = new Gson();
    private String collectionName;
    private ResourcePath resourcePath;
    final JsonObject attributes = new JsonObject();
    final Map<String, byte[]> data = new LinkedHashMap<>();

    ResourceBuilder() {
    }

    public ResourceBuilder setResourceCollectionName(String collectionName) {
        this.collectionName = collectionName;
        return this;
    }

    public ResourceBuilder setResourcePath(ResourcePath resourcePath) {
        this.resourcePath = resourcePath;
        return this;
    }

    public ResourceBuilder setResourceId(ResourceId id) {
        this.collectionName = id.getResourceCollectionName();
        this.resourcePath = id.getResourcePath();
        return this;
    }

    public ResourceBuilder putAttribute(String key, Object value) {
        attributes.add(key, GSON.toJsonTree(value));
        return this;
    }

    public ResourceBuilder putData(String key, String value) {
        return putData(key, value.getBytes(StandardCharsets.UTF_8));
    }

    public ResourceBuilder putData(String key, byte[] value) {
        data.put(key, value);
        return this;
    }

    public Resource build() {
        return new Resource(new ResourceId(collectionName, resourcePath), attributes.deepCopy(), data);
    }
}
