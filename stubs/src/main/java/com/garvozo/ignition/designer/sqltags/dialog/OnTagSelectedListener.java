// Stand-in for the designer's tag selection listener. Not the platform's code.
package com.garvozo.ignition.designer.sqltags.dialog;

import java.util.List;

import com.garvozo.ignition.client.tags.tree.node.BrowseTreeNode;

public interface OnTagSelectedListener {
    void tagSelectionChanged(List<BrowseTreeNode> nodes);
}
