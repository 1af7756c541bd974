// Stand-in for the platform's progress listener of a long task: written from the module's calls; not the platform's code.
package com.garvozo.ignition.common.gui.progress;

public interface TaskProgressListener {
    boolean isCanceled();

    void setIndeterminate(boolean indeterminate);

    void setNote(String note);

    void setProgress(int progress);

    void setProgressMax(int max);
}
