// Stand-in for the platform's alarm mode: written from the module's calls; not the platform's code.
package com.garvozo.ignition.common.alarming.config;

/** AnyChange: a change of the evaluated value makes the alarm active. */
public enum AlarmMode {
    AnyChange
}
