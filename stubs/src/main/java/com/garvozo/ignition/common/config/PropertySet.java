// Stand-in for the platform's property set: written from the module's calls; not the platform's code.
package com.garvozo.ignition.common.config;

public interface PropertySet extends Iterable<PropertyValue> {
    <T> T get(Property<T> property);

    /** The set value, or the property's default when none is set. */
    <T> T getOrDefault(Property<T> property);

    <T> T getOrElse(Property<T> property, T other);

    /** The set value, or the given value when the set value is null. */
    <T> T getNonNull(Property<T> property, T other);

    boolean contains(Property<?> property);

    <T> void set(Property<T> property, T value);
}
