// Stand-in for the platform's basic property key: written from the module's calls; not the platform's code.
package com.garvozo.ignition.common.config;

public class BasicProperty<T> implements Property<T> {
    private final String name;
    private final Class<T> type;
    private final T defaultValue;

    public BasicProperty(String name, Class<T> type) {
        this(name, type, null);
    }

    public BasicProperty(String name, Class<T> type, T defaultValue) {
        this.name = name;
        this.type = type;
        this.defaultValue = defaultValue;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public Class<T> getType() {
        return type;
    }

    @Override
    public T getDefaultValue() {
        return defaultValue;
    }

    @Override
    public String toString() {
        return name;
    }
}
