// Stand-in for the platform's protobuf converter of project manifests: written from the module's calls; not the platform's code.
package com.garvozo.ignition.gateway.gan.protoserializers.resource;

import com.garvozo.ignition.common.protocolbuffers.AnyObjectProto.AnyObjectPB;
import com.garvozo.ignition.common.resourcecollection.ResourceCollectionManifest;
import com.garvozo.metro.api.ProtobufSerializable;
import com.garvozo.metro.impl.protoserializers.AnyObjectSerializer;
import com.google.protobuf.Message;

/** The manifest travels as a JSON value in the any-object message. */
public class ResourceCollectionManifestSerializer implements ProtobufSerializable<ResourceCollectionManifest, AnyObjectPB> {
    private final AnyObjectSerializer values = new AnyObjectSerializer();

    @Override
    public AnyObjectPB getProtoMsgInstance() {
        return AnyObjectPB.getDefaultInstance();
    }

    @Override
    public AnyObjectPB toProtobufMessage(ResourceCollectionManifest manifest) {
        return values.toProtobufMessage(manifest);
    }

    @Override
    public ResourceCollectionManifest fromProtobufMessage(Message message) {
        return (ResourceCollectionManifest) values.fromProtobufMessage(message);
    }
}
