// Stand-in for the platform's slash-separated path of names: written from the module's calls; not the platform's code.
package com.garvozo.ignition.common;

import java.util.List;

public final class StringPath {
    private final List<String> parts;

    private StringPath(List<String> parts) {
        this.parts = parts;
    }

    public static StringPath of(String... parts) {
        return new StringPath(List.of(parts));
    }

    public List<String> getParts() {
        return parts;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof StringPath p && p.parts.equals(parts);
    }

    @Override
    public int hashCode() {
        return parts.hashCode();
    }

    @Override
    public String toString() {
        return String.join("/", parts);
    }
}
