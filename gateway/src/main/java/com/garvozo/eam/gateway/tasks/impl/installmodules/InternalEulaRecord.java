/*
 * Persistent record for the EULAS table. Each row has an identity key, a module ID and a CRC
 * number. The static field descriptors define the columns and their defaults, and the getters read
 * those columns.
 */
package com.garvozo.eam.gateway.tasks.impl.installmodules;

import com.garvozo.ignition.gateway.localdb.persistence.IdentityField;
import com.garvozo.ignition.gateway.localdb.persistence.LongField;
import com.garvozo.ignition.gateway.localdb.persistence.PersistentRecord;
import com.garvozo.ignition.gateway.localdb.persistence.RecordMeta;
import com.garvozo.ignition.gateway.localdb.persistence.StringField;

public class InternalEulaRecord extends PersistentRecord {
    public static final RecordMeta<InternalEulaRecord> META = new RecordMeta<>(InternalEulaRecord.class, "EULAS");
    public static final IdentityField Id = new IdentityField(META);
    /**
     * These defaults are used for a new row where no value is set.
     */
    public static final StringField ModuleId = new StringField(META, "ModuleID").setDefault("");
    public static final LongField Crc = new LongField(META, "CRC").setDefault(0L);

    @Override
    public RecordMeta<?> getMeta() {
        return META;
    }

    public long getId() {
        return getLong(Id);
    }

    public String getModuleId() {
        return getString(ModuleId);
    }

    /**
     * Returns a boxed Long, while getId unboxes the same kind of read into a primitive long.
     */
    public Long getCrc() {
        return getLong(Crc);
    }
}
