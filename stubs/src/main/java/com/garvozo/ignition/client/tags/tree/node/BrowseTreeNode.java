// Stand-in for the platform's tag browser tree node. Not the platform's code.
package com.garvozo.ignition.client.tags.tree.node;

import com.garvozo.ignition.common.tags.browsing.NodeBrowseInfo;
import com.garvozo.ignition.common.tags.config.types.TagObjectType;

public class BrowseTreeNode implements InfoNode {
    private final NodeBrowseInfo info;

    public BrowseTreeNode(NodeBrowseInfo info) {
        this.info = info;
    }

    @Override
    public NodeBrowseInfo getInfo() {
        return info;
    }

    @Override
    public TagObjectType getTagType() {
        return info.getObjectType();
    }
}
