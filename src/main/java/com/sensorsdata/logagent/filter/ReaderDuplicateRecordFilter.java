/*
 * Skips entries that are read again at startup although they were already synced before a restart.
 * recover must run before doFilter, because it loads the synced source progress that
 * isDuplicateLog compares against. Only the leading run of entries is checked: the first entry
 * that is not a duplicate turns the check off for the life of this object.
 */
package com.sensorsdata.logagent.filter;

import com.sensorsdata.logagent.common.LogEntry;
import com.sensorsdata.logagent.common.Recoverable;
import com.sensorsdata.logagent.progress.Progress;
import com.sensorsdata.logagent.progress.SourceProgress;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ReaderDuplicateRecordFilter extends Filter implements Recoverable {
    private static final Logger logger = LoggerFactory.getLogger(ReaderDuplicateRecordFilter.class);
    protected SourceProgress beginningSourceProgress;
    private boolean isOpenBeginningDuplicateFilter = true;

    @Override
    public boolean recover(Progress progress) throws Exception {
        if (!super.recover(progress)) {
            return false;
        }
        beginningSourceProgress = progress.getSyncedSourceProgress();
        return true;
    }

    @Override
    public boolean doFilter(LogEntry logEntry) {
        if (isOpenBeginningDuplicateFilter) {
            if (isDuplicateLog(logEntry)) {
                logger.debug("ReaderDuplicateRecordFilter log, duplicate. SourceProgress: {}", logEntry.getSourceProgress());
                return true;
            } else {
                isOpenBeginningDuplicateFilter = false;
            }
        }
        return false;
    }

    protected boolean isDuplicateLog(LogEntry logEntry) {
        // Example: with synced progress at some file key and offset and count 5, entries at that
        // key and offset with counts 1 to 5 are duplicates, and count 6 ends the check.
        return logEntry.getSourceProgress().getFileKey().equals(beginningSourceProgress.getFileKey()) &&
                logEntry.getSourceProgress().getOffset() == beginningSourceProgress.getOffset() &&
                logEntry.getSourceProgress().getCount() <= beginningSourceProgress.getCount();
    }
}
