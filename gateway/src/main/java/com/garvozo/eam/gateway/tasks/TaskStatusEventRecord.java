/*
 * Maps the TaskEventLog table, one row per task outcome, and converts between rows and
 * TaskStatusEvent objects. setFrom copies an event into the columns, storing both times as epoch
 * milliseconds, and getEvent rebuilds an event from those columns. No task id column is written or
 * read, so a rebuilt event always carries a null id.
 */
package com.garvozo.eam.gateway.tasks;

import com.garvozo.ignition.gateway.localdb.persistence.EnumField;
import com.garvozo.ignition.gateway.localdb.persistence.IdentityField;
import com.garvozo.ignition.gateway.localdb.persistence.LongField;
import com.garvozo.ignition.gateway.localdb.persistence.PersistentRecord;
import com.garvozo.ignition.gateway.localdb.persistence.RecordMeta;
import com.garvozo.ignition.gateway.localdb.persistence.StringField;

import java.util.Date;

public class TaskStatusEventRecord  extends PersistentRecord
{
    public static final RecordMeta<TaskStatusEventRecord> META = new RecordMeta<>(TaskStatusEventRecord.class, "TaskEventLog");
    public static final IdentityField Id = new IdentityField(META);

    public static final StringField TaskName = new StringField(META, "taskName");
    public static final LongField Timestamp = new LongField(META, "timestamp");           //Timestamp at which the task ended
    public static final EnumField<TaskStatusEvent.Level> Level = new EnumField<>(META, "level", TaskStatusEvent.Level.class);
    public static final StringField Target = new StringField(META, "target");
    public static final StringField Message = new StringField(META, "message");
    public static final StringField Detail = new StringField(META, "detail");
    /**
     * The default is null, so rows written without a task type read back with a null type.
     */
    public static final StringField TaskType = new StringField(META, "taskType").setDefault(null);
    public static final LongField StartTimestamp = new LongField(META, "startTime");


    @Override
    public RecordMeta<?> getMeta()
    {
        return META;
    }


    public TaskStatusEvent getEvent()
    {
        TaskStatusEvent ret = new TaskStatusEvent(null);
        ret.setTaskName(getString(TaskName));
        // Both timestamp columns must be set; for example, a Timestamp of 1000 becomes a Date one
        // second after the epoch.
        ret.setTaskEnd(new Date(getLong(Timestamp)));
        ret.setLevel(getEnum(Level));
        ret.setTarget(getString(Target));
        ret.setDetail(getString(Detail));
        ret.setTaskType(getString(TaskType));
        ret.setTaskStart(new Date(getLong(StartTimestamp)));
        return ret;
    }

    public void setFrom(TaskStatusEvent event)
    {
        setString(TaskName, event.getTaskName());
        // Both event dates must be non-null, because getTime() is called on each; the public
        // TaskStatusEvent constructor and fromJson both set them.
        setLong(Timestamp, event.getTaskEnd().getTime());
        setEnum(Level, event.getLevel());
        setString(Target, event.getTarget());
        setString(Detail, event.getDetail());
        setString(TaskType, event.getTaskType());
        setLong(StartTimestamp, event.getTaskStart().getTime());
    }
}
