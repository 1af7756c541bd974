package com.garvozo.eam.gateway.tasks;

public enum ScheduleMode {
    /**
     * Run the task immediately.
     */
    Immediate,

    /**
     * Run the task at the scheduled time.
     */
    AtTime,

    /**
     * Run the task after a delay.
     */
    AtDelay,

    /**
     * Run the task on a schedule.
     */
    Scheduled,

    /**
     * Run the task on demand.
     */
    OnDemand;

    public boolean isScheduled () {
        // Immediate and OnDemand are not scheduled; the other modes wait for a time, delay or
        // schedule.
        return this == AtDelay || this == AtTime || this == Scheduled;
    }
}
