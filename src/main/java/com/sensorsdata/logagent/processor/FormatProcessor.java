/*
 * Normalises a log entry's properties before storage. profile_append values must be arrays and
 * profile_increment values must be numbers. Numbers outside ±9e15 are dropped, lists over 500
 * elements or with non-string elements are rejected, and strings are rewritten. process walks the
 * properties once: rejections go to BadRecordProcessor and return false, while rewritten strings
 * and lists are gathered and written back after the loop. Each string is first cut to a UTF-8 byte
 * limit and marked with '$', then has Hive delimiter characters turned into spaces.
 */
package com.sensorsdata.logagent.processor;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.BigIntegerNode;
import com.fasterxml.jackson.databind.node.DoubleNode;
import com.fasterxml.jackson.databind.node.JsonNodeType;
import com.fasterxml.jackson.databind.node.LongNode;
import com.fasterxml.jackson.databind.node.TextNode;
import com.sensorsdata.logagent.common.Configurable;
import com.sensorsdata.logagent.common.Configuration;
import com.sensorsdata.logagent.common.Constants;
import com.sensorsdata.logagent.common.ErrorCode;
import com.sensorsdata.logagent.common.LogEntry;
import com.sensorsdata.logagent.common.RecordType;
import com.sensorsdata.logagent.utils.StrBuilderPool;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.tuple.ImmutablePair;
import org.apache.commons.lang3.tuple.Pair;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 执行 hive 分隔符与字符串截断逻辑
 */
public class FormatProcessor implements Configurable {
    private static final Logger logger = LoggerFactory.getLogger(FormatProcessor.class);

    /**
     * Byte limit for ordinary string values and for every string inside arrays.
     */
    private static final int STR_BYTE_SIZE_TRUNCATE_THRESHOLD = 255;
    /**
     * Larger limit that applies only to top-level string properties of item records.
     */
    private static final int ITEM_STR_BYTE_SIZE_TRUNCATE_THRESHOLD = 1 * 1024 * 1024; // 1 MiB
    /**
     * Constant flag that gates the extra info logs about truncated strings.
     */
    private static final boolean DETAIL_LOG = true;

    /**
     * 如果字符串里含有 \0,\1,\2,\3,\4,\n 替换为空格
     *
     * @param str 待处理字符串
     * @return 替换后的字符串，无需替换时返回 null
     */
    public static String dealWithHiveDelimiter(String str) {

        // The first scan finds the earliest char at or below 0x04, or a newline. If none is found,
        // null tells the caller that no change is needed and no copy is made.
        int index = -1;
        for (int i = 0; i < str.length(); i++) {
            char ch = str.charAt(i);
            if (ch <= 0x04 || ch == '\n') {
                index = i;
                break;
            }
        }

        if (index == -1) {
            return null;
        }

        StrBuilderPool.StrBuilderNode strBuilderNode = StrBuilderPool.getInstance();
        strBuilderNode.append(str);
        // Only chars from the first hit onward are rewritten, so "a\nb" becomes "a b". Each
        // replaced char and its space are both one byte, so the UTF-8 size is unchanged.
        for (int i = index; i < str.length(); i++) {
            char ch = str.charAt(i);
            if (ch <= 0x04 || ch == '\n') {
                strBuilderNode.setCharAt(i, ' ');
            }
        }
        return strBuilderNode.toString();
    }

    /**
     * 按照 UTF-8 字节大小截取字符串，截断时末尾追加 '$'
     * bytesLimit 为按照字节大小计算的限制量
     *
     * @param str        待处理字符串
     * @param bytesLimit 限制量
     * @return String
     */
    public static String truncateStringByBytesLimit(String str, int bytesLimit) {
        // Counts UTF-8 bytes per UTF-16 char without encoding: up to 0x7F is 1 byte, up to 0x7FF
        // is 2, a high surrogate with its partner is 4, and anything else is 3.
        int strLength = str.length();
        // 字符数足够少时不可能超出限制
        if (strLength < bytesLimit / 6) {
            // With a limit of 255 the cutoff is 42, so a string of at most 41 chars is at most 123
            // bytes and is returned untouched.
            return str;
        }

        int strByteSize = 0;
        boolean allCharConvertible = true;
        int truncateIndex = -1;
        int usedByte = 0;
        for (int i = 0; i < strLength; i++) {
            char ch = str.charAt(i);
            if (ch <= 0x7f) {
                // 1 byte
                strByteSize++;
            } else if (ch <= 0x7ff) {
                // 2 bytes
                strByteSize += 2;
            } else if (Character.isHighSurrogate(ch)) {
                // 4 bytes 代理对
                // 跳过下一个 char
                strByteSize += 4;
                // Skips the low surrogate so the pair is counted once as 4 bytes. truncateIndex
                // then points at the low surrogate.
                i++;
            } else {
                // 3 bytes
                strByteSize += 3;
            }

            // The first char that pushes the total over the limit ends the scan. truncateIndex and
            // usedByte keep the last position that still fit.
            if (strByteSize > bytesLimit) {
                allCharConvertible = false;
                break;
            } else {
                // The last char that fits, the low surrogate of a pair included.
                truncateIndex = i;
                usedByte = strByteSize;
            }
        }

        // This stays true only when the whole string fits, and the same instance is returned.
        // Callers detect truncation by comparing with equals.
        if (allCharConvertible) {
            return str;
        } else {
            if (usedByte == bytesLimit) {
                // Keeps the result within the limit after adding '$': if exactly 255 ASCII chars
                // fit, 254 chars plus '$' give 255 bytes. If the first char alone exceeds the
                // limit, the result is just "$". A surrogate pair is dropped whole.
                truncateIndex -= Character.isLowSurrogate(str.charAt(truncateIndex)) ? 2 : 1;
            }
            // When usedByte is below the limit there is at least one spare byte for '$'. For
            // example, 253 ASCII chars followed by a 3-byte char reach 256, so the result is 253
            // chars plus '$', which is 254 bytes.
            return StrBuilderPool.getInstance().append(str, 0, truncateIndex + 1).append('$').toString();
        }
    }


    /**
     * Returns false after handing the entry to BadRecordProcessor when a type or list rule fails.
     * Otherwise it returns true with the properties rewritten in place.
     */
    public boolean process(LogEntry logEntry) throws Exception {
        // profile_unset is skipped entirely: its properties are neither validated nor rewritten.
        if (logEntry.getType() == RecordType.PROFILE_UNSET) {
            return true;
        }

        boolean stringTooLong = false;
        boolean numberOverflow = false;
        // Replacements are set after the loop, because setting fields while iterating fields()
        // would break the iterator. Removals go through the iterator itself.
        List<Pair<String, JsonNode>> replaceNodes = null;
        Iterator<Map.Entry<String, JsonNode>> propertiesIterator = logEntry.getProperties().fields();
        while (propertiesIterator.hasNext()) {
            Map.Entry<String, JsonNode> propertyNodeEntry = propertiesIterator.next();
            String propertyName = propertyNodeEntry.getKey();
            JsonNode propertyValueNode = propertyNodeEntry.getValue();
            // The first property that is not an array rejects a profile_append record.
            // profile_increment applies the same rule to numbers just below.
            if (logEntry.getType() == RecordType.PROFILE_APPEND
                    && propertyValueNode.getNodeType() != JsonNodeType.ARRAY) {
                logEntry.setDebugLog("Record type 'profile_append' property must be LIST, property '"
                        + propertyName + "' type is '"
                        + propertyValueNode.getNodeType() + "'");
                logger.warn("{}, record: {}", logEntry.getDebugLog(), logEntry);
                BadRecordProcessor.dealWithBadRecord(logEntry, ErrorCode.PROPERTY_IN_PROFILE_APPEND_MUST_BE_LIST);
                return false;
            }
            if (logEntry.getType() == RecordType.PROFILE_INCREMENT
                    && propertyValueNode.getNodeType() != JsonNodeType.NUMBER) {
                logEntry.setDebugLog("Record type 'profile_increment' property must be NUMBER, " +
                        "property '" + propertyName + "' type is '"
                        + propertyValueNode.getNodeType() + "'");
                logger.warn("{}, record: {}", logEntry.getDebugLog(), logEntry);
                BadRecordProcessor.dealWithBadRecord(logEntry, ErrorCode.PROPERTY_IN_PROFILE_INCREMENT_MUST_BE_NUMBER);
                return false;
            }
            switch (propertyValueNode.getNodeType()) {
                case NUMBER:
                    boolean needRemove = false;
                    // LongNode and DoubleNode values beyond ±9e15 are removed, and BigIntegerNode
                    // values are always removed. Other numeric nodes, such as int or decimal
                    // nodes, are kept.
                    if (propertyValueNode instanceof LongNode) {
                        long longValue = propertyValueNode.asLong();
                        // 9000000000000001 is removed and 9000000000000000 is kept.
                        if (longValue > 9000000000000000L || longValue < -9000000000000000L) {
                            needRemove = true;
                        }
                    } else if (propertyValueNode instanceof DoubleNode) {
                        double doubleValue = propertyValueNode.doubleValue();
                        if (doubleValue > 9E15 || doubleValue < -9E15) {
                            needRemove = true;
                        }
                    } else if (propertyValueNode instanceof BigIntegerNode) {
                        needRemove = true;
                    }
                    /* Number 超过限定残忍删除 */
                    if (needRemove) {
                        logEntry.setDebugLog("Number property '" + propertyName + "' value '"
                                + propertyValueNode.asText() + "' overflow");
                        // Only the first overflow in a record is reported to BadRecordProcessor.
                        // Every overflowing property is still removed and logged, and the record
                        // itself passes.
                        if (!numberOverflow) {
                            BadRecordProcessor.dealWithBadRecord(logEntry, ErrorCode.NUMBER_PROPERTY_OVERFLOW);
                            numberOverflow = true;
                        }
                        logger.warn("Number property {} value '{}' overflow, property will be removed."
                                , propertyName, propertyValueNode.asText());
                        propertiesIterator.remove();
                    }
                    break;
                case ARRAY:
                    ArrayNode arrayNode = null;
                    int arrayItemSize = propertyValueNode.size();
                    // More than 500 elements rejects the record, while exactly 500 passes.
                    if (arrayItemSize > 500) {
                        logEntry.setDebugLog("List property " + propertyName
                                + " element size " + arrayItemSize + " exceed max size "
                                + 500 + ".");
                        logger.warn("{}, record: {}", logEntry.getDebugLog(), logEntry);
                        BadRecordProcessor.dealWithBadRecord(logEntry, ErrorCode.LIST_ELEMENT_SIZE_EXCEED);
                        return false;
                    }
                    for (int i = 0; i < arrayItemSize; ++i) {
                        JsonNode jsonNode = propertyValueNode.get(i);
                        // Any non-string element, including a number or a nested array, rejects
                        // the whole record.
                        if (!jsonNode.getNodeType().equals(JsonNodeType.STRING)) {
                            logEntry.setDebugLog("Value in array property must be string, please check property: " + propertyName);
                            logger.warn("{}, record: {}", logEntry.getDebugLog(), logEntry);
                            BadRecordProcessor.dealWithBadRecord(logEntry, ErrorCode.VALUE_IN_LIST_MUST_BE_STRING);
                            return false;
                        }
                        boolean tooLong = false;
                        String oldStr = jsonNode.asText();
                        String truncatedString = truncateStringByBytesLimit(oldStr, STR_BYTE_SIZE_TRUNCATE_THRESHOLD);
                        if (!oldStr.equals(truncatedString)) {
                            if (DETAIL_LOG) {
                                logger.info("String in list too long, truncate to max length: {}, original: {}",
                                        STR_BYTE_SIZE_TRUNCATE_THRESHOLD, oldStr);
                            }
                            tooLong = true;
                            oldStr = truncatedString;
                        }
                        // Truncation runs before delimiter replacement, so the '$' marker survives
                        // and the byte limit holds on the final text.
                        String newStr = dealWithHiveDelimiter(oldStr);
                        // dealWithHiveDelimiter returns null when nothing changed, so a string
                        // that was truncated but is otherwise clean still needs newStr set here.
                        if (newStr == null && tooLong) {
                            newStr = oldStr;
                        }
                        if (newStr != null) {
                            // The copy is built lazily. When the first changed element appears,
                            // the earlier unchanged elements are copied in, and from then on every
                            // element is appended, so the order matches the original.
                            if (arrayNode == null) {
                                arrayNode = Constants.DEFAULT_OBJECT_MAPPER.createArrayNode();
                                for (int j = 0; j < i; ++j) {
                                    arrayNode.add(propertyValueNode.get(j));
                                }
                            }
                            arrayNode.add(TextNode.valueOf(newStr));
                        } else if (arrayNode != null) {
                            arrayNode.add(jsonNode);
                        }
                    }
                    if (arrayNode != null) {
                        if (replaceNodes == null) {
                            replaceNodes = new ArrayList<>();
                        }
                        replaceNodes.add(new ImmutablePair<>(propertyName, arrayNode));
                    }
                    break;
                case STRING:
                    boolean tooLong = false;
                    // 内置属性 $element_selector 无需替换
                    if ("$element_selector".equals(propertyName)) {
                        break;
                    }
                    String oldStr = propertyValueNode.asText();
                    int limit = STR_BYTE_SIZE_TRUNCATE_THRESHOLD;
                    // Item records allow top-level strings up to 1 MiB, while their array elements
                    // still use the 255-byte limit.
                    if (logEntry.isItemRecord()) {
                        limit = ITEM_STR_BYTE_SIZE_TRUNCATE_THRESHOLD;
                    }
                    String truncatedString = truncateStringByBytesLimit(oldStr, limit);
                    if (!oldStr.equals(truncatedString)) {
                        // stringTooLong is set only for top-level strings, not array elements, and
                        // it alone triggers the summary log below.
                        stringTooLong = true;
                        tooLong = true;
                        oldStr = truncatedString;
                    }

                    String newStr = dealWithHiveDelimiter(oldStr);
                    if (newStr == null && tooLong) {
                        newStr = oldStr;
                    }
                    if (newStr != null) {
                        if (replaceNodes == null) {
                            replaceNodes = new ArrayList<>();
                        }
                        replaceNodes.add(new ImmutablePair<>(propertyName, TextNode.valueOf(newStr)));
                    }
                    break;
                default:
                    // do nothing
            }
        }
        if (replaceNodes != null) {
            // The summary lists every replaced property, including ones changed only for
            // delimiters, but it is written only when some top-level string was truncated.
            if (DETAIL_LOG && stringTooLong) {
                StrBuilderPool.StrBuilderNode stringBuilder = StrBuilderPool.getInstance();
                for (Pair<String, JsonNode> replaceNode : replaceNodes) {
                    if (stringBuilder.length() != 0) {
                        stringBuilder.append(", ");
                    }
                    stringBuilder.append(replaceNode.getKey());
                }
                logger.info("String property with hive delimiter or too long, properties: [{}], logEntry: {}",
                        stringBuilder.build(), logEntry);
            }
            for (Pair<String, JsonNode> replaceNode : replaceNodes) {
                logEntry.getProperties().set(replaceNode.getKey(), replaceNode.getValue());
            }
        }
        return true;
    }

    @Override
    public boolean configure(Configuration configuration) throws Exception {
        return true;
    }
}
