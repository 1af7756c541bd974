/*
 * Lifecycle states of a task, grouped by two predicates into finished and currently active.
 */
package com.garvozo.eam.gateway.tasks.api;

public enum TaskState
{
    Scheduled,
    Running,
    Stopped,
    Suspended,
    Waiting,
    Cancelled,
    Completed,
    Errored,
    Unknown;

    /**
     * Only Cancelled and Completed count as terminal; Errored and Unknown do not.
     */
    public boolean isTerminal()
    {
        return this == Cancelled || this == Completed;
    }


    public boolean isCurrent()
    {
        return this == Running || this == Stopped || this == Suspended || this == Waiting;
    }

}
