// Stand-in for the designer's dockable popup frame: a panel holding the contents, shown by the
// DockingManager as a plain window, which is never docked or rearranged. Not the platform's code.
package com.garvozo.ignition.designer;

import java.awt.BorderLayout;
import java.awt.Component;

import javax.swing.Icon;
import javax.swing.JPanel;

import com.garvozo.ignition.client.util.gui.PopupWindowContents;

public class DockableFramePopupWindowParent extends JPanel {
    private String title;
    private Component anchor;

    public DockableFramePopupWindowParent(String key, Icon icon, DockingManager dockingManager) {
        super(new BorderLayout());
        setName(key);
    }

    public void setContents(PopupWindowContents contents) {
        removeAll();
        add(contents.getComponent(), BorderLayout.CENTER);
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getTitle() {
        return title;
    }

    public void pack() {
        setSize(getPreferredSize());
    }

    public void centerAround(Component anchor) {
        this.anchor = anchor;
    }

    public Component getAnchor() {
        return anchor;
    }

    public void setInitMode(int mode) {
    }

    public void setDockable(boolean dockable) {
    }

    public void setRearrangable(boolean rearrangable) {
    }
}
