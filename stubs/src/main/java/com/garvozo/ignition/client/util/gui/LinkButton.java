// Stand-in for the platform's link-styled button. Not the platform's code.
package com.garvozo.ignition.client.util.gui;

import java.awt.Color;
import java.awt.Cursor;

import javax.swing.JButton;

import com.garvozo.ignition.client.util.action.BaseAction;

public class LinkButton extends JButton {
    public LinkButton(BaseAction action) {
        super(action);
        setBorderPainted(false);
        setContentAreaFilled(false);
        setForeground(Color.BLUE);
        setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
    }
}
