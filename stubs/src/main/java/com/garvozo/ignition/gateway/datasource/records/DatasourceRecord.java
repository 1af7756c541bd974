// Stand-in for the platform's stored datasource row: written from the module's calls; not the platform's code.
package com.garvozo.ignition.gateway.datasource.records;

import com.garvozo.ignition.gateway.localdb.persistence.IdentityField;
import com.garvozo.ignition.gateway.localdb.persistence.PersistentRecord;
import com.garvozo.ignition.gateway.localdb.persistence.RecordMeta;
import com.garvozo.ignition.gateway.localdb.persistence.StringField;

public class DatasourceRecord extends PersistentRecord {
    public static final RecordMeta<DatasourceRecord> META = new RecordMeta<>(DatasourceRecord.class, "DATASOURCES");
    public static final IdentityField Id = new IdentityField(META);
    public static final StringField Name = new StringField(META, "Name").setUnique(true);

    @Override
    public RecordMeta<DatasourceRecord> getMeta() {
        return META;
    }

    public long getId() {
        return getLong(Id);
    }

    public String getName() {
        return getString(Name);
    }
}
