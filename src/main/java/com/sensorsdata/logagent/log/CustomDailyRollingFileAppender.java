package com.sensorsdata.logagent.log;

import org.apache.log4j.DailyRollingFileAppender;

/**
 * The agent's daily rolling log file; other log files (invalid records, last errors) are written
 * beside it.
 */
public class CustomDailyRollingFileAppender extends DailyRollingFileAppender {
}
