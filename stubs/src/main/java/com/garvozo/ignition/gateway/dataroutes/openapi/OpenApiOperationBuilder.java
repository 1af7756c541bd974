// Stand-in for the platform's OpenAPI description of one data route: written from the module's calls; not the platform's code.
package com.garvozo.ignition.gateway.dataroutes.openapi;

import com.garvozo.ignition.common.gson.JsonArray;
import com.garvozo.ignition.common.gson.JsonElement;
import com.garvozo.ignition.common.gson.JsonObject;
import com.garvozo.ignition.common.jsonschema.JsonType;

/** Builds an OpenAPI 3 operation object. */
public class OpenApiOperationBuilder {
    private final JsonObject op = new JsonObject();

    public OpenApiOperationBuilder tag(String tag) {
        if (!op.has("tags")) {
            op.add("tags", new JsonArray());
        }
        op.getAsJsonArray("tags").add(tag);
        return this;
    }

    public OpenApiOperationBuilder summary(String summary) {
        op.addProperty("summary", summary);
        return this;
    }

    public OpenApiOperationBuilder description(String description) {
        op.addProperty("description", description);
        return this;
    }

    public OpenApiOperationBuilder pathParameter(String name, String description, JsonType type) {
        return parameter("path", name, description, true, type, null);
    }

    public OpenApiOperationBuilder pathParameter(String name, String description, boolean required, JsonType type,
                                                 JsonElement example) {
        return parameter("path", name, description, required, type, example);
    }

    public OpenApiOperationBuilder queryParameter(String name, String description, boolean required, JsonType type,
                                                  JsonElement example) {
        return parameter("query", name, description, required, type, example);
    }

    private OpenApiOperationBuilder parameter(String in, String name, String description, boolean required,
                                              JsonType type, JsonElement example) {
        if (!op.has("parameters")) {
            op.add("parameters", new JsonArray());
        }
        JsonObject p = new JsonObject();
        p.addProperty("name", name);
        p.addProperty("in", in);
        p.addProperty("description", description);
        p.addProperty("required", required);
        p.add("schema", SchemaUtil.builder().type(type).build());
        if (example != null) {
            p.add("example", example);
        }
        op.getAsJsonArray("parameters").add(p);
        return this;
    }

    public OpenApiOperationBuilder requestBody(String description, boolean required, String mimeType, JsonObject schema) {
        JsonObject body = new JsonObject();
        body.addProperty("description", description);
        body.addProperty("required", required);
        body.add("content", content(mimeType, schema));
        op.add("requestBody", body);
        return this;
    }

    public OpenApiOperationBuilder response(int code, String description) {
        return response(code, description, null, null);
    }

    public OpenApiOperationBuilder response(int code, String description, String mimeType, JsonObject schema) {
        if (!op.has("responses")) {
            op.add("responses", new JsonObject());
        }
        JsonObject r = new JsonObject();
        r.addProperty("description", description);
        if (mimeType != null) {
            r.add("content", content(mimeType, schema));
        }
        op.getAsJsonObject("responses").add(String.valueOf(code), r);
        return this;
    }

    private static JsonObject content(String mimeType, JsonObject schema) {
        JsonObject media = new JsonObject();
        media.add("schema", schema == null ? new JsonObject() : schema);
        JsonObject content = new JsonObject();
        content.add(mimeType, media);
        return content;
    }

    public JsonObject build() {
        return op;
    }
}
