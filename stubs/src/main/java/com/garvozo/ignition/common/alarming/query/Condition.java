// Stand-in for the platform's filter condition: written from the module's calls; not the platform's code.
package com.garvozo.ignition.common.alarming.query;

public interface Condition<V> {
    boolean accepts(V value);
}
