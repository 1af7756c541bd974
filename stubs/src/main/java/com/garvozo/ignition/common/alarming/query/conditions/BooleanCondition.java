// Stand-in for the platform's boolean filter condition: written from the module's calls; not the platform's code.
package com.garvozo.ignition.common.alarming.query.conditions;

import com.garvozo.ignition.common.alarming.query.Condition;

public class BooleanCondition implements Condition<Boolean> {
    private final boolean expected;

    public BooleanCondition(boolean expected) {
        this.expected = expected;
    }

    @Override
    public boolean accepts(Boolean value) {
        return value != null && value == expected;
    }
}
