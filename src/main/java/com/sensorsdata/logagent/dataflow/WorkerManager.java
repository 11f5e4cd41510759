/*
 * Starts a set of workers, checks them once a second, and stops all of them when any worker fails,
 * stops or dies, when stopWork is called, or when customCheckWhenRunning returns false. Workers
 * are stopped in list order; each is joined with a timeout, interrupted if needed, and closed, and
 * a worker that cannot be stopped ends the JVM. A recorded worker exception forces the stop, so
 * draining workers drop blocked output, and the exception stays available from getWorkerException.
 */
package com.sensorsdata.logagent.dataflow;

import com.sensorsdata.logagent.utils.Timer;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 管理所有 Worker 的线程，完成 Worker 线程的启动和停止。
 */
public class WorkerManager extends Thread {
    private static final Logger logger = LoggerFactory.getLogger(WorkerManager.class);
    protected List<Worker> workers;
    /**
     * Report period passed to Timer; reports are logged each time it times out.
     */
    protected Timer workerSpeedStatisticsTimer = new Timer(300L);
    protected int stopWorkersJoinTimeout = 5000;
    /**
     * Can be shared with the caller through the constructor, so clearing it elsewhere also stops
     * the manager.
     */
    private final AtomicBoolean runningSignal;
    private Exception workerException = null;

    public WorkerManager() {
        this(new AtomicBoolean(true));
    }

    public WorkerManager(AtomicBoolean runningSignal) {
        this.runningSignal = runningSignal;
        this.workers = new ArrayList<>();
    }

    public void addWorker(Worker worker) {
        this.workers.add(worker);
    }

    public void addAllWorkers(List<? extends Worker> workerList) {
        this.workers.addAll(workerList);
    }

    public void work() {
        logger.info("WorkerManager start...");
        for (Worker worker : workers) {
            worker.start();
            logger.info("started Worker [{}]", worker.getClass());
        }
        while (runningSignal.get()) {
            boolean workerStopped = false;
            for (Worker worker : workers) {
                // Only the first failing worker's exception is kept.
                if (worker.exception != null) {
                    workerException = worker.exception;
                    logger.error("Worker [" + worker.getClass() + "] exception", workerException);
                    break;
                }
            }
            if (workerException != null) {
                break;
            }
            for (Worker worker : workers) {
                // A worker that cleared its own running flag ends the whole pipeline.
                if (!worker.runningSignal.get()) {
                    workerStopped = true;
                    logger.info("Find Worker [{}] stopped.", worker.getClass());
                    break;
                }
                if (!worker.isAlive()) {
                    workerStopped = true;
                    logger.warn("Find Worker [{}] is NOT alive!", worker.getClass());
                    break;
                }
            }
            if (workerStopped || !customCheckWhenRunning()) {
                break;
            }
            Timer.sleepSec(1);
        }
        for (Worker worker : workers) {
            // Force is true only after a worker exception, so a normal stop lets draining workers
            // pass on their remaining output.
            worker.stopWorker(workerException != null);
            try {
                worker.join(stopWorkersJoinTimeout);
                if (worker.isAlive()) {
                    logger.error("Try to interrupt Worker [{}]", worker.getClass());
                    worker.interrupt();
                    // One last 2000 ms join after the interrupt before the JVM is ended.
                    worker.join(2000);
                    if (worker.isAlive()) {
                        logger.error("Can't stop Worker [{}], call exit.", worker.getClass());
                        System.exit(1);
                    }
                }
                logger.info("Worker [{}] stopped.", worker.getClass());
            } catch (InterruptedException e) {
                logger.error("Join Worker [" + worker.getClass() + "] with exception", e);
                Thread.currentThread().interrupt();
            } finally {
                // close runs even when the join is interrupted.
                worker.close();
            }
        }
    }

    @Override
    public void run() {
        work();
    }

    /**
     * Returning false ends monitoring. The default logs every worker's report whenever the timer
     * expires and never asks to stop.
     */
    boolean customCheckWhenRunning() {
        if (workerSpeedStatisticsTimer.isTimeout()) {
            workers.forEach(Worker::report);
            workerSpeedStatisticsTimer.reset();
        }
        return true;
    }

    public void stopWork() {
        this.runningSignal.set(false);
    }

    public Exception getWorkerException() {
        return workerException;
    }
}
