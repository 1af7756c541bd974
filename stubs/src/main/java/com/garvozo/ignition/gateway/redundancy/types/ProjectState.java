// Stand-in for the platform's project compatibility with the redundant peer: written from the module's calls; not the platform's code.
package com.garvozo.ignition.gateway.redundancy.types;

public enum ProjectState {
    Unknown, Incompatible
}
