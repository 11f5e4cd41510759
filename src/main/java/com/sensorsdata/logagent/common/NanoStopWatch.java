/*
 * Adds up nanoseconds over start/stop pairs; reset clears only the total, so a stop without a new
 * start measures from the last start or from construction.
 */
package com.sensorsdata.logagent.common;

public class NanoStopWatch {
    private long elapsed = 0L;
    private long startTimestamp = System.nanoTime();

    public NanoStopWatch() {
    }

    public void reset() {
        elapsed = 0L;
    }

    public void start() {
        startTimestamp = System.nanoTime();
    }

    public void stop() {
        elapsed += System.nanoTime() - startTimestamp;
    }

    public long getElapsed() {
        return elapsed;
    }
}
