// Stand-in for the platform's (older task framework's) task states: written from the module's calls; not the platform's code.
package com.garvozo.ignition.gateway.tasks;

public enum TaskState {
    Running
}
