// Stand-in for the platform's (older task framework's) stored task: written from the module's calls; not the platform's code.
package com.garvozo.ignition.gateway.tasks;

import com.garvozo.ignition.gateway.localdb.persistence.EnumField;
import com.garvozo.ignition.gateway.localdb.persistence.IdentityField;
import com.garvozo.ignition.gateway.localdb.persistence.PersistentRecord;
import com.garvozo.ignition.gateway.localdb.persistence.RecordMeta;
import com.garvozo.ignition.gateway.localdb.persistence.StringField;

public class GatewayTaskRecord extends PersistentRecord {
    public static final RecordMeta<GatewayTaskRecord> META = new RecordMeta<>(GatewayTaskRecord.class, "GATEWAYTASKS");
    public static final IdentityField ID = new IdentityField(META);
    public static final StringField Name = new StringField(META, "Name");
    public static final StringField OwnerId = new StringField(META, "OwnerId");
    public static final StringField TaskId = new StringField(META, "TaskId");
    public static final EnumField<ScheduleMode> Mode = new EnumField<>(META, "Mode", ScheduleMode.class);
    public static final StringField Schedule = new StringField(META, "Schedule");

    @Override
    public RecordMeta<?> getMeta() {
        return META;
    }

    public String getName() {
        return getString(Name);
    }

    public String getOwnerId() {
        return getString(OwnerId);
    }

    public String getTaskId() {
        return getString(TaskId);
    }

    public ScheduleMode getMode() {
        return getEnum(Mode);
    }

    public String getSchedule() {
        return getString(Schedule);
    }
}
