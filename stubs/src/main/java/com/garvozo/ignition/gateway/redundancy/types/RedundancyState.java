// Stand-in for the platform's redundancy state of this gateway: written from the module's calls; not the platform's code.
package com.garvozo.ignition.gateway.redundancy.types;

public class RedundancyState {
    private final ActivityLevel activityLevel;

    public RedundancyState(ActivityLevel activityLevel) {
        this.activityLevel = activityLevel;
    }

    public ActivityLevel getActivityLevel() {
        return activityLevel;
    }
}
