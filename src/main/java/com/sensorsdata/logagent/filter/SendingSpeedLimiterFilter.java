/*
 * Throttles sending to the configured records-per-second bound by sleeping inside doFilter, and
 * never drops an entry; a bound of 0 turns it off. configure must run first to compute the time
 * budget per batch and start the clock.
 */
package com.sensorsdata.logagent.filter;

import com.sensorsdata.logagent.common.Configuration;
import com.sensorsdata.logagent.common.LogEntry;

public class SendingSpeedLimiterFilter extends Filter {

    private static final long RECORD_PER_BATCH = 100;

    private long speedBound;
    private long timeCostPerBatch;
    private long lastSentTick;
    private long counter;

    @Override
    public boolean doFilter(LogEntry logEntry) {
        if (speedBound == 0) {
            return false;
        }
        counter += 1;
        // The counter is reset to 0, so the time is checked every 101 calls. Example: with a bound
        // of 1000, the budget is 100,000,000 ns; if 40 ms have passed since lastSentTick,
        // missedTime is 60 ms and the thread sleeps 60 ms.
        if (counter > RECORD_PER_BATCH) {
            long nowTick = System.nanoTime();
            long missedTime = timeCostPerBatch - (nowTick - lastSentTick);
            if (missedTime > 0) {
                try {
                    Thread.sleep(missedTime / 1000000, (int) (missedTime % 1000000));
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                    // The counter and tick are left as they are, so the next call checks the
                    // timing again.
                    return false;
                }
            }
            counter = 0;
            // The next batch is timed from when the sleep ended, not from when it began.
            lastSentTick = nowTick + (missedTime > 0 ? missedTime : 0);
        }
        return false;
    }

    @Override
    public boolean configure(Configuration configuration) throws Exception {
        speedBound = configuration.getFilterSendingSpeedLimit();
        if (speedBound == 0) {
            return true;
        }
        // nanoseconds one batch may take at the configured records-per-second bound
        timeCostPerBatch = RECORD_PER_BATCH * 1000 * 1000 * 1000 / speedBound;
        lastSentTick = System.nanoTime();

        return true;
    }
}
