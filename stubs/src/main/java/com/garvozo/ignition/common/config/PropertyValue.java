// Stand-in for the platform's property/value pair: written from the module's calls; not the platform's code.
package com.garvozo.ignition.common.config;

public class PropertyValue {
    private final Property<?> property;
    private final Object value;

    public PropertyValue(Property<?> property, Object value) {
        this.property = property;
        this.value = value;
    }

    public Property<?> getProperty() {
        return property;
    }

    public Object getValue() {
        return value;
    }
}
