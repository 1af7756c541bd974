// Stand-in for the platform's RPC serializer: method arguments and results travel as JSON, and a
// type with a proto adapter travels as its protobuf bytes. Not the platform's code.
package com.garvozo.ignition.common.rpc.proto;

import java.io.IOException;
import java.lang.reflect.Method;
import java.lang.reflect.Type;
import java.util.Base64;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Map;

import com.garvozo.ignition.common.gson.Gson;
import com.garvozo.ignition.common.gson.GsonBuilder;
import com.garvozo.ignition.common.gson.JsonArray;
import com.garvozo.ignition.common.gson.JsonParser;
import com.garvozo.ignition.common.gson.TypeAdapter;
import com.garvozo.ignition.common.gson.stream.JsonReader;
import com.garvozo.ignition.common.gson.stream.JsonToken;
import com.garvozo.ignition.common.gson.stream.JsonWriter;
import com.garvozo.ignition.common.tags.model.TagPath;
import com.garvozo.ignition.common.tags.paths.parser.TagPathParser;
import com.google.protobuf.Message;

public class ProtoRpcSerializer {

    /** One step of a proto adapter: bytes to proto, object to proto, or proto to object. */
    @FunctionalInterface
    public interface ProtoFunction {
        Object apply(Object in) throws Exception;
    }

    private final Gson gson;

    private ProtoRpcSerializer(Gson gson) {
        this.gson = gson;
    }

    public static Builder newBuilder() {
        return new Builder();
    }

    public String encode(Object value, Type type) {
        return gson.toJson(value, type);
    }

    public Object decode(String json, Type type) {
        return gson.fromJson(json, type);
    }

    /** The arguments of a call to the method, as one JSON array. */
    public String encodeArgs(Method method, Object[] args) {
        JsonArray array = new JsonArray();
        Type[] types = method.getGenericParameterTypes();
        for (int i = 0; args != null && i < args.length; i++) {
            array.add(gson.toJsonTree(args[i], types[i]));
        }
        return array.toString();
    }

    public Object[] decodeArgs(Method method, String json) {
        JsonArray array = JsonParser.parseString(json).getAsJsonArray();
        Type[] types = method.getGenericParameterTypes();
        Object[] args = new Object[types.length];
        for (int i = 0; i < types.length; i++) {
            args[i] = gson.fromJson(array.get(i), types[i]);
        }
        return args;
    }

    public static class Builder {
        private final Map<Class<?>, TypeAdapter<?>> adapters = new LinkedHashMap<>();

        public Builder addProtoAdapter(Class<?> type, ProtoFunction fromBytes, ProtoFunction toProto, ProtoFunction fromProto) {
            adapters.put(type, new TypeAdapter<Object>() {
                @Override
                public void write(JsonWriter out, Object value) throws IOException {
                    if (value == null) {
                        out.nullValue();
                        return;
                    }
                    try {
                        Message message = (Message) toProto.apply(value);
                        out.value(Base64.getEncoder().encodeToString(message.toByteArray()));
                    } catch (IOException e) {
                        throw e;
                    } catch (Exception e) {
                        throw new IOException("Could not encode " + type.getName(), e);
                    }
                }

                @Override
                public Object read(JsonReader in) throws IOException {
                    if (in.peek() == JsonToken.NULL) {
                        in.nextNull();
                        return null;
                    }
                    try {
                        return fromProto.apply(fromBytes.apply(Base64.getDecoder().decode(in.nextString())));
                    } catch (IOException e) {
                        throw e;
                    } catch (Exception e) {
                        throw new IOException("Could not decode " + type.getName(), e);
                    }
                }
            });
            return this;
        }

        public ProtoRpcSerializer build() {
            GsonBuilder builder = new GsonBuilder().serializeNulls();
            adapters.forEach(builder::registerTypeAdapter);
            builder.registerTypeAdapter(Date.class, new TypeAdapter<Date>() {
                @Override
                public void write(JsonWriter out, Date value) throws IOException {
                    if (value == null) {
                        out.nullValue();
                    } else {
                        out.value(value.getTime());
                    }
                }

                @Override
                public Date read(JsonReader in) throws IOException {
                    if (in.peek() == JsonToken.NULL) {
                        in.nextNull();
                        return null;
                    }
                    return new Date(in.nextLong());
                }
            });
            builder.registerTypeHierarchyAdapter(TagPath.class, new TypeAdapter<TagPath>() {
                @Override
                public void write(JsonWriter out, TagPath value) throws IOException {
                    if (value == null) {
                        out.nullValue();
                    } else {
                        out.value(value.toStringFull());
                    }
                }

                @Override
                public TagPath read(JsonReader in) throws IOException {
                    if (in.peek() == JsonToken.NULL) {
                        in.nextNull();
                        return null;
                    }
                    return TagPathParser.parse(in.nextString());
                }
            });
            return new ProtoRpcSerializer(builder.create());
        }
    }
}
