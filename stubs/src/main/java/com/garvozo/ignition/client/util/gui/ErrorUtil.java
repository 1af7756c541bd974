// Stand-in for the platform's error and confirm dialogs: plain option panes. Not the platform's code.
package com.garvozo.ignition.client.util.gui;

import java.awt.Component;

import javax.swing.JOptionPane;

public class ErrorUtil {
    public static void showError(Exception e) {
        showError(e.getMessage() != null ? e.getMessage() : e.toString());
    }

    public static void showError(String message) {
        showError(message, "Error");
    }

    public static void showError(String message, String title) {
        JOptionPane.showMessageDialog(null, message, title, JOptionPane.ERROR_MESSAGE);
    }

    public static Boolean showConfirm(Object parent, String message, String title) {
        Component owner = parent instanceof Component ? (Component) parent : null;
        return JOptionPane.showConfirmDialog(owner, message, title, JOptionPane.YES_NO_OPTION) == JOptionPane.YES_OPTION;
    }
}
