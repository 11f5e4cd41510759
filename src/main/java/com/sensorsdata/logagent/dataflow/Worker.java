/*
 * Pipeline stage thread that takes items from an upstream worker's output queue, passes each to
 * work(input), and pushes results to its own bounded output queue for the next stage. A worker
 * with no upstream calls work() over and over instead and acts as a source. run calls
 * beforeRunning once, then work and checkAfterWork on each pass, then afterRunning, and stores any
 * exception for WorkerManager to find. The static settings from configure apply only to workers
 * built afterwards, because queue size and stopwatch creation are read in the constructor.
 */
package com.sensorsdata.logagent.dataflow;

import com.sensorsdata.logagent.common.BlockingArrayQueue;
import com.sensorsdata.logagent.common.Configuration;
import com.sensorsdata.logagent.common.NanoStopWatch;
import com.sensorsdata.logagent.utils.Timer;

import java.io.Closeable;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 框架中所有处理数据的线程都是一个 <code>Worker</code>，每个 <code>Worker</code> 都有 inputQueue 和 outputQueue，
 * 它通过 inputQueue 从上游获取数据，经过处理后写入到 outputQueue 给下游使用。
 *
 * @param <I> inputQueue 中存放的数据类型，他应该是一个 POJO 类，用以记录一条完整的数据、metric 或一个指令。
 * @param <O> outputQueue 中存放的数据类型，他应该是一个 POJO 类，用以记录一条完整的数据、metric 或一个指令。
 */
public class Worker<I, O> extends Thread implements Closeable {  // NOLINT
    private static final Logger logger = LoggerFactory.getLogger(Worker.class);

    // 每个 <code>Worker</code> 可以初始化时会初始化一个输出队列 outputQueue，后续子类如果定制了其他队列，
    // 也可以复用到这个输出队列中。
    private static int outputQueueSize = 2048;
    /**
     * Longest wait in poll for an input item before the loop checks its stop flags again.
     */
    private static int waitWhenInputQueueEmptyMs = 200;
    /**
     * Upper limit for the growing sleep in output while the queue stays full.
     */
    private static int waitWhenOutputQueueFullMs = 120;
    /**
     * When true, constructors create both stopwatches, and run and output time each step.
     */
    private static boolean enableNanoStopWatch = false;

    /**
     * Cleared by stopWorker; WorkerManager also reads it to find a worker that stopped itself.
     */
    protected AtomicBoolean runningSignal = new AtomicBoolean(true);
    private BlockingArrayQueue<I> inputQueue;
    protected BlockingArrayQueue<O> outputQueue;
    /**
     * Set by run when any step throws; by then the loop has already ended and afterRunning is
     * skipped.
     */
    protected Exception exception;

    /**
     * When true, a draining worker stops retrying a full output queue, so its pending output is
     * dropped.
     */
    private final AtomicBoolean forceStopWorker = new AtomicBoolean(false);

    private final AtomicInteger readCount = new AtomicInteger(0);
    private final AtomicInteger writeCount = new AtomicInteger(0);
    private final AtomicInteger discardCount = new AtomicInteger(0);
    private final Timer reportTimer = new Timer();
    /**
     * When true, the run loop keeps consuming after a stop until the input queue is empty, and
     * output keeps retrying unless forced.
     */
    private boolean quitUntilInputQueueEmpty = false;

    private NanoStopWatch workNanoStopWatch;
    private NanoStopWatch outputNanoStopWatch;

    /**
     * Construct Worker with input source Worker.
     *
     * @param preWorker input source Worker.
     * @param <T>       preWorker 的 inputQueue 中存放的数据类型。
     */
    public <T> Worker(Worker<T, I> preWorker) {  // NOLINT
        // A null upstream leaves inputQueue null, which makes run call work() with no input.
        if (preWorker != null) {
            this.inputQueue = preWorker.outputQueue;
        }
        this.outputQueue = new BlockingArrayQueue<>(outputQueueSize);
        // Set Worker name
        setName(getClass().getSimpleName());
        if (enableNanoStopWatch) {
            workNanoStopWatch = new NanoStopWatch();
            outputNanoStopWatch = new NanoStopWatch();
        }
    }

    /**
     * Must be called before workers are built; the values are static and shared by every worker.
     */
    public static void configure(Configuration configuration) {
        Worker.outputQueueSize = configuration.getWorkerQueueSize();
        Worker.waitWhenInputQueueEmptyMs = configuration.getWorkerWaitWhenInputQueueEmptyMs();
        Worker.waitWhenOutputQueueFullMs = configuration.getWorkerWaitWhenOutputQueueFullMs();
        Worker.enableNanoStopWatch = configuration.getWorkerEnableNanoStopWatch();
    }

    @Override
    public void run() {
        try {
            beforeRunning();
            // Read once here, so a later configure call does not change the poll wait of a running
            // worker.
            long waitWhenInputQueueEmptyNanos = TimeUnit.MILLISECONDS.toNanos(waitWhenInputQueueEmptyMs);
            if (workNanoStopWatch != null) {
                // Example: after stopWorker with quitUntilInputQueueEmpty set and 5 items queued,
                // the loop keeps going until those 5 are polled. A source worker with no input
                // queue exits at once.
                while (runningSignal.get() || (quitUntilInputQueueEmpty
                        && inputQueue != null && !inputQueue.isEmpty())) {
                    if (inputQueue == null) {
                        workNanoStopWatch.start();
                        work();
                        workNanoStopWatch.stop();
                    } else {
                        // A null result skips work(input), but checkAfterWork still runs on this
                        // pass.
                        I input = inputQueue.poll(waitWhenInputQueueEmptyNanos);
                        if (input != null) {
                            readCount.getAndIncrement();
                            workNanoStopWatch.start();
                            work(input);
                            workNanoStopWatch.stop();
                        }
                    }
                    // checkAfterWork time is counted in the work stopwatch as well.
                    workNanoStopWatch.start();
                    checkAfterWork();
                    workNanoStopWatch.stop();
                }
            } else {
                while (runningSignal.get() || (quitUntilInputQueueEmpty
                        && inputQueue != null && !inputQueue.isEmpty())) {
                    if (inputQueue == null) {
                        work();
                    } else {
                        I input = inputQueue.poll(waitWhenInputQueueEmptyNanos);
                        if (input != null) {
                            readCount.getAndIncrement();
                            work(input);
                        }
                    }
                    checkAfterWork();
                }
            }
            afterRunning();
        } catch (Exception e) {
            logger.info("Exception in " + getClass(), e);
            this.exception = e;
        }
    }

    public void work() throws Exception {
        // Do nothing, override with needed
    }

    public void work(I input) throws Exception {
        // Do nothing, override with needed
    }

    public void checkAfterWork() throws Exception {
        // Do nothing, override with needed
    }

    public void beforeRunning() throws Exception {
        // Do nothing, override with needed
    }

    public void afterRunning() throws Exception {
        // Do nothing, override with needed
    }

    @Override
    public void close() {
        // Do nothing, override with needed
    }

    /**
     * Blocks until the item fits in the output queue. It sleeps 1 ms, then 2 ms, and so on up to
     * waitWhenOutputQueueFullMs between tries, so three failed offers cost 1+2+3 = 6 ms. If the
     * worker is stopped, and either not draining or draining but forced, it returns without
     * enqueuing or counting the item.
     */
    public void output(O output) {
        int sleepMillSec = 1;
        if (outputNanoStopWatch == null) {
            while (runningSignal.get() || (quitUntilInputQueueEmpty && !forceStopWorker.get())) {
                if (outputQueue.offer(output)) {
                    writeCount.getAndIncrement();
                    return;
                }
                Timer.sleepMillisecond(sleepMillSec);
                if (sleepMillSec < waitWhenOutputQueueFullMs) {
                    ++sleepMillSec;
                }
            }
        } else {
            // When output is called from work, this time also falls inside the work stopwatch,
            // which is why report logs the difference between the two.
            outputNanoStopWatch.start();
            while (runningSignal.get() || (quitUntilInputQueueEmpty && !forceStopWorker.get())) {
                if (outputQueue.offer(output)) {
                    writeCount.getAndIncrement();
                    break;
                }
                Timer.sleepMillisecond(sleepMillSec);
                if (sleepMillSec < waitWhenOutputQueueFullMs) {
                    ++sleepMillSec;
                }
            }
            outputNanoStopWatch.stop();
        }
    }

    /**
     * Never waits: when the queue is full, the item is dropped and counted as discarded.
     */
    public void outputOrDiscard(O output) {
        if (outputQueue.offer(output)) {
            writeCount.getAndIncrement();
        } else {
            discardCount.getAndIncrement();
        }
    }

    public void stopWorker() {
        this.runningSignal.set(false);
    }

    /**
     * Force is set before the running flag is cleared, so a draining worker gives up on blocked
     * output right away.
     */
    public void stopWorker(boolean forceStopWorker) {
        this.forceStopWorker.set(forceStopWorker);
        this.runningSignal.set(false);
    }

    /**
     * Each counter is read and zeroed in one step, so a report covers only the time since the
     * previous report, which is the timer value it logs.
     */
    public void report() {
        int currentWorkerInputQueueSize = this.inputQueue == null ? 0 : this.inputQueue.size();
        int currentWorkerOutputQueueSize = this.outputQueue == null ? 0 : this.outputQueue.size();
        if (workNanoStopWatch != null) {
            long workTime = workNanoStopWatch.getElapsed();
            // Not null here, because both stopwatches are created together.
            long outputTime = outputNanoStopWatch.getElapsed();
            logger.info("Worker [{}] report, "
                            + "current input queue size: {}, output queue size: {}, "
                            + "read count: {}, write count: {}, discard count: {}, "
                            + "timer: {}ms, work: {}ns, output: {}ns, work-output: {}ns",
                    getName(),
                    currentWorkerInputQueueSize, currentWorkerOutputQueueSize,
                    readCount.getAndSet(0), writeCount.getAndSet(0), discardCount.getAndSet(0),
                    reportTimer.elapsedMillisecond(), workTime, outputTime, workTime - outputTime);
            workNanoStopWatch.reset();
            outputNanoStopWatch.reset();
        } else {
            logger.info("Worker [{}] report, "
                            + "current input queue size: {}, output queue size: {}, "
                            + "read count: {}, write count: {}, discard count: {}, timer: {}ms",
                    getName(),
                    currentWorkerInputQueueSize, currentWorkerOutputQueueSize,
                    readCount.getAndSet(0), writeCount.getAndSet(0), discardCount.getAndSet(0),
                    reportTimer.elapsedMillisecond());
        }
        reportTimer.reset();
    }

    /**
     * Should be set before stopWorker, since it decides whether run drains the input queue after
     * the stop.
     */
    public void setQuitUntilInputQueueEmpty(boolean quitUntilInputQueueEmpty) {
        this.quitUntilInputQueueEmpty = quitUntilInputQueueEmpty;
    }
}
