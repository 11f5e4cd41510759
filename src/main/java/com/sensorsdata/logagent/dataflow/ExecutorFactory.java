/*
 * Gives Supervisor a new Executor for each restart cycle.
 */
package com.sensorsdata.logagent.dataflow;

public interface ExecutorFactory {
    Executor getInstance();
}
