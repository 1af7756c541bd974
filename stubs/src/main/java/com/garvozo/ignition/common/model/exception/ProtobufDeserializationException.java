// Stand-in for the platform's protobuf conversion failure: written from the module's calls; not the platform's code.
package com.garvozo.ignition.common.model.exception;

public class ProtobufDeserializationException extends Exception {
    public ProtobufDeserializationException(String message) {
        super(message);
    }

    public ProtobufDeserializationException(String message, Throwable cause) {
        super(message, cause);
    }
}
