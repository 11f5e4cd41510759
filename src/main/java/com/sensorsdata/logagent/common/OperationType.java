/*
 * Lists the four coarse operation kinds that each RecordType maps onto by the prefix of its name.
 */
package com.sensorsdata.logagent.common;

public enum OperationType {
    TRACK,
    PROFILE,
    ITEM,
    UNKNOWN
}
