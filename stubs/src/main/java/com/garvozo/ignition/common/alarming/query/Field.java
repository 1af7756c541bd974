// Stand-in for the platform's filter field: written from the module's calls; not the platform's code.
package com.garvozo.ignition.common.alarming.query;

public abstract class Field<T, V, C extends Condition<V>> {
    private final String name;

    public Field(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public abstract V getValueFor(T target);
}
