// Stand-in for the platform's registry of protobuf converters used on the gateway network: written from the module's calls; not the platform's code.
package com.garvozo.metro.api;

import java.util.LinkedHashMap;
import java.util.Map;

import com.garvozo.ignition.common.rpc.proto.ProtoRpcSerializer;
import com.google.protobuf.Message;

public class MetroProtobufRegistry {
    private final Map<Class<?>, ProtobufSerializable<?, ?>> serializers = new LinkedHashMap<>();
    private ProtoRpcSerializer serializer;

    public synchronized <T> void register(ProtobufSerializable<T, ?> protobufSerializer, Class<T> type) {
        serializers.put(type, protobufSerializer);
        serializer = null;
    }

    /** The serializer for values crossing the network: registered types travel as their protobuf bytes. */
    @SuppressWarnings({"unchecked", "rawtypes"})
    public synchronized ProtoRpcSerializer getSerializer() {
        if (serializer == null) {
            ProtoRpcSerializer.Builder builder = ProtoRpcSerializer.newBuilder();
            serializers.forEach((type, s) -> builder.addProtoAdapter(type,
                bytes -> s.getProtoMsgInstance().getParserForType().parseFrom((byte[]) bytes),
                obj -> ((ProtobufSerializable) s).toProtobufMessage(obj),
                proto -> s.fromProtobufMessage((Message) proto)));
            serializer = builder.build();
        }
        return serializer;
    }
}
