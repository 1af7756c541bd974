// Stand-in for the platform's timestamp column: written from the module's calls; not the platform's code.
package com.garvozo.ignition.gateway.localdb.persistence;

import java.sql.Timestamp;
import java.util.Date;

import simpleorm.dataset.SFieldFlags;
import simpleorm.dataset.SFieldScalar;

public class DateField extends SFieldScalar {
    public DateField(RecordMeta<?> meta, String name, SFieldFlags... flags) {
        super(meta, name, flags);
    }

    @Override
    public String getSqlType() {
        return "TIMESTAMP";
    }

    @Override
    public Object convert(Object value) {
        if (value instanceof Timestamp) {
            return value;
        }
        if (value instanceof Date d) {
            return new Timestamp(d.getTime());
        }
        return value instanceof Number n ? new Timestamp(n.longValue()) : Timestamp.valueOf(value.toString());
    }
}
