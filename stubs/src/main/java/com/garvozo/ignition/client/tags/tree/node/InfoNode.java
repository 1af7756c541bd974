// Stand-in for the platform's tag tree node. Not the platform's code.
package com.garvozo.ignition.client.tags.tree.node;

import com.garvozo.ignition.common.tags.browsing.NodeBrowseInfo;
import com.garvozo.ignition.common.tags.config.types.TagObjectType;

public interface InfoNode {
    NodeBrowseInfo getInfo();

    TagObjectType getTagType();
}
