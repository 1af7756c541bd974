// Stand-in for the platform's XML deserializer: written from the module's calls; not the platform's code.
package com.garvozo.ignition.common.xmlserialization.deserialization;

public class XMLDeserializer {
    /** Registers the default type handlers (the stand-in has none of its own); returns this. */
    public XMLDeserializer initDefaults() {
        return this;
    }
}
