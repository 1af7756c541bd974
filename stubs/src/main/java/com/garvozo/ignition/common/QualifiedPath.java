// Stand-in for the platform's qualified path: type/id pairs, written "type:id:/type:id": written from the module's calls; not the platform's code.
package com.garvozo.ignition.common;

import java.util.ArrayList;
import java.util.List;

public final class QualifiedPath {
    private final List<String[]> parts;

    private QualifiedPath(List<String[]> parts) {
        this.parts = parts;
    }

    /** @param typeIdPairs type, id, type, id, ... */
    public static QualifiedPath of(String... typeIdPairs) {
        List<String[]> parts = new ArrayList<>();
        for (int i = 0; i + 1 < typeIdPairs.length; i += 2) {
            parts.add(new String[]{typeIdPairs[i], typeIdPairs[i + 1]});
        }
        return new QualifiedPath(parts);
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof QualifiedPath q && q.toString().equals(toString());
    }

    @Override
    public int hashCode() {
        return toString().hashCode();
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        for (String[] p : parts) {
            sb.append(sb.length() == 0 ? "" : ":/").append(p[0]).append(':').append(p[1]);
        }
        return sb.toString();
    }
}
