// Stand-in for the platform's client progress manager: runs a task on its own thread behind a small
// progress window with a Cancel button. Not the platform's code.
package com.garvozo.ignition.client.util.gui.progress;

import java.awt.BorderLayout;
import java.awt.EventQueue;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JProgressBar;

import com.garvozo.ignition.client.util.gui.ErrorUtil;
import com.garvozo.ignition.common.gui.progress.TaskProgressListener;

public class ClientProgressManager {
    private static final ClientProgressManager INSTANCE = new ClientProgressManager();

    public static ClientProgressManager getInstance() {
        return INSTANCE;
    }

    public void runTask(AsyncClientTask task) {
        Progress progress = new Progress();
        EventQueue.invokeLater(() -> progress.open(task));
        Thread thread = new Thread(() -> {
            try {
                task.run(progress);
            } catch (Exception e) {
                EventQueue.invokeLater(() -> ErrorUtil.showError(e));
            } finally {
                EventQueue.invokeLater(progress.dialog::dispose);
            }
        }, task.getTaskTitle());
        thread.setDaemon(true);
        thread.start();
    }

    private static class Progress implements TaskProgressListener {
        private final JDialog dialog = new JDialog();
        private final JProgressBar bar = new JProgressBar();
        private final JLabel note = new JLabel(" ");
        private volatile boolean canceled;

        void open(AsyncClientTask task) {
            JButton cancel = new JButton("Cancel");
            cancel.setEnabled(task.canCancel());
            cancel.addActionListener(e -> {
                canceled = true;
                cancel.setEnabled(false);
            });
            dialog.setTitle(task.getTaskTitle());
            dialog.add(note, BorderLayout.NORTH);
            dialog.add(bar, BorderLayout.CENTER);
            dialog.add(cancel, BorderLayout.SOUTH);
            dialog.setSize(400, 120);
            dialog.setLocationRelativeTo(null);
            dialog.setVisible(true);
        }

        @Override
        public void setIndeterminate(boolean indeterminate) {
            EventQueue.invokeLater(() -> bar.setIndeterminate(indeterminate));
        }

        @Override
        public void setNote(String text) {
            EventQueue.invokeLater(() -> note.setText(text));
        }

        @Override
        public void setProgress(int value) {
            EventQueue.invokeLater(() -> bar.setValue(value));
        }

        @Override
        public void setProgressMax(int max) {
            EventQueue.invokeLater(() -> bar.setMaximum(max));
        }

        @Override
        public boolean isCanceled() {
            return canceled;
        }
    }
}
