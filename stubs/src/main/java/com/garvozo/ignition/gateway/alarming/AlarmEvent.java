// Stand-in for the platform's alarm event: written from the module's calls; not the platform's code.
package com.garvozo.ignition.gateway.alarming;

import java.util.Date;
import java.util.UUID;

import com.garvozo.ignition.common.QualifiedPath;
import com.garvozo.ignition.common.alarming.AlarmPriority;

/** One occurrence of an alarm: active from activeTime until it is cleared. */
public class AlarmEvent {
    private final UUID id = UUID.randomUUID();
    private final QualifiedPath source;
    private final String name;
    private final String displayPath;
    private final AlarmPriority priority;
    private final Object value;
    private final Date activeTime = new Date();
    private volatile Date clearedTime;

    public AlarmEvent(QualifiedPath source, String name, String displayPath, AlarmPriority priority, Object value) {
        this.source = source;
        this.name = name;
        this.displayPath = displayPath;
        this.priority = priority;
        this.value = value;
    }

    public UUID getId() {
        return id;
    }

    public QualifiedPath getSource() {
        return source;
    }

    public String getName() {
        return name;
    }

    public String getDisplayPath() {
        return displayPath;
    }

    public AlarmPriority getPriority() {
        return priority;
    }

    public Object getValue() {
        return value;
    }

    public Date getActiveTime() {
        return activeTime;
    }

    public Date getClearedTime() {
        return clearedTime;
    }

    public boolean isActive() {
        return clearedTime == null;
    }

    public void clear() {
        if (clearedTime == null) {
            clearedTime = new Date();
        }
    }

    @Override
    public String toString() {
        return (isActive() ? "ACTIVE " : "CLEARED ") + priority + " " + displayPath + " (" + source + "/" + name + ")";
    }
}
