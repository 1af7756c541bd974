// Stand-in for the platform's module states: written from the module's calls; not the platform's code.
package com.garvozo.ignition.gateway.model;

public enum ModuleState {
    LOADED, ACTIVE, FAULTED, STOPPED
}
