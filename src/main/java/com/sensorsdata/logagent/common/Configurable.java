package com.sensorsdata.logagent.common;

/**
 * Implementations take their settings from a Configuration and report the outcome as a boolean or
 * by throwing.
 */
public interface Configurable {
    /**
     * 进行具体类配置
     *
     * @param configuration 配置数据
     */
    boolean configure(Configuration configuration) throws Exception;
}
