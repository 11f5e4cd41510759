/*
 * Wraps one JSON record and checks and normalizes it in place. init fills a missing time with the
 * receive time, scales a time in seconds to milliseconds, and rejects a time outside the
 * millisecond range. It then requires a type and accepts time_free only as a JSON boolean. Each
 * failure stores an error code name and a reason. addMoreInfoIntoBadRecord later writes these,
 * together with the source progress and timestamps, into the same data for invalid-record output.
 * setNginxLogTime must be called before init for a missing time to take that value instead of the
 * current clock.
 */
package com.sensorsdata.logagent.common;

import static com.sensorsdata.logagent.common.Constants.STR_TIME;
import static com.sensorsdata.logagent.common.Constants.STR_TIME_FREE;
import static com.sensorsdata.logagent.common.Constants.STR_TYPE;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.sensorsdata.logagent.progress.SourceProgress;
import com.sensorsdata.logagent.utils.StrBuilderPool;

import java.io.IOException;
import java.util.Iterator;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.math.NumberUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class LogEntry {
    private static final Logger log = LoggerFactory.getLogger(LogEntry.class);
    public static enum TokenTypeEnum {
        SUPER,
        NORMAL
    }
    /**
     * Never null, which the constructor enforces; init and addMoreInfoIntoBadRecord add fields to
     * this same object rather than to a copy.
     */
    private final ObjectNode data;
    private SourceProgress sourceProgress;
    /**
     * Zero means unset; init replaces it with the current time in milliseconds.
     */
    private long nginxLogTime;
    private long logTime;
    private String type;
    private String debugErrorType;
    private String debugLog;
    private boolean timeFree = false;

    /**
     * A null argument is reported as an IOException, not a NullPointerException.
     */
    public LogEntry(ObjectNode data) throws IOException {
        if (data == null) {
            throw new IOException("LogEntry data can't be null");
        } else {
            this.data = data;
        }
    }

    /**
     * Time is checked first, so a record with both a bad time and no type reports only the time
     * error. Each failure returns at once, leaving later fields unset; for example, type stays
     * null, so isEventRecord returns false.
     */
    public boolean init() {
        if (!parserDataTimeProperty()) {
            return false;
        }
        // Parse data type
        if (!data.has(STR_TYPE)) {
            setDebugErrorType(ErrorCode.TYPE_IS_NULL.name());
            setDebugLog("LogEntry without type node.");
            return false;
        }
        // we believe that if data has 'type' sub-element, its text could not be null.
        type = data.get(STR_TYPE).asText();
        if (data.has(STR_TIME_FREE)) {
            JsonNode node = data.get(STR_TIME_FREE);
            // Only a real JSON boolean passes; the string "true" or the number 1 is rejected.
            if (!node.isBoolean()) {
                setDebugErrorType(ErrorCode.TIME_FREE_INVALID.name());
                setDebugLog(StrBuilderPool.getInstance()
                        .append("LogEntry with invalid time_free: ")
                        .append(node)
                        .toString());
                return false;
            } else {
                timeFree = node.asBoolean();
            }
        }
        return true;
    }

    /**
     * Traces: a time of 1600000000 (seconds) lies between 1e9 and 1e10, so it becomes
     * 1600000000000 and is written back. 1600000000000 passes unchanged. The text "1600000000" is
     * parsed, then scaled the same way. 999, or "-5" (rejected by isDigits), fails.
     */
    private boolean parserDataTimeProperty() {
        if (nginxLogTime == 0) {
            nginxLogTime = System.currentTimeMillis();
        }

        // set default time value
        if (!data.has(STR_TIME)) {
            // Writing the default into data means every record that passes this step carries a
            // time field.
            data.put(STR_TIME, nginxLogTime);
        }

        // we believe that if data has 'time' sub-element, its text could not be null.
        JsonNode time = data.get(STR_TIME);
        String textTime;
        // asLong drops the fraction of a decimal number, so 1.6E9 becomes 1600000000 and is then
        // scaled.
        if (time.isNumber()) {
            // performance refine for numberNode
            logTime = time.asLong();
        } else {
            textTime = time.asText();
            // isDigits accepts only the digits 0-9, so signs, decimal points, spaces and the empty
            // string all fail here.
            if (!NumberUtils.isDigits(textTime)) {
                setDebugErrorType(ErrorCode.TIME_IS_NULL.name());
                setDebugLog("Time can't be cast to long value.");
                return false;
            }
            // Digits beyond the long range give -1, which the range check below rejects.
            logTime = NumberUtils.toLong(textTime, -1);
        }
        // Both bounds are exclusive: exactly 1000000000 or 10000000000 is not scaled, and either
        // then fails the millisecond range check below.
        if (logTime > 1000000000 && logTime < 10000000000L) {
            logTime *= 1000;
            // data is updated only when the time was scaled, so a numeric or text time already in
            // milliseconds keeps its original node.
            data.put(STR_TIME, logTime);
        }

        // Accepted times lie from 1e12 to 1e13 milliseconds, both ends included.
        if (logTime < 1000000000000L || logTime > 10000000000000L) {
            setDebugErrorType(ErrorCode.TIME_IS_INVALID.name());
            setDebugLog(StrBuilderPool.getInstance()
                    .append("LogEntry with invalid time: ")
                    .append(time)
                    .toString());
            return false;
        }
        return true;
    }

    /**
     * Overwrites any existing recv_time, error_type, error_reason, process_time or log_agent
     * fields in the record. The error fields are added only when set, and log_agent only when a
     * source progress is present.
     */
    public void addMoreInfoIntoBadRecord() {
        if (this.sourceProgress != null) {
            data.set("log_agent", sourceProgress.toJsonNode());
        }
        data.put("recv_time", nginxLogTime);
        if (debugErrorType != null) {
            data.put("error_type", debugErrorType);
        }
        if (debugLog != null) {
            data.put("error_reason", debugLog);
        }
        data.put("process_time", System.currentTimeMillis());
    }

    @Override
    public String toString() {
        return StrBuilderPool.getInstance()
                .append("[ sourceProgress: ")
                .append(sourceProgress)
                .append(", data: ")
                .append(getDataString())
                .append(" ]")
                .toString();
    }

    /**
     * Drops only top-level fields whose value is JSON null; nulls nested inside objects or arrays
     * stay in place.
     */
    private void removeNullValueNode(ObjectNode objectNode) {
        Iterator<JsonNode> propertiesIterator = objectNode.iterator();
        while (propertiesIterator.hasNext()) {
            JsonNode node = propertiesIterator.next();
            if (node.isNull()) {
                propertiesIterator.remove();
            }
        }
    }

    /**
     * StringUtils.startsWith returns false for a null type, and it matches any type beginning with
     * "track", such as "track_signup".
     */
    public boolean isEventRecord() {
        return StringUtils.startsWith(type, "track");
    }

    public boolean isTimeFree() {
        return timeFree;
    }

    /**
     * Can return the SERIALIZE_FAILED marker instead of JSON; see Constants.objectNodeToString.
     */
    public String getDataString() {
        return Constants.objectNodeToString(data);
    }

    public ObjectNode getData() {
        return data;
    }

    public SourceProgress getSourceProgress() {
        return sourceProgress;
    }

    public long getNginxLogTime() {
        return nginxLogTime;
    }

    public long getLogTime() {
        return logTime;
    }

    public String getType() {
        return type;
    }

    public String getDebugErrorType() {
        return debugErrorType;
    }

    public String getDebugLog() {
        return debugLog;
    }

    public void setSourceProgress(SourceProgress sourceProgress) {
        this.sourceProgress = sourceProgress;
    }

    public void setNginxLogTime(long nginxLogTime) {
        this.nginxLogTime = nginxLogTime;
    }

    public void setLogTime(long logTime) {
        this.logTime = logTime;
    }

    public void setType(String type) {
        this.type = type;
    }

    public void setDebugErrorType(String debugErrorType) {
        this.debugErrorType = debugErrorType;
    }

    public void setDebugLog(String debugLog) {
        this.debugLog = debugLog;
    }

    public void setTimeFree(boolean timeFree) {
        this.timeFree = timeFree;
    }
}
