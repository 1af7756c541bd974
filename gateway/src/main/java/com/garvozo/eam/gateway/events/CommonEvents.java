/*
 * Holds the category names and the predefined EventId constants for task and agent events, each
 * pairing one of the categories with a type string such as "started".
 */
package com.garvozo.eam.gateway.events;

public class CommonEvents {

    public static final String CAT_AGENT = "agent";
    public static final String CAT_TASK = "task";
    public static final String CAT_METRIC = "metric";

    public static final EventId TASK_STARTED = new EventId(CAT_TASK, "started");
    public static final EventId TASK_COMPLETED = new EventId(CAT_TASK, "completed");

    /**
     * Every agent event shares CAT_AGENT, so they differ only by their type string.
     */
    public static final EventId AGENT_CONNECTED = new EventId(CAT_AGENT, "connected");
    public static final EventId AGENT_DISCONNECTED = new EventId(CAT_AGENT, "disconnected");
    public static final EventId AGENT_ACTIVITY_MONITOR = new EventId(CAT_AGENT, "activity_monitor");
    public static final EventId AGENT_SYSTEM_BOOT = new EventId(CAT_AGENT, "system_boot");
}
