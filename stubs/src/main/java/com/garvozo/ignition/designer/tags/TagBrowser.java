// Stand-in for the designer's tag browser: its right-click menu and its selection listeners. Not the platform's code.
package com.garvozo.ignition.designer.tags;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.swing.JComponent;
import javax.swing.JPopupMenu;

import com.garvozo.ignition.client.tags.tree.node.BrowseTreeNode;
import com.garvozo.ignition.designer.sqltags.dialog.OnTagSelectedListener;

public class TagBrowser {
    private final List<OnTagSelectedListener> listeners = new CopyOnWriteArrayList<>();
    private final JPopupMenu tagPopupMenu = new JPopupMenu();

    public void addOnTagSelectedListener(OnTagSelectedListener listener) {
        listeners.add(listener);
    }

    /** Inserts at the index, or at the end when the menu holds fewer entries. */
    public void addTagPopupMenuComponent(JComponent component, int index) {
        tagPopupMenu.insert(component, Math.min(index, tagPopupMenu.getComponentCount()));
    }

    public void removeOnTagSelectedListener(OnTagSelectedListener listener) {
        listeners.remove(listener);
    }

    public void removeTagPopupMenuComponent(JComponent component) {
        tagPopupMenu.remove(component);
    }

    public JPopupMenu getTagPopupMenu() {
        return tagPopupMenu;
    }

    public void setSelectedTags(List<BrowseTreeNode> nodes) {
        listeners.forEach(listener -> listener.tagSelectionChanged(nodes));
    }
}
