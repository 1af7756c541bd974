// Stand-in for the platform's record change listener: written from the module's calls; not the platform's code.
package com.garvozo.ignition.gateway.localdb.persistence;

import com.garvozo.ignition.gateway.web.models.KeyValue;

public interface IRecordListener<T extends PersistentRecord> {
    void recordAdded(T record);

    default void recordUpdated(T record) {
    }

    default void recordDeleted(KeyValue key) {
    }
}
