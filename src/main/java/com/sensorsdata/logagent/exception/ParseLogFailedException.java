package com.sensorsdata.logagent.exception;

/**
 * A log line that a LogParser could not turn into entries.
 */
public class ParseLogFailedException extends Exception {
}
