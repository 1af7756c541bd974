// Stand-in for the platform's condition matching one value of a fixed set of strings: written from the module's calls; not the platform's code.
package com.garvozo.ignition.common.alarming.query.conditions;

import com.garvozo.ignition.common.alarming.query.Condition;

public class StringEnumCondition implements Condition<String> {
    private final String expected;

    public StringEnumCondition(String expected) {
        this.expected = expected;
    }

    @Override
    public boolean accepts(String value) {
        return expected.equals(value);
    }
}
