package com.sensorsdata.logagent.common;

import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * Bounded queue between two Workers: offer never blocks, poll waits up to the given nanoseconds.
 */
public class BlockingArrayQueue<T> extends ArrayBlockingQueue<T> {

    public BlockingArrayQueue(int capacity) {
        super(capacity);
    }

    public T poll(long timeoutNanos) throws InterruptedException {
        return poll(timeoutNanos, TimeUnit.NANOSECONDS);
    }
}
