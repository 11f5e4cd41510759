/*
 * Keeps one Executor running on its own thread and builds a new one from the factory each time it
 * ends, until stopSupervisor is called or the restart limit is reached. run loops on the calling
 * thread and checks the executor thread with tickTime joins. When restartExecutor or
 * stopSupervisor raises a flag, it escalates from stop() to an interrupt and finally to
 * System.exit. Between cycles it sleeps in one-second steps, so a stop request cuts the pause
 * short. The runningSignal latch is counted down on exit so the shutdown hook can wait for it.
 */
package com.sensorsdata.logagent.dataflow;

import com.sensorsdata.logagent.utils.Timer;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicBoolean;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class Supervisor {
    private static final Logger logger = LoggerFactory.getLogger(Supervisor.class);
    /**
     * Seconds to wait between one executor ending and the next one starting.
     */
    private int sleepWhenRestart = 10;
    /**
     * Milliseconds per join while the executor runs normally, which is also how long a stop or
     * restart request can go unnoticed.
     */
    private int tickTime = 2000;
    /**
     * Milliseconds to wait for the executor thread after stop(), and the same again after
     * interrupt.
     */
    private int stopExecutorTimeout = 12000;
    /**
     * Zero or negative means no limit. For example, 3 ends run after the third executor cycle,
     * while -1 never matches, so only stopSupervisor ends the loop.
     */
    private int maxRestartTimes = -1;
    private final AtomicBoolean supervisorRunning;
    private final AtomicBoolean terminateCurrentExecutor;
    private final ExecutorFactory executorFactory;
    private Executor currentExecutor;
    private final CountDownLatch runningSignal = new CountDownLatch(1);
    private Integer runningCount = 0;

    public Supervisor(ExecutorFactory executorFactory) {
        supervisorRunning = new AtomicBoolean(true);
        terminateCurrentExecutor = new AtomicBoolean(false);
        this.executorFactory = executorFactory;
    }

    public Supervisor(ExecutorFactory executorFactory, int maxRestartTimes) {
        this(executorFactory);
        this.maxRestartTimes = maxRestartTimes;
    }

    public Supervisor(ExecutorFactory executorFactory, int maxRestartTimes, int sleepWhenRestart) {
        this(executorFactory, maxRestartTimes);
        this.sleepWhenRestart = sleepWhenRestart;
    }

    public void run() {
        // A new hook is registered each time run is called.
        ShutdownHandleThread shutdownHandleThread = new ShutdownHandleThread(this);
        Runtime.getRuntime().addShutdownHook(shutdownHandleThread);
        while (supervisorRunning.get()) {
            Executor executor = executorFactory.getInstance();
            setCurrentExecutor(executor);
            runningCount += 1;
            String executorName = String.format("Executor-%d", runningCount);
            Thread executorThread = new Thread(executor, executorName);
            executorThread.start();
            logger.info("Executor lifecycle-{} started", runningCount);
            // The loop ends when the executor calls doneStop or its thread dies.
            while (!executor.isStopped() && executorThread.isAlive()) {
                if (!terminateCurrentExecutor.get() && supervisorRunning.get()) {
                    try {
                        executorThread.join(tickTime);
                    } catch (InterruptedException e) {
                        logger.warn("Supervisor has been interrupted.");
                        Thread.currentThread().interrupt();
                    }
                } else {
                    logger.info("Set {} stop signal.", executorName);
                    executor.stop();
                    try {
                        executorThread.join(stopExecutorTimeout);
                    } catch (InterruptedException e) {
                        logger.warn("Stop executor with e:", e);
                        Thread.currentThread().interrupt();
                    }
                    // The executor did not confirm stopping within the timeout, so its thread is
                    // interrupted and gets one more timeout.
                    if (!executor.isStopped()) {
                        executorThread.interrupt();
                        try {
                            executorThread.join(stopExecutorTimeout);
                        } catch (InterruptedException e) {
                            logger.warn("Interrupt executor thread with e:", e);
                            Thread.currentThread().interrupt();
                        }
                        // The latch is released before exiting so a shutdown hook waiting on it
                        // can return.
                        if (executorThread.isAlive()) {
                            logger.info("{} is still alive, shutdown jvm.", executorName);
                            runningSignal.countDown();
                            System.exit(1);
                        }
                        executor.exit();
                    }
                    break;
                }
            }
            logger.info("Executor lifecycle-{} endpoint, is_stopped: {}", runningCount, executor.isStopped());
            // cleanUp runs whenever the executor never confirmed stopping, for example when its
            // thread died on its own or had to be interrupted.
            if (!executor.isStopped()) {
                executor.cleanUp();
            }
            // Clears a handled restart request so the next executor is not stopped at once.
            terminateCurrentExecutor.set(false);
            // Example: with maxRestartTimes 3, the loop breaks once runningCount reaches 3, with
            // no final sleep.
            if (maxRestartTimes > 0 && runningCount >= maxRestartTimes) {
                logger.info("Reach max restart times {}", maxRestartTimes);
                break;
            } else {
                logger.info("sleep {}s when restart before.", sleepWhenRestart);
                for (int i = 0; i < sleepWhenRestart && supervisorRunning.get(); i++) {
                    Timer.sleepSec(1);
                }
                logger.info("sleep {}s when restart after.", sleepWhenRestart);
            }
        }
        logger.info("Supervisor exit.");
        runningSignal.countDown();
    }

    public void stopSupervisor() {
        supervisorRunning.set(false);
    }

    /**
     * Only sets a flag. run stops the current executor on its next poll and starts a new one after
     * the usual sleep.
     */
    public void restartExecutor() {
        terminateCurrentExecutor.set(true);
    }

    public void setStopExecutorTimeout(int stopExecutorTimeout) {
        this.stopExecutorTimeout = stopExecutorTimeout;
    }

    public void setTickTime(int tickTime) {
        this.tickTime = tickTime;
    }

    /**
     * Synchronized because run replaces the executor on its own thread while other threads may
     * read it.
     */
    public synchronized Executor getCurrentExecutor() {
        return currentExecutor;
    }

    public synchronized void setCurrentExecutor(Executor currentExecutor) {
        this.currentExecutor = currentExecutor;
    }

    public CountDownLatch getRunningSignal() {
        return runningSignal;
    }

    public Integer getRunningCount() {
        return runningCount;
    }
}
