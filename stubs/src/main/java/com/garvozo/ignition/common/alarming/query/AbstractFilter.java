// Stand-in for the platform's field/condition filter: written from the module's calls; not the platform's code.
package com.garvozo.ignition.common.alarming.query;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Predicate;

/** A target passes when every and-ed condition accepts its field's value. */
public abstract class AbstractFilter<T> {
    private final List<Predicate<T>> clauses = new ArrayList<>();

    public <V, C extends Condition<V>> AbstractFilter<T> and(Field<T, V, C> field, C condition) {
        clauses.add(target -> condition.accepts(field.getValueFor(target)));
        return this;
    }

    public boolean passes(T target) {
        return clauses.stream().allMatch(c -> c.test(target));
    }
}
