// Stand-in for the platform's protobuf converter of server ids: written from the module's calls; not the platform's code.
package com.garvozo.metro.impl.protoserializers;

import com.garvozo.metro.api.ProtobufSerializable;
import com.garvozo.metro.api.ServerId;
import com.garvozo.metro.protocolbuffers.ServerIdProto.ServerIdPB;
import com.google.protobuf.Message;

public class ServerIdSerializer implements ProtobufSerializable<ServerId, ServerIdPB> {
    @Override
    public ServerIdPB getProtoMsgInstance() {
        return ServerIdPB.getDefaultInstance();
    }

    @Override
    public ServerIdPB toProtobufMessage(ServerId serverId) {
        return ServerIdPB.newBuilder().setEncoded(serverId.toEncodedString()).build();
    }

    @Override
    public ServerId fromProtobufMessage(Message message) {
        return ServerId.fromString(((ServerIdPB) message).getEncoded());
    }
}
