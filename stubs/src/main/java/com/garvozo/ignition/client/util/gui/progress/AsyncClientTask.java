// Stand-in for the platform's background client task. Not the platform's code.
package com.garvozo.ignition.client.util.gui.progress;

import com.garvozo.ignition.common.gui.progress.TaskProgressListener;

public interface AsyncClientTask {
    String getTaskTitle();

    boolean canCancel();

    void run(TaskProgressListener progressListener) throws Exception;
}
