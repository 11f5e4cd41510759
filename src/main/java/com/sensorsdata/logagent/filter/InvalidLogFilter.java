/*
 * Rejects log entries that break naming or identifier rules and counts each rejection in the
 * inherited status. doFilterInner runs its checks in order and stops at the first failure. Event
 * records need a valid event name, and item records need item_id plus a valid item_type.
 * track_signup needs an original_id, and every record needs a distinct_id that is neither empty
 * nor too long. Property names are checked last. Each failure hands the entry to
 * BadRecordProcessor with its own ErrorCode and sets a debug message.
 */
package com.sensorsdata.logagent.filter;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.sensorsdata.logagent.common.Constants;
import com.sensorsdata.logagent.common.ErrorCode;
import com.sensorsdata.logagent.common.LogEntry;
import com.sensorsdata.logagent.common.RecordType;
import com.sensorsdata.logagent.processor.BadRecordProcessor;
import com.sensorsdata.logagent.utils.NamingUtil;
import com.sensorsdata.logagent.utils.StrBuilderPool;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.tuple.Pair;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class InvalidLogFilter extends Filter {
    private static final int DISTINCT_ID_MAX_LENGTH = 255;

    private static final Logger logger = LoggerFactory.getLogger(InvalidLogFilter.class);

    /**
     * Static, so it is shared by every filter instance. When true, reserved property names are
     * moved to an underscore-prefixed key instead of failing the record. The package-private
     * setter lets only code in this package switch it.
     */
    private static boolean enableReplaceReservedPropertyName = true;

    static void setEnableReplaceReservedPropertyName(boolean enableReplaceReservedPropertyName) {
        InvalidLogFilter.enableReplaceReservedPropertyName = enableReplaceReservedPropertyName;
    }

    /**
     * Returns true when the entry is rejected, and the invalid-entry counter is bumped only in
     * that case.
     */
    @Override
    public boolean doFilter(LogEntry logEntry) {
        if (doFilterInner(logEntry)) {
            status.increaseCounterInvalidLogEntry();
            return true;
        }
        return false;
    }

    private boolean doFilterInner(LogEntry logEntry) {
        /**
         * 非法 event 名直接舍弃
         */
        if (logEntry.isEventRecord()) {
            String event = logEntry.getEvent();
            if (!NamingUtil.isPropertyNameValid(event)) {
                BadRecordProcessor.dealWithBadRecord(logEntry, ErrorCode.EVENT_NAME_INVALID);
                logEntry.setDebugLog("Event name is invalid.");
                logger.warn("InvalidLogFilter invalid event name. log: {}", logEntry);
                return true;
            }
        }

        /**
         * 校验 item record
         */
        else if (logEntry.isItemRecord()) {
            // Only presence is checked. An explicit JSON null is still a node, so it passes.
            JsonNode itemIdNode = logEntry.getData().get("item_id");
            if (itemIdNode == null) {
                BadRecordProcessor.dealWithBadRecord(logEntry, ErrorCode.ITEM_ID_IS_NULL);
                logEntry.setDebugLog("item_id is required");
                logger.warn("InvalidLogFilter item_id is required. log: {}", logEntry);
                return true;
            }

            JsonNode itemTypeNode = logEntry.getData().get("item_type");
            if (itemTypeNode == null) {
                BadRecordProcessor.dealWithBadRecord(logEntry, ErrorCode.ITEM_TYPE_IS_NULL);
                logEntry.setDebugLog("item_type is required");
                logger.warn("InvalidLogFilter item_type is required. log: {}", logEntry);
                return true;
            }

            // asText gives the text form of non-string nodes, so a numeric item_type 12 is judged
            // as "12" by the property-name rule.
            if (!NamingUtil.isPropertyNameValid(itemTypeNode.asText())) {
                BadRecordProcessor.dealWithBadRecord(logEntry, ErrorCode.ITEM_TYPE_INVALID);
                logEntry.setDebugLog("item_type is invalid.");
                logger.warn("InvalidLogFilter invalid item_type. log: {}", logEntry);
                return true;
            }
        }

        /* 校验 original_id 字段 */
        if (logEntry.getType() == RecordType.TRACK_SIGNUP) {
            // Presence is checked before length. Length counts UTF-16 chars of the text form, so
            // 256 chars fails and 255 passes.
            JsonNode originalIdJsonNode = logEntry.getData().get("original_id");
            if (originalIdJsonNode == null) {
                BadRecordProcessor.dealWithBadRecord(logEntry, ErrorCode.TRACK_SIGNUP_WITHOUT_ORIGINAL_ID);
                logEntry.setDebugLog("original_id is required");
                logger.warn("InvalidLogFilter original_id is required. log: {}", logEntry);
                return true;
            }
            if (originalIdJsonNode.asText().length() > DISTINCT_ID_MAX_LENGTH) {
                BadRecordProcessor.dealWithBadRecord(logEntry, ErrorCode.ORIGINAL_ID_TOO_LONG);
                logEntry.setDebugLog("Record 'original_id' is too long, length: " + originalIdJsonNode.asText().length() + ", max_length: " + DISTINCT_ID_MAX_LENGTH);
                logger.warn("Invalid: {}", logEntry.getDebugLog());
                return true;
            }
        }
        /**
         * 校验 distinct id
         */
        if (StringUtils.isEmpty(logEntry.getRawDistinctId())) {
            // isEmpty treats a null and an empty distinct_id alike as missing.
            BadRecordProcessor.dealWithBadRecord(logEntry, ErrorCode.DISTINCT_ID_IS_NULL);
            logger.warn("InvalidLogFilter: 'distinct_id' is empty, record: {}", logEntry);
            logEntry.setDebugLog("'distinct_id' is empty");
            return true;
        }
        if (logEntry.getRawDistinctId().length() > DISTINCT_ID_MAX_LENGTH) {
            BadRecordProcessor.dealWithBadRecord(logEntry, ErrorCode.DISTINCT_ID_TOO_LONG);
            logEntry.setDebugLog("Record 'distinct_id' is too long, length: " + logEntry.getRawDistinctId().length() + ", max_length: " + DISTINCT_ID_MAX_LENGTH);
            logger.warn("Invalid: {}", logEntry.getDebugLog());
            return true;
        }

        /**
         * 校验属性名
         */
        List<Pair<String, JsonNode>> replaceProblemNameProperties = null;
        // Iterating field names lets reserved keys be removed in place through iterator.remove().
        ObjectNode properties = logEntry.getProperties();
        Iterator<String> iterator = properties.fieldNames();
        boolean badRecord = false;
        while (iterator.hasNext()) {
            String key = iterator.next();
            // Reserved names are matched on the lowercased key, so case variants of a reserved
            // name are caught too.
            if (Constants.RESERVED_PROPERTY_NAME_SET.contains(key.toLowerCase())) {
                if(enableReplaceReservedPropertyName) {
                    if(replaceProblemNameProperties == null) {
                        replaceProblemNameProperties = new ArrayList<>();
                    }
                    // The value is captured before removal. Re-adding it under the new name waits
                    // until after the loop, because adding fields to the object mid-iteration
                    // would break the iterator.
                    replaceProblemNameProperties.add(Pair.of(key, properties.get(key)));
                    iterator.remove();
                }
                else {
                    // The loop keeps going after a bad name, so the debug log ends up naming the
                    // last offending key.
                    badRecord = true;
                    logEntry.setDebugLog("Invalid reserved property name: " + key);
                }
            } else {
                if (!NamingUtil.isPropertyNameValid(key)) {
                    badRecord = true;
                    logEntry.setDebugLog(StrBuilderPool.getInstance().append("Invalid property name: ").append(key).toString());
                }
            }
        }
        // A single bad name rejects the whole record, and the collected renames are applied only
        // when no name was bad.
        if (badRecord) {
            logger.warn("{}, record: {}", logEntry.getDebugLog(), logEntry);
            BadRecordProcessor.dealWithBadRecord(logEntry, ErrorCode.PROPERTY_NAME_INVALID);
            return true;
        }
        if(replaceProblemNameProperties != null) {
            for(Pair<String, JsonNode> property : replaceProblemNameProperties){
                // A reserved key K is stored as "_K", and set replaces any existing property of
                // that name.
                logEntry.getProperties().set(StrBuilderPool.getInstance().append('_').append(property.getKey()).toString(), property.getValue());
            }
        }
        return false;
    }
}
