// Stand-in for the platform's (older task framework's) status of one task: written from the module's calls; not the platform's code.
package com.garvozo.ignition.gateway.tasks;

public interface TaskStatus {
    TaskType getTaskType();

    TaskState getState();
}
