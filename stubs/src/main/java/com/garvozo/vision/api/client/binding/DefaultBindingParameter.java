// Stand-in for the Vision binding parameter with a default value. Not the platform's code.
package com.garvozo.vision.api.client.binding;

import java.util.ArrayList;
import java.util.List;

import com.garvozo.ignition.common.StringPair;

public class DefaultBindingParameter<T> implements BindingParameter<T> {
    private final String name;
    private final String key;
    private final T defaultValue;
    private final Class<T> type;

    @SuppressWarnings("unchecked")
    public DefaultBindingParameter(String name, String key, T defaultValue) {
        this(name, key, defaultValue, (Class<T>) defaultValue.getClass());
    }

    public DefaultBindingParameter(String name, String key, T defaultValue, Class<T> type) {
        this.name = name;
        this.key = key;
        this.defaultValue = defaultValue;
        this.type = type;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public String getKey() {
        return key;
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
    public List<StringPair> getOptionMap() {
        return null;
    }

    /** One choice per constant, its name as the value; a blank first choice when includeBlank. */
    public static List<StringPair> createNameBasedEnumOptions(Class<?> enumClass, boolean includeBlank) {
        return createOptions(enumClass, includeBlank, false);
    }

    /** One choice per constant, its ordinal as the value; a blank first choice when includeBlank. */
    public static List<StringPair> createOrdinalBasedEnumOptions(Class<?> enumClass, boolean includeBlank) {
        return createOptions(enumClass, includeBlank, true);
    }

    private static List<StringPair> createOptions(Class<?> enumClass, boolean includeBlank, boolean ordinal) {
        List<StringPair> options = new ArrayList<>();
        if (includeBlank) {
            options.add(new StringPair("", ""));
        }
        for (Object constant : enumClass.getEnumConstants()) {
            Enum<?> e = (Enum<?>) constant;
            options.add(new StringPair(ordinal ? String.valueOf(e.ordinal()) : e.name(), e.toString()));
        }
        return options;
    }
}
