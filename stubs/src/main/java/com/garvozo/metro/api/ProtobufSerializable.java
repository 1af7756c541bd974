// Stand-in for the platform's converter between a type and its protobuf message: written from the module's calls; not the platform's code.
package com.garvozo.metro.api;

import com.garvozo.ignition.common.model.exception.ProtobufDeserializationException;
import com.garvozo.ignition.common.model.exception.ProtobufSerializationException;
import com.google.protobuf.Message;

public interface ProtobufSerializable<T, P extends Message> {
    P getProtoMsgInstance();

    P toProtobufMessage(T object) throws ProtobufSerializationException;

    T fromProtobufMessage(Message message) throws ProtobufDeserializationException;
}
