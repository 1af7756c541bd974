// Stand-in for the platform's tag tree renderer: folder or leaf icon of the look and feel. Not the platform's code.
package com.garvozo.ignition.client.tags.tree;

import javax.swing.Icon;
import javax.swing.UIManager;

import com.garvozo.ignition.client.tags.tree.node.InfoNode;
import com.garvozo.ignition.common.tags.config.types.TagObjectType;

public class TagRenderer {
    public static Icon getNodeIcon(InfoNode node, boolean expanded, boolean selected) {
        if (node.getTagType() == TagObjectType.Folder || node.getTagType() == TagObjectType.Provider) {
            return UIManager.getIcon(expanded ? "Tree.openIcon" : "Tree.closedIcon");
        }
        return UIManager.getIcon("Tree.leafIcon");
    }
}
