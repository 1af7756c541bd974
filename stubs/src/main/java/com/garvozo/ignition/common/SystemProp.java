// Stand-in for the platform's system property descriptor: a JVM system property read under its
// name or legacy name, with a default. Not the platform's code.
package com.garvozo.ignition.common;

import java.util.function.Function;

public class SystemProp<T> {
    private final String name;
    private final String legacyName;
    private final String descriptionKey;
    private final T defaultValue;
    private final Function<String, T> parser;

    private SystemProp(String name, String legacyName, String descriptionKey, T defaultValue, Function<String, T> parser) {
        this.name = name;
        this.legacyName = legacyName;
        this.descriptionKey = descriptionKey;
        this.defaultValue = defaultValue;
        this.parser = parser;
    }

    public static SystemProp<Integer> forInteger(String name, String legacyName, String descriptionKey, int defaultValue) {
        return new SystemProp<>(name, legacyName, descriptionKey, defaultValue, Integer::valueOf);
    }

    public String getName() {
        return name;
    }

    public String getDescription() {
        return BundleUtil.i18n(descriptionKey);
    }

    public T getValue() {
        String raw = System.getProperty(name, legacyName == null ? null : System.getProperty(legacyName));
        if (raw == null) {
            return defaultValue;
        }
        try {
            return parser.apply(raw.trim());
        } catch (RuntimeException e) {
            return defaultValue;
        }
    }
}
