/*
 * Tracks one task run in memory. Identity fields are fixed at construction; start time, state,
 * previous state, progress message, completion percent and a saved suspend state are mutable.
 * Callers read progress through the TaskStatus interface, and the runner updates it through the
 * setters. Because the class is Serializable, every field it holds, including the TaskType and
 * TaskStateModel, must be serializable before an instance can be written.
 */
package com.garvozo.eam.gateway.tasks;

import com.garvozo.eam.gateway.tasks.api.Task;
import com.garvozo.eam.gateway.tasks.api.TaskState;
import com.garvozo.eam.gateway.tasks.api.TaskStatus;
import com.garvozo.eam.gateway.tasks.api.TaskType;

import java.io.Serializable;
import java.util.Date;
import java.util.Optional;
import java.util.UUID;

public class PersistentTaskExecution implements TaskStatus, Serializable
{
    UUID id;
    Long taskRecordId;
    TaskType type;
    String name;
    boolean deleteAfterCompletion;

    Date startDate = null;
    TaskState previousState = null;
    /**
     * A new execution starts Scheduled, with an empty message, 0% done, and no start time or
     * previous state.
     */
    TaskState currentState = TaskState.Scheduled;
    String currentMessage = "";
    double currentPct = 0;
    Task.TaskStateModel suspendState = null;
    boolean isForced;


    public PersistentTaskExecution(UUID id, TaskType type, boolean deleteAfterCompletion, Long taskRecordId, String taskName, boolean isForced)

    {
        this.id = id;
        this.taskRecordId = taskRecordId;
        this.name = taskName;
        this.type = type;
        this.deleteAfterCompletion = deleteAfterCompletion;
        this.isForced = isForced;
    }

    public Long getId()
    {
        return taskRecordId;
    }

    @Override
    public TaskType getTaskType()
    {
        return type;
    }

    @Override
    public String getName()
    {
        return name;
    }

    @Override
    public boolean deleteAfterCompletion()
    {
        return deleteAfterCompletion;
    }

    @Override
    public boolean isForced()
    {
        return isForced;
    }

    @Override
    public String getCurrentMessage()
    {
        return currentMessage;
    }

    public void setCurrentMessage(String currentMessage)
    {
        this.currentMessage = currentMessage;
    }

    @Override
    public double getCurrentCompletionPercent()
    {
        return currentPct;
    }

    public void setCompletionPercent(double completePct)
    {
        this.currentPct = completePct;
    }

    @Override
    public Date getStartTime()
    {
        return startDate;
    }

    public void setStartTime(Date startDate)
    {
        this.startDate = startDate;
    }

    @Override
    public TaskState getState()
    {
        return currentState;
    }

    /**
     * The method is protected, so state changes come from this class, its subclasses or its
     * package. It does not touch previousState, so callers must record the old state through
     * setPreviousState themselves before switching.
     */
    protected void setState(TaskState state)
    {
        currentState = state;
    }

    @Override
    public Optional<TaskState> getPreviousState() {
        return Optional.ofNullable(previousState);
    }

    public void setPreviousState(TaskState state) {
        previousState = state;
    }

    public Task.TaskStateModel getSuspendState()
    {
        return suspendState;
    }

    public void setSuspendState(Task.TaskStateModel state)
    {
        suspendState = state;
    }

}
