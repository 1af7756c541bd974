// Stand-in for the platform's environment variable reader: written from the module's calls; not the platform's code.
package com.garvozo.ignition.common.config;

import java.util.List;
import java.util.regex.Pattern;

public class EnvironmentVariable {
    private final String name;
    private final String value;

    private EnvironmentVariable(String name, String value) {
        this.name = name;
        this.value = value;
    }

    public static Builder<EnvironmentVariable> newEnvVar(String name) {
        return () -> new EnvironmentVariable(name, System.getenv(name));
    }

    /** All set variables whose names match the pattern. */
    public static Builder<List<EnvironmentVariable>> newEnvVars(Pattern pattern) {
        return () -> System.getenv().entrySet().stream()
            .filter(e -> pattern.matcher(e.getKey()).matches())
            .map(e -> new EnvironmentVariable(e.getKey(), e.getValue()))
            .toList();
    }

    public String getName() {
        return name;
    }

    public String getValue() {
        return value;
    }

    public boolean isFoundInEnv() {
        return value != null;
    }

    public interface Builder<R> {
        R build();
    }
}
