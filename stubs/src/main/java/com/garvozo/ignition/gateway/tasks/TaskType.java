// Stand-in for the platform's (older task framework's) task type: written from the module's calls; not the platform's code.
package com.garvozo.ignition.gateway.tasks;

public interface TaskType {
    String ownerId();

    Object getTypeName();

    boolean canSuspend();

    boolean canCancel();
}
