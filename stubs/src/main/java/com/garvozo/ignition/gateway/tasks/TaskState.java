// Stand-in for the platform's (older task framework's) task states: written from the module's calls; not the platform's code.
package com.garvozo.ignition.gateway.tasks;

public enum TaskState {
    Running(true), Scheduled(false), Waiting(true), Suspended(true);

    private final boolean current;

    TaskState(boolean current) {
        this.current = current;
    }

    /** A task in a current state has started and not yet finished. */
    public boolean isCurrent() {
        return current;
    }
}
