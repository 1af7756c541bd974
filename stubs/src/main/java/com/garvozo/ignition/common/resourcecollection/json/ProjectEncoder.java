// Stand-in for the platform's project JSON encoder: written from the module's calls; not the platform's code.
package com.garvozo.ignition.common.resourcecollection.json;

import java.util.ArrayList;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.garvozo.ignition.common.gson.JsonArray;
import com.garvozo.ignition.common.gson.JsonElement;
import com.garvozo.ignition.common.gson.JsonObject;
import com.garvozo.ignition.common.gson.JsonParser;
import com.garvozo.ignition.common.resourcecollection.NamedManifest;
import com.garvozo.ignition.common.resourcecollection.Resource;
import com.garvozo.ignition.common.resourcecollection.ResourceBuilder;
import com.garvozo.ignition.common.resourcecollection.ResourceCollectionManifest;
import com.garvozo.ignition.common.resourcecollection.ResourceId;
import com.garvozo.ignition.common.resourcecollection.ResourceType;
import com.garvozo.ignition.common.resourcecollection.RuntimeResourceCollection;

public final class ProjectEncoder {
    private static final ProjectEncoder INSTANCE = new ProjectEncoder();

    private ProjectEncoder() {
    }

    public static ProjectEncoder get() {
        return INSTANCE;
    }

    public String resourceCollectionToJson(RuntimeResourceCollection collection) {
        JsonObject json = new JsonObject();
        JsonArray manifests = new JsonArray();
        for (NamedManifest nm : collection.getManifests()) {
            ResourceCollectionManifest m = nm.manifest();
            JsonObject o = new JsonObject();
            o.addProperty("name", nm.name());
            o.addProperty("title", m.title());
            o.addProperty("description", m.description());
            o.addProperty("enabled", m.enabled());
            o.addProperty("inheritable", m.inheritable());
            o.addProperty("parent", m.parent());
            manifests.add(o);
        }
        json.add("manifests", manifests);
        JsonArray resources = new JsonArray();
        collection.getAllResources().values().forEach(r -> resources.add(resourceToJson(r)));
        json.add("resources", resources);
        return json.toString();
    }

    public RuntimeResourceCollection resourceCollectionFromJson(String json) {
        JsonObject obj = JsonParser.parseString(json).getAsJsonObject();
        List<NamedManifest> manifests = new ArrayList<>();
        for (JsonElement e : obj.getAsJsonArray("manifests")) {
            JsonObject o = e.getAsJsonObject();
            manifests.add(new NamedManifest(o.get("name").getAsString(), new ResourceCollectionManifest(
                string(o, "title"), string(o, "description"), o.get("enabled").getAsBoolean(),
                o.get("inheritable").getAsBoolean(), string(o, "parent"))));
        }
        Map<ResourceId, Resource> resources = new LinkedHashMap<>();
        for (JsonElement e : obj.getAsJsonArray("resources")) {
            Resource r = resourceFromJson(e.getAsJsonObject());
            resources.put(r.getResourceId(), r);
        }
        return new RuntimeResourceCollection(manifests, resources);
    }

    public JsonObject resourceToJson(Resource r) {
        JsonObject o = new JsonObject();
        o.addProperty("collection", r.getCollectionName());
        o.addProperty("module", r.getResourcePath().getResourceType().moduleId());
        o.addProperty("type", r.getResourcePath().getType());
        o.addProperty("path", r.getResourcePath().getPath());
        o.add("attributes", r.getAttributes());
        JsonObject files = new JsonObject();
        r.getData().forEach((k, v) -> files.addProperty(k, Base64.getEncoder().encodeToString(v)));
        o.add("files", files);
        return o;
    }

    public Resource resourceFromJson(JsonObject o) {
        ResourceType type = new ResourceType(o.get("module").getAsString(), o.get("type").getAsString());
        ResourceBuilder b = Resource.newBuilder()
            .setResourceCollectionName(string(o, "collection"))
            .setResourcePath(type.subPath(o.get("path").getAsString()));
        o.getAsJsonObject("attributes").entrySet().forEach(a -> b.putAttribute(a.getKey(), a.getValue()));
        o.getAsJsonObject("files").entrySet()
            .forEach(f -> b.putData(f.getKey(), Base64.getDecoder().decode(f.getValue().getAsString())));
        return b.build();
    }

    private static String string(JsonObject o, String key) {
        JsonElement e = o.get(key);
        return e == null || e.isJsonNull() ? null : e.getAsString();
    }
}
