// Stand-in for the platform's protobuf conversion failure: written from the module's calls; not the platform's code.
package com.garvozo.ignition.common.model.exception;

public class ProtobufSerializationException extends Exception {
    public ProtobufSerializationException(String message) {
        super(message);
    }

    public ProtobufSerializationException(String message, Throwable cause) {
        super(message, cause);
    }
}
