/*
 * Maps the eamtasksettings table, whose primary key ProfileId also links each row to a
 * GatewayTaskRecord. Its static fields register their columns on META when the class loads, and
 * getMeta returns that descriptor.
 */
package com.garvozo.eam.gateway.tasks;

import com.garvozo.ignition.gateway.localdb.persistence.BlobField;
import com.garvozo.ignition.gateway.localdb.persistence.LongField;
import com.garvozo.ignition.gateway.localdb.persistence.PersistentRecord;
import com.garvozo.ignition.gateway.localdb.persistence.RecordMeta;
import com.garvozo.ignition.gateway.localdb.persistence.ReferenceField;
import com.garvozo.ignition.gateway.localdb.persistence.StringField;

import simpleorm.dataset.SFieldFlags;
import simpleorm.dataset.SFieldScalar;

public class BasicEAMTaskSettingsRecord extends PersistentRecord
{
    public static final RecordMeta<BasicEAMTaskSettingsRecord> META = new RecordMeta<>(BasicEAMTaskSettingsRecord.class, "eamtasksettings");

    public static final LongField ProfileId = new LongField(META, "profileid", SFieldFlags.SMANDATORY, SFieldFlags.SPRIMARY_KEY);
    /**
     * ProfileId is both the primary key and the foreign key, so there is at most one settings row
     * per task record.
     */
    public static final ReferenceField<GatewayTaskRecord> Profile =
            new ReferenceField<>(META, GatewayTaskRecord.META, "profile", new SFieldScalar[]{ProfileId});
    public static final StringField TargetGateways = new StringField(META, "targetGateways");
    public static final StringField TargetGroups = new StringField(META, "targetGroups");

    /**
     * The length cap is 1024 × 1024 = 1,048,576.
     */
    public static final StringField Data = new StringField(META, "data", (int) (1024.0 * 1024.0));
    public static final BlobField BlobData = new BlobField(META, "blobData");

    @Override
    public RecordMeta<?> getMeta()
    {
        return META;
    }
}
