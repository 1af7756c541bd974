// Stand-in for the platform's reference to another table's row through key columns: written from the module's calls; not the platform's code.
package com.garvozo.ignition.gateway.localdb.persistence;

import simpleorm.dataset.SFieldReference;
import simpleorm.dataset.SFieldScalar;

public class ReferenceField<T extends PersistentRecord> extends SFieldReference<T> {
    public ReferenceField(RecordMeta<?> meta, RecordMeta<T> referencedMeta, String name, SFieldScalar... keyFields) {
        super(meta, referencedMeta, name, keyFields);
    }
}
