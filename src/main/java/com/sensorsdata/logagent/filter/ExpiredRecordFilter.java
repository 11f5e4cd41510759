/*
 * Drops event records whose own log time is too far from the time the entry was received, counting
 * each drop and passing it to the bad-record processor. configure must run first to load the
 * global time-free switch, which turns the check off for every entry.
 */
package com.sensorsdata.logagent.filter;

import com.sensorsdata.logagent.common.Configuration;
import com.sensorsdata.logagent.common.ErrorCode;
import com.sensorsdata.logagent.common.LogEntry;
import com.sensorsdata.logagent.processor.BadRecordProcessor;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ExpiredRecordFilter extends Filter {

    private static final Logger log = LoggerFactory.getLogger(ExpiredRecordFilter.class);
    private static final long MAX_AFTER_DEVIATION_MILLISECOND = 60 * 60 * 1000L; // [nginxLogTime, nginxLogTime+after], forward one hour
    private static final long MAX_BEFORE_DEVIATION_MILLISECOND = 2 * 365 * 24 * 60 * 60 * 1000L; // [nginxLogTime, nginxLogTime-before], backward two year
    private boolean timeFree = false;

    @Override
    public boolean doFilter(LogEntry logEntry) {
        if (timeFree) {
            return false;
        }

        if (!logEntry.isEventRecord()) {
            return false;
        }

        if (logEntry.isTimeFree()) {
            return false;
        }

        long receiveTime = logEntry.getNginxLogTime();
        // Example: for an entry received at time T, a log time of T plus 61 minutes is past the
        // one-hour forward bound, and a log time three years before T is past the two-year
        // backward bound; both return true, so the entry is dropped.
        if (logEntry.getLogTime() - receiveTime > MAX_AFTER_DEVIATION_MILLISECOND ||
                receiveTime - logEntry.getLogTime() > MAX_BEFORE_DEVIATION_MILLISECOND) {
            status.increaseCounterFilteredByExpiredTime();
            BadRecordProcessor.dealWithBadRecord(logEntry, ErrorCode.EXPIRED_RECORD);
            return true;
        }

        return false;
    }

    @Override
    public boolean configure(Configuration configuration) throws Exception {
        timeFree = configuration.getTimeFree();
        log.info("Global configuration timeFree is {}.", timeFree);
        return true;
    }
}
