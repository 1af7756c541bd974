// Stand-in for the platform's primary key value of a record: written from the module's calls; not the platform's code.
package com.garvozo.ignition.gateway.web.models;

import java.io.Serializable;
import java.util.Arrays;

import com.garvozo.ignition.gateway.localdb.persistence.PersistentRecord;

public class KeyValue implements Serializable {
    private final Object[] values;

    public KeyValue(PersistentRecord record) {
        values = record.getMeta().getPrimaryKeyFields().stream().map(record::getObject).toArray();
    }

    public long getAsLong() {
        return ((Number) values[0]).longValue();
    }

    @Override
    public String toString() {
        return Arrays.toString(values);
    }
}
