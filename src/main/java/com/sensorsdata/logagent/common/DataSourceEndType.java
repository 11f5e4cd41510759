/*
 * Two-value marker for a data source: front end or back end.
 */
package com.sensorsdata.logagent.common;

public enum DataSourceEndType {
    /**
     * 前端，back为后端
     */
    FRONT, BACK
}
