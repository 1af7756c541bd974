// Stand-in for the platform's popup window contents. Not the platform's code.
package com.garvozo.ignition.client.util.gui;

import javax.swing.JComponent;

public interface PopupWindowContents {
    JComponent getComponent();
}
