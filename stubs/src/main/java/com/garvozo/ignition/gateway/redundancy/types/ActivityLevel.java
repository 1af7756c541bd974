// Stand-in for the platform's activity levels of a redundant gateway: written from the module's calls; not the platform's code.
package com.garvozo.ignition.gateway.redundancy.types;

public enum ActivityLevel {
    Undecided, Active
}
