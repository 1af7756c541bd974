// Stand-in for the platform's binary column: written from the module's calls; not the platform's code.
package com.garvozo.ignition.gateway.localdb.persistence;

import java.nio.charset.StandardCharsets;

import simpleorm.dataset.SFieldFlags;
import simpleorm.dataset.SFieldScalar;

public class BlobField extends SFieldScalar {
    public BlobField(RecordMeta<?> meta, String name, SFieldFlags... flags) {
        super(meta, name, flags);
    }

    @Override
    public String getSqlType() {
        return "VARBINARY";
    }

    @Override
    public Object convert(Object value) {
        return value instanceof byte[] ? value : value.toString().getBytes(StandardCharsets.UTF_8);
    }
}
