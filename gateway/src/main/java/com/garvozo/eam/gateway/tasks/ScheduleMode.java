/*
 * Lists how a task is triggered; isScheduled marks the three timed modes: AtDelay, AtTime and
 * Scheduled.
 */
package com.garvozo.eam.gateway.tasks;

public enum ScheduleMode
{
    Immediate,
    AtTime,
    AtDelay,
    Scheduled,
    SuspendedByFailover,
    OnDemand;

    public boolean isScheduled() {
        return (this == ScheduleMode.AtDelay || this == ScheduleMode.AtTime || this == ScheduleMode.Scheduled);
    }
}
