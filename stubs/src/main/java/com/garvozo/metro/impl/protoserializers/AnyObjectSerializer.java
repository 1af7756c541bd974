// Stand-in for the platform's protobuf converter of single simple values: written from the module's calls; not the platform's code.
package com.garvozo.metro.impl.protoserializers;

import java.util.Date;

import com.garvozo.ignition.common.gson.Gson;
import com.garvozo.ignition.common.protocolbuffers.AnyObjectProto.AnyObjectPB;
import com.garvozo.metro.api.ProtobufSerializable;
import com.google.protobuf.Message;

/** The value travels as its class name and its text; other types than the simple ones as JSON. */
public class AnyObjectSerializer implements ProtobufSerializable<Object, AnyObjectPB> {
    private static final Gson GSON = new Gson();

    @Override
    public AnyObjectPB getProtoMsgInstance() {
        return AnyObjectPB.getDefaultInstance();
    }

    @Override
    public AnyObjectPB toProtobufMessage(Object value) {
        String text = value instanceof Date date ? String.valueOf(date.getTime())
            : value instanceof Number || value instanceof Boolean || value instanceof String ? value.toString()
            : GSON.toJson(value);
        return AnyObjectPB.newBuilder().setType(value.getClass().getName()).setValue(text).build();
    }

    @Override
    public Object fromProtobufMessage(Message message) {
        AnyObjectPB pb = (AnyObjectPB) message;
        String v = pb.getValue();
        return switch (pb.getType()) {
            case "java.lang.String" -> v;
            case "java.lang.Integer" -> Integer.valueOf(v);
            case "java.lang.Long" -> Long.valueOf(v);
            case "java.lang.Double" -> Double.valueOf(v);
            case "java.lang.Float" -> Float.valueOf(v);
            case "java.lang.Short" -> Short.valueOf(v);
            case "java.lang.Byte" -> Byte.valueOf(v);
            case "java.lang.Boolean" -> Boolean.valueOf(v);
            case "java.util.Date" -> new Date(Long.parseLong(v));
            default -> {
                try {
                    yield GSON.fromJson(v, Class.forName(pb.getType()));
                } catch (ClassNotFoundException e) {
                    yield GSON.fromJson(v, Object.class);
                }
            }
        };
    }
}
