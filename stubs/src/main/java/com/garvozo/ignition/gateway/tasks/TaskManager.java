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

    /** Null if no type of that owner and id is registered. */
    public TaskType getType(String ownerId, String typeId) {
        return types.get(ownerId + "/" + typeId);
    }

    public List<TaskStatus> getTaskStatus() {
        return new ArrayList<>(statuses);
    }
}
