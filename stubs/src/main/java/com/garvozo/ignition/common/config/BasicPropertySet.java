// Stand-in for the platform's basic property set: written from the module's calls; not the platform's code.
package com.garvozo.ignition.common.config;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

public class BasicPropertySet implements PropertySet {
    private final Map<Property<?>, Object> values = new LinkedHashMap<>();

    @Override
    @SuppressWarnings("unchecked")
    public <T> T get(Property<T> property) {
        return (T) values.get(property);
    }

    @Override
    public <T> T getOrDefault(Property<T> property) {
        return contains(property) ? get(property) : property.getDefaultValue();
    }

    @Override
    public <T> T getOrElse(Property<T> property, T other) {
        return contains(property) ? get(property) : other;
    }

    @Override
    public <T> T getNonNull(Property<T> property, T other) {
        T value = get(property);
        return value == null ? other : value;
    }

    @Override
    public boolean contains(Property<?> property) {
        return values.containsKey(property);
    }

    @Override
    public <T> void set(Property<T> property, T value) {
        values.put(property, value);
    }

    @Override
    public Iterator<PropertyValue> iterator() {
        return values.entrySet().stream().map(e -> new PropertyValue(e.getKey(), e.getValue())).iterator();
    }
}
