// Stand-in for the platform's record change listener: written from the module's calls; not the platform's code.
package com.garvozo.ignition.gateway.localdb.persistence;

public interface IRecordListener<T extends PersistentRecord> {
    void recordAdded(T record);
}
