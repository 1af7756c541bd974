/*
 * Describes the outcome of one finished task run: id, name, target, result level, optional detail,
 * type, and start and end times. The public constructor stamps the end time at creation, and
 * taskStart defaults to the moment the object is built, so both dates are non-null until a setter
 * replaces them. toJson and fromJson convert to and from a flat JSON object, writing dates as
 * epoch milliseconds. fromJson goes through the private no-argument constructor and fills every
 * field itself.
 */
package com.garvozo.eam.gateway.tasks;

import com.garvozo.ignition.common.gson.JsonElement;
import com.garvozo.ignition.common.gson.JsonObject;

import java.io.Serializable;
import java.util.Date;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class TaskStatusEvent implements Serializable {

    private String taskId;
    private String taskName;
    private Date taskEnd;
    private String target;
    private TaskStatusEvent.Level level;
    @Nullable
    private String detail;
    private String taskType;
    private Date taskStart = new Date();

    /**
     * The result category is serialised by constant name, so renaming a constant breaks reading
     * JSON that was already written.
     */
    public enum Level {
        Success,
        Warning,
        Canceled,
        Failed
    }

    /**
     * Used only by fromJson.
     */
    private TaskStatusEvent() {}

    public TaskStatusEvent(String taskId) {
        this.taskId = taskId;
        this.taskEnd = new Date();
    }

    public String getTaskId() {
        return taskId;
    }

    public String getTaskName() {
        return taskName;
    }

    public void setTaskName(String taskName) {
        this.taskName = taskName;
    }

    public Date getTaskEnd() {
        return taskEnd;
    }

    public void setTaskEnd(Date taskEnd) {
        this.taskEnd = taskEnd;
    }

    public String getTarget() {
        return target;
    }

    public void setTarget(String target) {
        this.target = target;
    }

    public TaskStatusEvent.Level getLevel() {
        return level;
    }

    public void setLevel(TaskStatusEvent.Level level) {
        this.level = level;
    }

    @Nullable
    public String getDetail() {
        return detail;
    }

    public void setDetail(String detail) {
        this.detail = detail;
    }

    public String getTaskType() {
        return taskType;
    }

    public void setTaskType(String taskType) {
        this.taskType = taskType;
    }

    public void setTaskStart(Date taskStart) {
        this.taskStart = taskStart;
    }

    @NotNull
    public Date getTaskStart() {
        return taskStart;
    }

    /**
     * Every property is written even when its value is null, so fromJson finds each key present as
     * JSON null rather than missing.
     */
    public JsonObject toJson() {
        JsonObject jsonObject = new JsonObject();
        jsonObject.addProperty("taskId", taskId);
        jsonObject.addProperty("taskName", taskName);
        jsonObject.addProperty("target", target);
        jsonObject.addProperty("level", level.name());
        jsonObject.addProperty("detail", detail);
        jsonObject.addProperty("taskType", taskType);
        jsonObject.addProperty("taskStart", taskStart.getTime());
        jsonObject.addProperty("taskEnd", taskEnd.getTime());
        return jsonObject;
    }

    public static TaskStatusEvent fromJson(JsonObject jsonObject) {
        TaskStatusEvent evt = new TaskStatusEvent();
        evt.taskId = jsonObject.get("taskId").getAsString();
        evt.taskName = jsonObject.get("taskName").getAsString();
        evt.target = jsonObject.get("target").getAsString();
        // valueOf is exact and case-sensitive: "Success" parses, but "success" throws
        // IllegalArgumentException.
        evt.level = Level.valueOf(jsonObject.get("level").getAsString());
        JsonElement detail = jsonObject.get("detail");
        // detail and taskType (absent from migrated older events) may be JSON null, and then stay null.
        if (!detail.isJsonNull()) {
            evt.detail = detail.getAsString();
        }
        JsonElement taskType = jsonObject.get("taskType");
        evt.taskType = taskType.isJsonNull() ? null : taskType.getAsString();
        // Epoch milliseconds are turned back into Dates; for example, 1000 gives one second after
        // the epoch.
        evt.taskStart = new Date(jsonObject.get("taskStart").getAsLong());
        evt.taskEnd = new Date(jsonObject.get("taskEnd").getAsLong());
        return evt;
    }
}
