/*
 * Base for record filters, where doFilter returns true when an entry should be dropped. Subclasses
 * count drops in status, which starts fresh and is replaced by the Status from a recovered
 * Progress.
 */
package com.sensorsdata.logagent.filter;

import com.sensorsdata.logagent.common.Configurable;
import com.sensorsdata.logagent.common.Configuration;
import com.sensorsdata.logagent.common.LogEntry;
import com.sensorsdata.logagent.common.Recoverable;
import com.sensorsdata.logagent.progress.Progress;
import com.sensorsdata.logagent.progress.Status;

public abstract class Filter implements Recoverable, Configurable {
    protected Status status = new Status();

    @Override
    public boolean recover(Progress progress) throws Exception {
        // Filters recovered from the same Progress then add to one shared set of counters.
        status = progress.getStatus();
        return true;
    }

    @Override
    public boolean configure(Configuration configuration) throws Exception {
        return true;
    }

    public abstract boolean doFilter(LogEntry logEntry);
}
