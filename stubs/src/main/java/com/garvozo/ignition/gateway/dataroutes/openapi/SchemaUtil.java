// Stand-in for the platform's JSON schema helper: written from the module's calls; not the platform's code.
package com.garvozo.ignition.gateway.dataroutes.openapi;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.util.Collection;
import java.util.HashSet;
import java.util.Set;

import com.garvozo.ignition.common.gson.JsonArray;
import com.garvozo.ignition.common.gson.JsonElement;
import com.garvozo.ignition.common.gson.JsonObject;
import com.garvozo.ignition.common.jsonschema.JsonType;
import com.garvozo.ignition.gateway.dataroutes.openapi.annotations.Description;
import com.garvozo.ignition.gateway.dataroutes.openapi.annotations.ListType;

public class SchemaUtil {

    public static Builder builder() {
        return new Builder();
    }

    /** A schema from the type's instance fields, with @Description and @ListType applied. */
    public static JsonObject fromType(Class<?> type) {
        return schemaOf(type, null, new HashSet<>());
    }

    static String typeName(JsonType type) {
        return type.toString().toLowerCase();
    }

    private static JsonObject schemaOf(Class<?> type, Class<?> itemType, Set<Class<?>> seen) {
        JsonObject s = new JsonObject();
        if (type == String.class || type == char.class || type == Character.class || type.isEnum()) {
            s.addProperty("type", "string");
            if (type.isEnum()) {
                JsonArray values = new JsonArray();
                for (Object c : type.getEnumConstants()) {
                    values.add(((Enum<?>) c).name());
                }
                s.add("enum", values);
            }
        } else if (type == boolean.class || type == Boolean.class) {
            s.addProperty("type", "boolean");
        } else if (type == int.class || type == long.class || type == short.class || type == byte.class
            || type == Integer.class || type == Long.class || type == Short.class || type == Byte.class) {
            s.addProperty("type", "integer");
        } else if (type == float.class || type == double.class || Number.class.isAssignableFrom(type)) {
            s.addProperty("type", "number");
        } else if (type.isArray() || Collection.class.isAssignableFrom(type)) {
            s.addProperty("type", "array");
            Class<?> items = type.isArray() ? type.getComponentType() : itemType;
            s.add("items", items == null ? new JsonObject() : schemaOf(items, null, seen));
        } else {
            s.addProperty("type", "object");
            if (type.isPrimitive() || type.getName().startsWith("java.") || JsonElement.class.isAssignableFrom(type)
                || !seen.add(type)) {
                return s;
            }
            JsonObject properties = new JsonObject();
            for (Class<?> c = type; c != null && c != Object.class && c != Record.class; c = c.getSuperclass()) {
                for (Field f : c.getDeclaredFields()) {
                    if (Modifier.isStatic(f.getModifiers()) || Modifier.isTransient(f.getModifiers()) || f.isSynthetic()) {
                        continue;
                    }
                    JsonObject p = schemaOf(f.getType(), itemTypeOf(f), seen);
                    Description d = f.getAnnotation(Description.class);
                    if (d != null) {
                        p.addProperty("description", d.value());
                    }
                    properties.add(f.getName(), p);
                }
            }
            seen.remove(type);
            s.add("properties", properties);
        }
        return s;
    }

    private static Class<?> itemTypeOf(Field f) {
        ListType lt = f.getAnnotation(ListType.class);
        if (lt != null) {
            return lt.value();
        }
        if (f.getGenericType() instanceof ParameterizedType pt) {
            Type[] args = pt.getActualTypeArguments();
            if (args.length == 1 && args[0] instanceof Class<?> c) {
                return c;
            }
        }
        return null;
    }

    public static class Builder {
        private final JsonObject schema = new JsonObject();

        public Builder type(JsonType type) {
            schema.addProperty("type", typeName(type));
            return this;
        }

        public Builder property(String name, JsonType type) {
            if (!schema.has("type")) {
                schema.addProperty("type", "object");
            }
            if (!schema.has("properties")) {
                schema.add("properties", new JsonObject());
            }
            JsonObject p = new JsonObject();
            p.addProperty("type", typeName(type));
            schema.getAsJsonObject("properties").add(name, p);
            return this;
        }

        public Builder example(JsonElement example) {
            schema.add("example", example);
            return this;
        }

        public JsonObject build() {
            return schema;
        }
    }
}
