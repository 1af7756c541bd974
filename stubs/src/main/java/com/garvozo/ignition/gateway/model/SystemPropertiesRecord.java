// Stand-in for the platform's system properties record: written from the module's calls; not the platform's code.
package com.garvozo.ignition.gateway.model;

import com.garvozo.ignition.gateway.localdb.persistence.IdentityField;
import com.garvozo.ignition.gateway.localdb.persistence.PersistentRecord;
import com.garvozo.ignition.gateway.localdb.persistence.RecordMeta;
import com.garvozo.ignition.gateway.localdb.persistence.StringField;

public class SystemPropertiesRecord extends PersistentRecord {
    public static final RecordMeta<SystemPropertiesRecord> META = new RecordMeta<>(SystemPropertiesRecord.class, "SYSPROPS");
    public static final IdentityField Id = new IdentityField(META);
    public static final StringField SystemName = new StringField(META, "SystemName");

    @Override
    public RecordMeta<?> getMeta() {
        return META;
    }

    public String getSystemName() {
        return getString(SystemName);
    }
}
