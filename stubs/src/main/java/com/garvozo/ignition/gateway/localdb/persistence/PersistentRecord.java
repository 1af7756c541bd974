// Stand-in for the platform's persistent record: typed access to a row's values: written from the module's calls; not the platform's code.
package com.garvozo.ignition.gateway.localdb.persistence;

import java.sql.Timestamp;
import java.util.Date;
import java.util.List;

import simpleorm.dataset.SDataSet;
import simpleorm.dataset.SFieldMeta;
import simpleorm.dataset.SFieldScalar;
import simpleorm.dataset.SQueryMode;
import simpleorm.dataset.SRecordInstance;

public abstract class PersistentRecord extends SRecordInstance {
    /** User-property key under which a field keeps its default value. */
    public static final String DEFAULT_VALUE = "DefaultValue";

    transient PersistenceSession session;
    transient boolean persisted;

    @Override
    public abstract RecordMeta<?> getMeta();

    public String getString(SFieldMeta field) {
        Object v = getObject(field);
        return v == null ? null : v.toString();
    }

    public void setString(SFieldMeta field, String value) {
        setObject(field, value);
    }

    public int getInt(SFieldMeta field) {
        Object v = getObject(field);
        return v == null ? 0 : ((Number) v).intValue();
    }

    public void setInt(SFieldMeta field, int value) {
        setObject(field, value);
    }

    public long getLong(SFieldMeta field) {
        Object v = getObject(field);
        return v == null ? 0L : ((Number) v).longValue();
    }

    public void setLong(SFieldMeta field, Long value) {
        setObject(field, value);
    }

    public boolean getBoolean(SFieldMeta field) {
        return Boolean.TRUE.equals(getObject(field));
    }

    public void setBoolean(SFieldMeta field, boolean value) {
        setObject(field, value);
    }

    public byte[] getBytes(SFieldMeta field) {
        return (byte[]) getObject(field);
    }

    public void setBytes(SFieldMeta field, byte[] value) {
        setObject(field, value);
    }

    public <E extends Enum<E>> E getEnum(EnumField<E> field) {
        return field.getEnumClass().cast(getObject(field));
    }

    public <E extends Enum<E>> void setEnum(EnumField<E> field, E value) {
        setObject(field, value);
    }

    public Timestamp getTimestamp(SFieldMeta field) {
        return (Timestamp) getObject(field);
    }

    public void setDate(SFieldMeta field, Date value) {
        setObject(field, value);
    }

    public Object getRawArrayValue(SFieldMeta field) {
        return getObject(field);
    }

    public boolean isEmpty(SFieldMeta field) {
        Object v = getObject(field);
        return v == null || "".equals(v);
    }

    public void setEmpty(SFieldMeta field) {
        setObject(field, null);
    }

    public void setReference(ReferenceField<?> field, PersistentRecord target) {
        List<SFieldScalar> keys = field.getForeignKeyFields();
        List<SFieldScalar> targetKeys = field.getReferencedRecordMeta().getPrimaryKeyFields();
        for (int i = 0; i < keys.size(); i++) {
            setObject(keys.get(i), target == null ? null : target.getObject(targetKeys.get(i)));
        }
    }

    public <T extends PersistentRecord> T findReference(ReferenceField<T> field, SQueryMode mode) {
        List<SFieldScalar> keys = field.getForeignKeyFields();
        Object[] values = new Object[keys.size()];
        for (int i = 0; i < values.length; i++) {
            values[i] = getObject(keys.get(i));
            if (values[i] == null) {
                return null;
            }
        }
        return session == null ? null : session.find((RecordMeta<T>) field.getReferencedRecordMeta(), values);
    }

    /** Deletes the record's row now; a later save of this record changes nothing. */
    public void deleteRecord() {
        if (persisted && session != null) {
            session.delete(this);
        }
    }

    public SDataSet getDataSet() {
        return new SDataSet(this);
    }
}
