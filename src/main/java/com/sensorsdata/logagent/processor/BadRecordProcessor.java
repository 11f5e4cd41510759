/*
 * Handles records that failed processing. The ErrorCode and String overloads tag a LogEntry with
 * an error type and call its addMoreInfoIntoBadRecord. The dealWithBadRecord overloads first check
 * a process-wide static flag and throw ExitException when it is set. setExitWithBadRecord must run
 * before records are processed for the exit behaviour to apply.
 */
package com.sensorsdata.logagent.processor;

import com.sensorsdata.logagent.common.ErrorCode;
import com.sensorsdata.logagent.common.LogEntry;
import com.sensorsdata.logagent.exception.ExitException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class BadRecordProcessor {

    private static final Logger logger = LoggerFactory.getLogger(BadRecordProcessor.class);
    /**
     * Static and shared by every caller. It defaults to false, so bad records are only tagged
     * until setExitWithBadRecord(true) is called.
     */
    private static boolean exitWithBadRecord = false;

    private BadRecordProcessor() {
    }

    /**
     * Logs the record text before throwing, so the offending input is visible even though the
     * exception carries only a fixed message.
     */
    private static void testNeedExit(String record) {
        if (exitWithBadRecord) {
            logger.warn("Bad record: {}", record);
            throw new ExitException("Exit because of bad record.");
        }
    }

    /**
     * Skips the exit check entirely, so these overloads tag the entry even when exitWithBadRecord
     * is true.
     */
    public static void dealWithBadRecordWithoutCount(LogEntry badLogEntry, ErrorCode problemType) {
        badLogEntry.setDebugErrorType(problemType.toString());
        badLogEntry.addMoreInfoIntoBadRecord();
    }


    public static void dealWithBadRecordWithoutCount(LogEntry badLogEntry, String problemType) {
        badLogEntry.setDebugErrorType(problemType);
        badLogEntry.addMoreInfoIntoBadRecord();
    }

    /**
     * The exit check runs before tagging, so when the flag is set the entry is never tagged.
     */
    public static void dealWithBadRecord(LogEntry badLogEntry, ErrorCode problemType) {
        testNeedExit(badLogEntry.toString());
        badLogEntry.setDebugErrorType(problemType.toString());
        badLogEntry.addMoreInfoIntoBadRecord();
    }

    public static void dealWithBadRecord(String badLog) {
        testNeedExit(badLog);
    }

    public static void setExitWithBadRecord(boolean exitWithBadRecord) {
        BadRecordProcessor.exitWithBadRecord = exitWithBadRecord;
    }
}
