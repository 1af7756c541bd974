// Stand-in for the platform's integer column: written from the module's calls; not the platform's code.
package com.garvozo.ignition.gateway.localdb.persistence;

import simpleorm.dataset.SFieldFlags;
import simpleorm.dataset.SFieldScalar;

public class IntField extends SFieldScalar {
    public IntField(RecordMeta<?> meta, String name, SFieldFlags... flags) {
        super(meta, name, flags);
    }

    public IntField setDefault(int value) {
        putUserProperty(PersistentRecord.DEFAULT_VALUE, value);
        return this;
    }

    @Override
    public String getSqlType() {
        return "INTEGER";
    }

    @Override
    public Object convert(Object value) {
        return value instanceof Number n ? Integer.valueOf(n.intValue()) : Integer.valueOf(value.toString().trim());
    }
}
