/*
 * Log appender that writes to the rolling file and also keeps the newest events in memory, so
 * getRecentLogs can return them as formatted text, each followed by its stack trace when one was
 * logged. Draining empties the buffer, so each event is returned at most once.
 */
package com.sensorsdata.logagent.log;

import java.util.ArrayList;
import java.util.List;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

import org.apache.log4j.spi.LoggingEvent;
import org.apache.log4j.spi.ThrowableInformation;

public class DailyRollingFileRecentAppender extends CustomDailyRollingFileAppender {

    private final Queue<LoggingEvent> recentEvents = new ConcurrentLinkedQueue<>();
    /**
     * Default of 50 events; setCapacity can change it at any time.
     */
    private int  capacity = 50;
    private volatile boolean needPoll = true;

    @Override
    public void append(LoggingEvent event) {
        // Eviction pauses while getRecentLogs drains, so the queue may briefly exceed capacity. It
        // stops at an empty queue, so a capacity of 0 or less keeps only the newest event.
        while (!recentEvents.isEmpty() && recentEvents.size() >= capacity && needPoll) {
            recentEvents.poll();
        }
        recentEvents.offer(event);
        super.append(event);
    }

    public List<String> getRecentLogs() {
        // Pauses eviction in append so appends on other threads do not poll away events while this
        // drain runs; events appended meanwhile are drained as well.
        needPoll = false;
        List<String> recentLogs = new ArrayList<>(recentEvents.size());
        LoggingEvent event;
        while ((event = recentEvents.poll()) != null) {
            recentLogs.add(layout.format(event));
            ThrowableInformation throwableInformation = event.getThrowableInformation();
            if (throwableInformation != null) {
                String[] errorReps = throwableInformation.getThrowableStrRep();
                StringBuilder builder = new StringBuilder();
                for (String errorRep : errorReps) {
                    builder.append(errorRep).append("\n");
                }
                recentLogs.add(builder.toString());
            }
        }
        needPoll = true;
        return recentLogs;
    }

    public void setCapacity(int capacity) {
        this.capacity = capacity;
    }
}
