// Stand-in for the platform's tip label: a plain label with the information icon. Not the platform's code.
package com.garvozo.ignition.client.util.gui;

import javax.swing.JLabel;
import javax.swing.UIManager;

public class BalloonTipLabel extends JLabel {
    public BalloonTipLabel(String text, int horizontalAlignment) {
        super(text, UIManager.getIcon("OptionPane.informationIcon"), horizontalAlignment);
    }
}
