// Stand-in for the designer's UI helpers. Not the platform's code.
package com.garvozo.ignition.designer.gui;

import java.awt.event.KeyEvent;

import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.KeyStroke;

public class CommonUI {
    /** HTML that wraps the text after it at the given width. */
    public static String getTooltipPrefix(int width) {
        return "<html><div style='width:" + width + "px'>";
    }

    /** The Escape key presses the button. */
    public static void setupCancelButton(JButton button) {
        button.getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).put(KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0), "cancel");
        button.getActionMap().put("cancel", button.getAction());
    }
}
