// Stand-in for the platform's persistence interface over the gateway's internal (H2) database: written from the module's calls; not the platform's code.
package com.garvozo.ignition.gateway.localdb.persistence;

import com.garvozo.ignition.gateway.localdb.DBInterface;
import java.util.List;

import com.garvozo.ignition.gateway.web.models.KeyValue;
import simpleorm.dataset.SDataSet;
import simpleorm.dataset.SQuery;
import simpleorm.dataset.SRecordInstance;

public class PersistenceInterface {
    private final DBInterface db;

    public PersistenceInterface(DBInterface db) {
        this.db = db;
    }

    public PersistenceSession getSession() {
        return new PersistenceSession(db);
    }

    public <T extends PersistentRecord> T createNew(RecordMeta<T> meta) {
        return getSession().createNew(meta);
    }

    public <T extends PersistentRecord> T find(RecordMeta<T> meta, Object... keys) {
        return getSession().find(meta, keys);
    }

    public <T extends SRecordInstance> T queryOne(SQuery<T> query) {
        return getSession().queryOne(query);
    }

    public void save(PersistentRecord record) {
        getSession().save(record);
    }

    public void notifyRecordAdded(PersistentRecord record) {
        record.getMeta().fireAdded(record);
    }

    public <T extends SRecordInstance> List<T> query(SQuery<T> query) {
        return getSession().query(query);
    }

    /** A session that commits the records of this data set. */
    public PersistenceSession getSession(SDataSet dataSet) {
        return new PersistenceSession(db, dataSet);
    }

    public void notifyRecordUpdated(PersistentRecord record) {
        record.getMeta().fireUpdated(record);
    }

    public void notifyRecordDeleted(RecordMeta<?> meta, KeyValue key) {
        meta.fireDeleted(key);
    }
}
