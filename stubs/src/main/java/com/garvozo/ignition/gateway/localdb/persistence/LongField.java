// Stand-in for the platform's long integer column: written from the module's calls; not the platform's code.
package com.garvozo.ignition.gateway.localdb.persistence;

import simpleorm.dataset.SFieldFlags;
import simpleorm.dataset.SFieldScalar;

public class LongField extends SFieldScalar {
    public LongField(RecordMeta<?> meta, String name, SFieldFlags... flags) {
        super(meta, name, flags);
    }

    public LongField setDefault(long value) {
        putUserProperty(PersistentRecord.DEFAULT_VALUE, value);
        return this;
    }

    @Override
    public String getSqlType() {
        return "BIGINT";
    }

    @Override
    public Object convert(Object value) {
        return value instanceof Number n ? Long.valueOf(n.longValue()) : Long.valueOf(value.toString().trim());
    }
}
