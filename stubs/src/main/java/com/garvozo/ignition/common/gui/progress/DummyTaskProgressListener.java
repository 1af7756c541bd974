// Stand-in for the platform's progress listener that shows nothing: written from the module's calls; not the platform's code.
package com.garvozo.ignition.common.gui.progress;

public class DummyTaskProgressListener implements TaskProgressListener {
    @Override
    public boolean isCanceled() {
        return false;
    }

    @Override
    public void setIndeterminate(boolean indeterminate) {
    }

    @Override
    public void setNote(String note) {
    }

    @Override
    public void setProgress(int progress) {
    }

    @Override
    public void setProgressMax(int max) {
    }
}
