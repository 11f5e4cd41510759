/*
 * Shutdown hook that asks the Supervisor to stop, then holds JVM shutdown open until the
 * supervisor's latch is counted down or 120 seconds pass.
 */
package com.sensorsdata.logagent.dataflow;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ShutdownHandleThread extends Thread {
    private static final Logger logger = LoggerFactory.getLogger(ShutdownHandleThread.class);

    private static final int AWAIT_SEC = 120;
    private final Supervisor supervisor;

    ShutdownHandleThread(Supervisor supervisor) {
        this.supervisor = supervisor;
    }

    @Override
    public void run() {
        logger.warn("Catch shutdown signal, supervisor will exit.");
        // The latch is taken before the stop request so the wait covers the supervisor's final
        // cycle; the JVM finishes exiting once this hook returns.
        final CountDownLatch countDownLatch = supervisor.getRunningSignal();
        supervisor.stopSupervisor();
        try {
            // A false result means the timeout ran out while the supervisor was still running.
            boolean awaitResult = countDownLatch.await(AWAIT_SEC, TimeUnit.SECONDS);
            logger.info("Shutdown Handle await result: {}", awaitResult);
        } catch (InterruptedException e) {
            logger.info("ShutdownHandleThread has been interrupted.");
            Thread.currentThread().interrupt();
        }
        logger.debug("ShutdownHandleThread exit.");
    }
}
