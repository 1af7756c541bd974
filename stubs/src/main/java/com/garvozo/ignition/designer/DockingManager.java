// Stand-in for the designer's docking manager: each added frame opens as a plain non-modal window
// over the main frame. Not the platform's code.
package com.garvozo.ignition.designer;

import java.util.HashMap;
import java.util.Map;

import javax.swing.JDialog;
import javax.swing.JFrame;

public class DockingManager {
    private final JFrame mainFrame;
    private final Map<String, DockableFramePopupWindowParent> frames = new HashMap<>();
    private final Map<String, JDialog> windows = new HashMap<>();

    public DockingManager(JFrame mainFrame) {
        this.mainFrame = mainFrame;
    }

    public JFrame getMainFrame() {
        return mainFrame;
    }

    public void addFrame(DockableFramePopupWindowParent frame) {
        frames.put(frame.getName(), frame);
    }

    public void activateFrame(String name) {
        DockableFramePopupWindowParent frame = frames.get(name);
        JDialog window = windows.computeIfAbsent(name, n -> {
            JDialog dialog = new JDialog(mainFrame, frame.getTitle(), false);
            dialog.setContentPane(frame);
            dialog.pack();
            dialog.setLocationRelativeTo(frame.getAnchor());
            return dialog;
        });
        window.setVisible(true);
        window.toFront();
    }

    public void hideFrame(String name) {
        JDialog window = windows.get(name);
        if (window != null) {
            window.setVisible(false);
        }
    }
}
