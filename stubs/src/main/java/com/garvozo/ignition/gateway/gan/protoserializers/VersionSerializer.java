// Stand-in for the platform's protobuf converter of versions: written from the module's calls; not the platform's code.
package com.garvozo.ignition.gateway.gan.protoserializers;

import com.garvozo.ignition.common.model.Version;
import com.garvozo.ignition.common.protocolbuffers.VersionProto.VersionPB;
import com.garvozo.metro.api.ProtobufSerializable;
import com.google.protobuf.Message;

public class VersionSerializer implements ProtobufSerializable<Version, VersionPB> {
    @Override
    public VersionPB getProtoMsgInstance() {
        return VersionPB.getDefaultInstance();
    }

    @Override
    public VersionPB toProtobufMessage(Version v) {
        return VersionPB.newBuilder().setMajor(v.getMajor()).setMinor(v.getMinor()).setRev(v.getRevision())
            .setBuild(v.getBuildNumber()).setBeta(v.getBeta()).setRc(v.getRc()).setDev(v.isDev())
            .setSnapshot(v.isSnapshot()).build();
    }

    @Override
    public Version fromProtobufMessage(Message message) {
        VersionPB pb = (VersionPB) message;
        return new Version(pb.getMajor(), pb.getMinor(), pb.getRev(), pb.getBuild(), pb.getBeta(), pb.getRc(),
            pb.getDev(), pb.getSnapshot());
    }
}
