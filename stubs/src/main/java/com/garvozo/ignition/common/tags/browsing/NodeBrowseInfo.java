// Stand-in for the platform's browse result for one tag tree node: written from the module's calls; not the platform's code.
package com.garvozo.ignition.common.tags.browsing;

import com.garvozo.ignition.common.tags.config.types.TagObjectType;
import com.garvozo.ignition.common.tags.model.TagPath;

public class NodeBrowseInfo {
    private final TagPath fullPath;
    private final TagObjectType objectType;

    public NodeBrowseInfo(TagPath fullPath, TagObjectType objectType) {
        this.fullPath = fullPath;
        this.objectType = objectType;
    }

    public TagPath getFullPath() {
        return fullPath;
    }

    public String getName() {
        return fullPath.getLastPathComponent();
    }

    public TagObjectType getObjectType() {
        return objectType;
    }

    @Override
    public String toString() {
        return fullPath.toStringFull();
    }
}
