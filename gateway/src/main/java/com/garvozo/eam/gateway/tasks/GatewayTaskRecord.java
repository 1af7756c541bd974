/*
 * Maps the gatewaytaskrecord table, where each row is one task. Name and type are mandatory; the
 * other columns hold owner and task ids, forced and suspended flags, schedule mode and text, an
 * optional parent id, failure data, an attempt counter and a migration flag. Static fields
 * register their columns on META when the class loads, and the accessors wrap the typed getters
 * and setters inherited from PersistentRecord. A row counts as failed whenever its failure text is
 * non-blank, so writing FailData is how the error state is entered and left.
 */
package com.garvozo.eam.gateway.tasks;

import com.garvozo.ignition.gateway.localdb.persistence.BooleanField;
import com.garvozo.ignition.gateway.localdb.persistence.EnumField;
import com.garvozo.ignition.gateway.localdb.persistence.IdentityField;
import com.garvozo.ignition.gateway.localdb.persistence.IntField;
import com.garvozo.ignition.gateway.localdb.persistence.LongField;
import com.garvozo.ignition.gateway.localdb.persistence.PersistentRecord;
import com.garvozo.ignition.gateway.localdb.persistence.RecordMeta;
import com.garvozo.ignition.gateway.localdb.persistence.StringField;

import org.apache.commons.lang3.StringUtils;

import simpleorm.dataset.SFieldFlags;

public class GatewayTaskRecord extends PersistentRecord
{
    public static final RecordMeta<GatewayTaskRecord> META = new RecordMeta<>(GatewayTaskRecord.class, "gatewaytaskrecord");
    public static final IdentityField ID = new IdentityField(META);

    public static final StringField NAME = new StringField(META, "name", SFieldFlags.SDESCRIPTIVE, SFieldFlags.SMANDATORY);
    public static final StringField Type = new StringField(META, "Type", SFieldFlags.SMANDATORY);

    public static final StringField OWNERID = new StringField(META, "ownerid");
    public static final StringField TASKID = new StringField(META, "taskid");

    public static final BooleanField IS_FORCED = new BooleanField(META, "isforced");

    public static final BooleanField IS_SUSPENDED = new BooleanField(META, "suspended");

    /**
     * Holds a ScheduleMode constant; ScheduleMode.isScheduled tells which modes are timed.
     */
    public static final EnumField<ScheduleMode> MODE = new EnumField<>(META, "mode", ScheduleMode.class);

    public static final StringField SCHEDULE = new StringField(META, "schedule");
    public static final LongField PARENT_ID = new LongField(META, "parentid");

    public static final StringField FailData = new StringField(META, "faildata");

    /**
     * New rows start at 0 attempts and with Migrated false unless set otherwise.
     */
    public static final IntField AttemptCount = new IntField(META, "attempts").setDefault(0);

    public static final BooleanField Migrated = new BooleanField(META, "Migrated").setDefault(false);

    @Override
    public RecordMeta<GatewayTaskRecord> getMeta()
    {
        return META;
    }

    public Long getId()
    {
        return getLong(ID);
    }

    public String getType()
    {
        return getString(Type);
    }

    public String getName()
    {
        return getString(NAME);
    }

    public void setName(String value)
    {
        setString(NAME, value);
    }

    public String getOwnerId()
    {
        return getString(OWNERID);
    }

    public void setOwnerId(String value)
    {
        setString(OWNERID, value);
    }

    public String getTaskId()
    {
        return getString(TASKID);
    }

    public void setTaskId(String value)
    {
        setString(TASKID, value);
    }

    public ScheduleMode getMode()
    {
        return getEnum(MODE);
    }

    public void setMode(ScheduleMode mode)
    {
        setEnum(MODE, mode);
    }

    public String getSchedule()
    {
        return getString(SCHEDULE);
    }

    public void setSchedule(String value)
    {
        setString(SCHEDULE, value);
    }

    public Long getParentId()
    {
        // An unset column is reported as null rather than passed to getLong, so callers can tell
        // "no parent" apart from a numeric id.
        if (isEmpty(PARENT_ID))
            return null;

        return getLong(PARENT_ID);
    }

    public void setParentId(Long parentId)
    {
        setLong(PARENT_ID, parentId);
    }

    public boolean isForced()
    {
        return getBoolean(IS_FORCED);
    }

    public void setForced(boolean isForced)
    {
        setBoolean(IS_FORCED, isForced);
    }

    public boolean isSuspended()
    {
        return getBoolean(IS_SUSPENDED);
    }

    public void setSuspended(boolean isSuspended)
    {
        setBoolean(IS_SUSPENDED, isSuspended);
    }

    public String getFailData()
    {
        return getString(FailData);
    }

    /**
     * Storing blank text clears the error state reported by taskInErrorState, and non-blank text
     * sets it.
     */
    public void setFailData(String failData) {
        setString(FailData, failData);
    }

    public boolean taskInErrorState()
    {
        // Null, empty and whitespace-only text all mean no error: for example, "  " gives false
        // and "timeout" gives true.
        return StringUtils.isNotBlank(getString(FailData));
    }

}
