// Stand-in for the platform's redundancy state of this gateway: written from the module's calls; not the platform's code.
package com.garvozo.ignition.gateway.redundancy.types;

public class RedundancyState {
    private final ActivityLevel activityLevel;
    private final NodeRole role;

    public RedundancyState(ActivityLevel activityLevel, NodeRole role) {
        this.activityLevel = activityLevel;
        this.role = role;
    }

    public ActivityLevel getActivityLevel() {
        return activityLevel;
    }

    public NodeRole getRole() {
        return role;
    }
}
