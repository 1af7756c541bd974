// Stand-in for the platform's typed property key: written from the module's calls; not the platform's code.
package com.garvozo.ignition.common.config;

public interface Property<T> {
    String getName();

    Class<T> getType();

    T getDefaultValue();
}
