// Stand-in for the platform's tag path: "[source]a/b/c". Not the platform's code.
package com.garvozo.ignition.common.tags.model;

public interface TagPath {
    String getSource();

    TagPath getParentPath();

    String getLastPathComponent();

    /** The path with its source, "[source]a/b". */
    String toStringFull();

    /** The path without its source, "a/b". */
    String toStringPartial();
}
