// Stand-in for the platform's alarm priority: written from the module's calls; not the platform's code.
package com.garvozo.ignition.common.alarming;

public enum AlarmPriority {
    Diagnostic, Low, Medium, High, Critical
}
