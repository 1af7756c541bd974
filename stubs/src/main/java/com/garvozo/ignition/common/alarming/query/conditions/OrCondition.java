// Stand-in for the platform's "any of" filter condition: written from the module's calls; not the platform's code.
package com.garvozo.ignition.common.alarming.query.conditions;

import java.util.Collection;
import java.util.List;

import com.garvozo.ignition.common.alarming.query.Condition;

public class OrCondition<V> implements Condition<V> {
    private final List<Condition<V>> conditions;

    public OrCondition(Collection<? extends Condition<V>> conditions) {
        this.conditions = List.copyOf(conditions);
    }

    @Override
    public boolean accepts(V value) {
        return conditions.stream().anyMatch(c -> c.accepts(value));
    }
}
