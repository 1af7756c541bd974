// Stand-in for the platform's tag path value. Not the platform's code.
package com.garvozo.ignition.common.tags.paths;

import java.util.Arrays;
import java.util.List;

import com.garvozo.ignition.common.tags.model.TagPath;

public class BasicTagPath implements TagPath {
    private final String source;
    private final List<String> parts;

    public BasicTagPath(String source) {
        this(source, List.of());
    }

    public BasicTagPath(String source, List<String> parts) {
        this.source = source;
        this.parts = List.copyOf(parts);
    }

    public static BasicTagPath of(String source, String partial) {
        List<String> parts = partial == null || partial.isEmpty() ? List.of() : Arrays.asList(partial.split("/"));
        return new BasicTagPath(source, parts);
    }

    @Override
    public String getSource() {
        return source;
    }

    @Override
    public TagPath getParentPath() {
        return parts.isEmpty() ? null : new BasicTagPath(source, parts.subList(0, parts.size() - 1));
    }

    @Override
    public String getLastPathComponent() {
        return parts.isEmpty() ? "" : parts.get(parts.size() - 1);
    }

    @Override
    public String toStringFull() {
        return (source == null ? "" : "[" + source + "]") + toStringPartial();
    }

    @Override
    public String toStringPartial() {
        return String.join("/", parts);
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof TagPath p && toStringFull().equalsIgnoreCase(p.toStringFull());
    }

    @Override
    public int hashCode() {
        return toStringFull().toLowerCase().hashCode();
    }

    @Override
    public String toString() {
        return toStringFull();
    }
}
