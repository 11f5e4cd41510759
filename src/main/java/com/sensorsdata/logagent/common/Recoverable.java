package com.sensorsdata.logagent.common;

import com.sensorsdata.logagent.progress.Progress;

/**
 * Implementations restore their state from a previously saved Progress.
 */
public interface Recoverable {

    /**
     * restore Progress
     *
     * @param progress Progress恢复的状态信息
     */
    boolean recover(Progress progress) throws Exception;
}
