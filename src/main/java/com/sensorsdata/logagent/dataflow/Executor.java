/*
 * Base for a task that a Supervisor runs on its own thread. Two flags keep apart a stop request,
 * made by stop() clearing executorRunning, and confirmation that the task has finished, made by
 * doneStop() setting executorIsStopped; the Supervisor polls the second.
 */
package com.sensorsdata.logagent.dataflow;

import java.util.concurrent.atomic.AtomicBoolean;

public abstract class Executor implements Runnable {
    protected AtomicBoolean executorRunning;
    protected AtomicBoolean executorIsStopped;

    public Executor() {
        executorRunning = new AtomicBoolean(true);
        executorIsStopped = new AtomicBoolean(false);
    }

    public void stop() {
        executorRunning.set(false);
    }

    public boolean isStopped() {
        return executorIsStopped.get();
    }

    public void doneStop() {
        executorIsStopped.set(true);
    }

    public abstract void exit();

    public abstract void cleanUp();

    public boolean isExecutorRunning() {
        return executorRunning.get();
    }
}
