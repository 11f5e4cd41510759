/*
 * Base for parsers that turn reader lines into LogEntry objects. recover seeds the running
 * logCount and the shared Status from a saved Progress, and subclasses advance both as they parse.
 */
package com.sensorsdata.logagent.processor;

import com.sensorsdata.logagent.common.Configurable;
import com.sensorsdata.logagent.common.Configuration;
import com.sensorsdata.logagent.common.LogEntry;
import com.sensorsdata.logagent.common.Recoverable;
import com.sensorsdata.logagent.exception.ParseLogFailedException;
import com.sensorsdata.logagent.progress.Progress;
import com.sensorsdata.logagent.progress.Status;
import com.sensorsdata.logagent.reader.ReaderLogEntry;

import java.util.List;

/**
 * 日志解析类
 */
public abstract class LogParser implements Recoverable, Configurable {

    protected long logCount;
    protected Status status;

    @Override
    public boolean recover(Progress progress) {
        // Numbering resumes from the synced position's sourceCount, not its count.
        logCount = progress.getSyncedSourceProgress().getSourceCount();
        // Keeps a reference to the Progress's own Status object, so counter updates made while
        // parsing show up in that Progress directly.
        status = progress.getStatus();
        return true;
    }

    @Override
    public boolean configure(Configuration configuration) throws Exception {
        return true;
    }

    public abstract List<LogEntry> parseToEntries(ReaderLogEntry logEntry) throws ParseLogFailedException;

    /**
     * 获取当前解析的日志总数
     *
     * @return 解析的日志总数
     */
    public long getLogCount() {
        return logCount;
    }
}
