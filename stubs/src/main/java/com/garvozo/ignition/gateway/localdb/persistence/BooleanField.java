// Stand-in for the platform's boolean column: written from the module's calls; not the platform's code.
package com.garvozo.ignition.gateway.localdb.persistence;

import simpleorm.dataset.SFieldFlags;
import simpleorm.dataset.SFieldScalar;

public class BooleanField extends SFieldScalar {
    public BooleanField(RecordMeta<?> meta, String name, SFieldFlags... flags) {
        super(meta, name, flags);
    }

    public BooleanField setDefault(boolean value) {
        putUserProperty(PersistentRecord.DEFAULT_VALUE, value);
        return this;
    }

    @Override
    public String getSqlType() {
        return "BOOLEAN";
    }

    @Override
    public Object convert(Object value) {
        if (value instanceof Number n) {
            return n.intValue() != 0;
        }
        return value instanceof Boolean ? value : Boolean.valueOf(value.toString().trim());
    }
}
