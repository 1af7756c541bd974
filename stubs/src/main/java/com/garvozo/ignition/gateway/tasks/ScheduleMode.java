// Stand-in for the platform's (older task framework's) schedule modes: written from the module's calls; not the platform's code.
package com.garvozo.ignition.gateway.tasks;

public enum ScheduleMode {
    Immediate, OnDemand, AtDelay, AtTime, Scheduled
}
