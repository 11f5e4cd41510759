/*
 * Enumerates record types and ties each one to an OperationType taken from the part of its name
 * before the first underscore. A static map resolves lowercase type strings to constants, and any
 * string it does not know falls back to UNKNOWN.
 */
package com.sensorsdata.logagent.common;

import com.beust.jcommander.internal.Maps;

import java.util.Map;

public enum RecordType {
    TRACK,
    TRACK_ID_BIND,
    TRACK_ID_UNBIND,
    TRACK_SIGNUP,
    TRACK_INSTALLATION,
    PROFILE_SET,
    PROFILE_SET_ONCE,
    PROFILE_APPEND,
    PROFILE_INCREMENT,
    PROFILE_DELETE,
    PROFILE_UNSET,
    ITEM_SET,
    ITEM_DELETE,

    UNKNOWN;

    OperationType operationType;

    private static final Map<String, RecordType> RECORD_TYPE_MAP;

    static {
        RECORD_TYPE_MAP = Maps.newHashMap();
        for (RecordType recordType : values()) {
            if (recordType == UNKNOWN) {
                continue;
            }
            RECORD_TYPE_MAP.put(recordType.name().toLowerCase(), recordType);
        }
    }

    /**
     * Runs once per constant while the enum initialises. PROFILE_SET_ONCE splits to PROFILE, and
     * TRACK has no underscore, so its whole name is used. A new constant whose prefix is not an
     * OperationType name makes valueOf throw and fails class loading.
     */
    RecordType() {
        if ("UNKNOWN".equals(name())) {
            operationType = OperationType.UNKNOWN;
        } else {
            operationType = OperationType.valueOf(name().split("_")[0]);
        }
    }

    /**
     * Keys are the lowercased names, so the match is case-sensitive: "track_signup" resolves,
     * while "TRACK_SIGNUP" and "unknown" both return UNKNOWN.
     */
    public static RecordType instanceOf(String type) {
        return RECORD_TYPE_MAP.getOrDefault(type, UNKNOWN);
    }

    public OperationType getOperationType() {
        return operationType;
    }

    public String getName() {
        return name().toLowerCase();
    }
}
