// Stand-in for the platform's (older task framework's) status of one task: written from the module's calls; not the platform's code.
package com.garvozo.ignition.gateway.tasks;

import java.util.Date;

public interface TaskStatus {
    long getId();

    String getName();

    TaskType getTaskType();

    TaskState getState();

    boolean isOneShot();

    /** Null when the task has not started. */
    Date getStartTime();

    String getCurrentMessage();

    double getCurrentCompletionPercent();
}
