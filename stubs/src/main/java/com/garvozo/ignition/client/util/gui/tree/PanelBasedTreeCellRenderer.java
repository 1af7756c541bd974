// Stand-in for the platform's list/tree cell renderer base. Not the platform's code.
package com.garvozo.ignition.client.util.gui.tree;

import javax.swing.ListCellRenderer;

public abstract class PanelBasedTreeCellRenderer implements ListCellRenderer<Object> {
}
