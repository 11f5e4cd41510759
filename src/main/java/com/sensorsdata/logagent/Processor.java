package com.sensorsdata.logagent;

/**
 * Transforms one log line; the returned string replaces the input.
 */
public interface Processor {

    /**
     * 处理日志
     * @param line  一行日志
     * @return 处理好后的一行日志
     * @throws Exception e
     */
    String process(String line) throws Exception;
}
