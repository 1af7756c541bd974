// Stand-in for the platform's (older task framework's) task manager: its task types and task statuses: written from the module's calls; not the platform's code.
package com.garvozo.ignition.gateway.tasks;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

public class TaskManager {
    private final Map<String, TaskType> types = new ConcurrentHashMap<>();
    private final List<TaskStatus> statuses = new CopyOnWriteArrayList<>();
    private final List<TaskStatusEvent> events = new CopyOnWriteArrayList<>();

    /** Null if no type of that owner and id is registered. */
    public TaskType getType(String ownerId, String typeId) {
        return types.get(ownerId + "/" + typeId);
    }

    public List<TaskStatus> getTaskStatus() {
        return new ArrayList<>(statuses);
    }

    public List<TaskStatusEvent> getTaskEvents() {
        return new ArrayList<>(events);
    }

    // The stand-in runs none of the older framework's tasks, so no id names one.

    public void cancelTask(long taskId) {
        throw noTask(taskId);
    }

    public void deleteTask(long taskId) {
        throw noTask(taskId);
    }

    public void suspendTask(long taskId) {
        throw noTask(taskId);
    }

    public void resumeTask(long taskId) {
        throw noTask(taskId);
    }

    private static IllegalArgumentException noTask(long taskId) {
        return new IllegalArgumentException("No task with id " + taskId);
    }
}
