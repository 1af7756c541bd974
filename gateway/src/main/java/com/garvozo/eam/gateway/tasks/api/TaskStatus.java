/*
 * Read-only view of one named task: its type, current and any previous state, progress text and
 * percent, start time, and forced and delete-after-completion flags.
 */
package com.garvozo.eam.gateway.tasks.api;

import java.util.Date;
import java.util.Optional;

public interface TaskStatus
{
    TaskType getTaskType();

    TaskState getState();

    Optional<TaskState> getPreviousState();

    String getName();

    String getCurrentMessage();

    double getCurrentCompletionPercent();

    Date getStartTime();

    boolean deleteAfterCompletion();

    boolean isForced();
}
