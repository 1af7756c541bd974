// Stand-in for the platform's table description for persistent records: written from the module's calls; not the platform's code.
package com.garvozo.ignition.gateway.localdb.persistence;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import com.garvozo.ignition.gateway.web.models.KeyValue;
import simpleorm.dataset.SRecordMeta;

public class RecordMeta<T extends PersistentRecord> extends SRecordMeta<T> {
    private final List<IRecordListener<T>> listeners = new CopyOnWriteArrayList<>();
    private String nounKey;
    private String nounPluralKey;

    public RecordMeta(Class<T> recordClass, String tableName) {
        super(recordClass, tableName);
    }

    public RecordMeta<T> setNounKey(String key) {
        this.nounKey = key;
        return this;
    }

    public RecordMeta<T> setNounPluralKey(String key) {
        this.nounPluralKey = key;
        return this;
    }

    public void addRecordListener(IRecordListener<T> listener) {
        listeners.add(listener);
    }

    public void removeRecordListener(IRecordListener<T> listener) {
        listeners.remove(listener);
    }

    void fireAdded(PersistentRecord record) {
        listeners.forEach(l -> l.recordAdded(getRecordClass().cast(record)));
    }

    void fireUpdated(PersistentRecord record) {
        listeners.forEach(l -> l.recordUpdated(getRecordClass().cast(record)));
    }

    void fireDeleted(KeyValue key) {
        listeners.forEach(l -> l.recordDeleted(key));
    }

    /** RECORD_NOUN_KEY and RECORD_NOUN_PLURAL_KEY give the noun keys set above. */
    @Override
    public Object getUserProperty(String key) {
        return "RECORD_NOUN_KEY".equals(key) ? nounKey : "RECORD_NOUN_PLURAL_KEY".equals(key) ? nounPluralKey : null;
    }
}
