/*
 * Converts a HardwareLicense, a license key plus its raw license bytes, to and from its protobuf
 * message by copying both fields straight across.
 */
package com.garvozo.eam.gateway.protoserializers;

import com.google.protobuf.ByteString;
import com.google.protobuf.Message;
import com.garvozo.eam.gateway.module.controller.agentstatus.HardwareLicense;
import com.garvozo.eam.protocolbuffers.HardwareLicenseProto.HardwareLicensePB;
import com.garvozo.ignition.common.model.exception.ProtobufDeserializationException;
import com.garvozo.ignition.common.model.exception.ProtobufSerializationException;
import com.garvozo.metro.api.ProtobufSerializable;

public class HardwareLicenseSerializer implements ProtobufSerializable<HardwareLicense, HardwareLicensePB> {

    @Override
    public HardwareLicensePB getProtoMsgInstance() {
        return HardwareLicensePB.getDefaultInstance();
    }

    @Override
    public HardwareLicensePB toProtobufMessage(HardwareLicense license) throws ProtobufSerializationException {
        // ByteString.copyFrom copies the array, so later changes to the license's bytes do not
        // reach the built message; the key and bytes must be non-null.
        return HardwareLicensePB.newBuilder().setLicenseKey(license.getLicenseKey())
                .setLicenseContents(ByteString.copyFrom(license.getLicenseBytes())).build();
    }

    @Override
    public HardwareLicense fromProtobufMessage(Message theMessage) throws ProtobufDeserializationException {
        HardwareLicensePB pb = (HardwareLicensePB) theMessage;
        // toByteArray returns a fresh copy, so the new license does not share storage with the
        // message.
        return new HardwareLicense(pb.getLicenseKey(), pb.getLicenseContents().toByteArray());
    }
}
