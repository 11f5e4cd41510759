/*
 * Pairs one line of log data with the source progress that records where it was read. The progress
 * starts as a new SourceProgress, so getSourceProgress is non-null unless a caller sets null.
 */
package com.sensorsdata.logagent.reader;

import com.sensorsdata.logagent.progress.SourceProgress;

public class ReaderLogEntry {
    private SourceProgress sourceProgress = new SourceProgress();
    private String data;

    @Override
    public String toString() {
        return "[ sourceProgress: " + sourceProgress + ", data: " + data + " ]";
    }

    public SourceProgress getSourceProgress() {
        return sourceProgress;
    }

    public String getData() {
        return data;
    }

    public void setSourceProgress(SourceProgress sourceProgress) {
        this.sourceProgress = sourceProgress;
    }

    public void setData(String data) {
        this.data = data;
    }
}
