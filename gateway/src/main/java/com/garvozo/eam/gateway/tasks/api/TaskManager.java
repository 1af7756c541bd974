/*
 * Gateway-side registry and controller for tasks: it registers task types, reports status and
 * status events, suspends, resumes, cancels, deletes or forces tasks, and exposes the directory
 * that holds task data. The string constants name the on-disk directories and file pattern, and
 * the keys used inside retry records.
 */
package com.garvozo.eam.gateway.tasks.api;

import com.garvozo.eam.gateway.tasks.ScheduledTaskStatus;
import com.garvozo.eam.gateway.tasks.TaskManagerImpl;
import com.garvozo.eam.gateway.tasks.TaskStatusEvent;
import com.garvozo.ignition.common.gson.JsonArray;

import java.io.IOException;
import java.nio.file.Path;
import java.util.List;

import org.jetbrains.annotations.NotNull;

public interface TaskManager
{
    public String TASKS_DIR = "eam-tasks";

    public String TASKS_RETRY_DIR = "retry";

    public String TASKS_HISTORY_DIR = "history";

    /**
     * Format pattern for a task's data file name, filled with one string, e.g. a task named
     * nightly gives nightly.tsk.
     */
    public String TASK_DATAFILE = "%s.tsk";

    /**
     * This constant and the next three are the keys a retry record uses for the task name, attempt
     * count, last error message and failed server ids.
     */
    public String RETRY_TASKNAME = "taskName";

    public String RETRY_ATTEMPT_COUNT = "attemptCount";

    public String RETRY_LAST_ERR_MSG = "error";

    public String RETRY_FAILED_SERVER_IDS = "failedServerIds";

    List<ScheduledTaskStatus> getTaskStatus();

    List<TaskStatusEvent> getAllTaskStatusEvents();

    /**
     * Declared not-null, so callers can iterate the result without a null check, even for a task
     * name with no events.
     */
    @NotNull
    List<TaskStatusEvent> getTaskStatusEvents(String taskName);

    JsonArray getRetryTasks() throws IOException;

    void registerTaskType(TaskType type);

    void unregisterTaskType(TaskType type);

    List<TaskType> getRegisteredTypes(boolean includePrivate);

    TaskType getType(String ownerName, String typeName);

    boolean suspendTask(String taskName);

    boolean resumeTask(String taskName) throws IOException;

    boolean cancelTask(String taskName);

    void deleteTask(String taskName);

    boolean forceImmediateExecution(String taskName, String taskOwner, boolean isRetry)
            throws IOException, TaskManagerImpl.ForcedTaskExistsException;

    Path getTaskDataDir();
}
