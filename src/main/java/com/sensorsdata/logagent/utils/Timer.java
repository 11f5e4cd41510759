package com.sensorsdata.logagent.utils;

/**
 * Measures time since it was made or last reset, and tells when a timeout in seconds has passed.
 */
public class Timer {

    private final long timeoutMillisecond;
    private long startMillisecond;

    public Timer() {
        this(0);
    }

    public Timer(long timeoutSecond) {
        this.timeoutMillisecond = timeoutSecond * 1000;
        reset();
    }

    public void reset() {
        startMillisecond = System.currentTimeMillis();
    }

    public boolean isTimeout() {
        return elapsedMillisecond() >= timeoutMillisecond;
    }

    public long elapsedMillisecond() {
        return System.currentTimeMillis() - startMillisecond;
    }

    public static void sleepSec(int second) {
        sleepMillisecond(second * 1000);
    }

    /**
     * An interrupt ends the sleep early and is kept on the thread for its caller to see.
     */
    public static void sleepMillisecond(int millisecond) {
        try {
            Thread.sleep(millisecond);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }
}
