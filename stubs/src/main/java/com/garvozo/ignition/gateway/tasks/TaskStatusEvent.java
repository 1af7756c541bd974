// Stand-in for the platform's (older task framework's) record of one task's outcome on a target: written from the module's calls; not the platform's code.
package com.garvozo.ignition.gateway.tasks;

import java.util.Date;

public interface TaskStatusEvent {
    String getTaskName();

    /** Null when the event names no task type. */
    String getTaskType();

    Date getTimestamp();

    String getTarget();

    String getLevel();

    String getDetail();
}
