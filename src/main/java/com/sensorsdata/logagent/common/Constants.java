/*
 * Shared constants and helpers for the agent. A single Jackson mapper is configured once in a
 * static block, and an ObjectNode writer is built from it. objectNodeToString never throws; on
 * failure it returns a marker string instead. The class also holds JSON field names and project
 * defaults, plus two read-only name sets. chooseOneBySeed picks one entry from a delimited list,
 * and the same seed always gives the same entry for that list.
 */
package com.sensorsdata.logagent.common;

import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.ObjectWriter;
import com.fasterxml.jackson.databind.PropertyNamingStrategies;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.fasterxml.jackson.databind.node.TextNode;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class Constants {
    private static final Logger log = LoggerFactory.getLogger(Constants.class);

    /* jackson */
    public static final ObjectMapper DEFAULT_OBJECT_MAPPER = new ObjectMapper();
    /**
     * Assigned in the static block only after the mapper is configured, because an ObjectWriter
     * keeps a snapshot of the mapper's settings from when it is created.
     */
    public static final ObjectWriter DEFAULT_OBJECT_NODE_WRITER;

    static {
        // Unknown JSON fields are ignored instead of failing when JSON is bound to Java classes.
        DEFAULT_OBJECT_MAPPER.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);
        // Snake case applies to bean property names during binding; it does not rename keys
        // already inside an ObjectNode tree.
        DEFAULT_OBJECT_MAPPER.setPropertyNamingStrategy(PropertyNamingStrategies.SNAKE_CASE);
        DEFAULT_OBJECT_NODE_WRITER = DEFAULT_OBJECT_MAPPER.writerFor(ObjectNode.class);
    }

    /**
     * Any exception is logged and turned into the text SERIALIZE_FAILED, so callers always get a
     * string and must not assume it is valid JSON.
     */
    public static String objectNodeToString(ObjectNode objectNode) {
        try {
            return DEFAULT_OBJECT_NODE_WRITER.writeValueAsString(objectNode);
        } catch (Exception e) {
            log.warn("write ObjectNode to string failed", e);
            return "SERIALIZE_FAILED";
        }

    }

    public static final String LOG_AGENT_LIB = "LogAgent";
    public static final String LOG_AGENT_LIB_METHOD = "tools";
    public static final String STR_DISTINCT_ID = "distinct_id";
    public static final String STR_ORIGINAL_ID = "original_id";
    public static final String STR_PROJECT = "project";
    public static final String STR_UNKNOWN = "unknown";
    public static final String STR_PROPERTIES = "properties";
    public static final String STR_EVENT = "event";
    public static final String STR_TIME = "time";
    public static final String STR_TIME_FREE = "time_free";
    public static final String STR_TYPE = "type";

    public final static int DEFAULT_PROJECT_ID = 1;

    public final static String DEFAULT_PROJECT_NAME = "default";

    public static final String PROGRESS_KEY_IN_LOGENTRY_LOGAGENT = "la";

    public static final String STR_LOGIN_ID = "login_id";
    public static final String STR_ANONYMOUS_ID = "anonymous_id";
    /**
     * One shared node is safe to reuse in many records because a TextNode's value cannot change.
     */
    public static final TextNode FAKE_DISTINCT_ID_NODE = TextNode.valueOf("FAKE_ID");

    public final static Set<String> RESERVED_PROPERTY_NAME_SET;

    static {
        // Capacity 256 with load factor 0.1 gives a resize threshold of about 25, so the 13 names
        // added below never trigger a resize, and buckets stay sparse for fast lookups.
        Set<String> reservedPropertyNameSet = new HashSet<>(256, 0.1F);
        reservedPropertyNameSet.add("distinct_id");
        reservedPropertyNameSet.add("original_id");
        reservedPropertyNameSet.add("time");
        reservedPropertyNameSet.add("properties");
        reservedPropertyNameSet.add("id");
        reservedPropertyNameSet.add("first_id");
        reservedPropertyNameSet.add("second_id");
        reservedPropertyNameSet.add("users");
        reservedPropertyNameSet.add("events");
        reservedPropertyNameSet.add("event");
        reservedPropertyNameSet.add("user_id");
        reservedPropertyNameSet.add("date");
        reservedPropertyNameSet.add("datetime");
        // Wrapped as read-only, so calling add or remove on the public set throws
        // UnsupportedOperationException.
        RESERVED_PROPERTY_NAME_SET = Collections.unmodifiableSet(reservedPropertyNameSet);
    }

    private Constants() {
    }

    /**
     * StringUtils.split treats each character of ";, \t" as a separator and drops empty pieces, so
     * "a, b;c" gives [a, b, c]. The remainder lies between -(n-1) and n-1, and Math.abs maps it to
     * a valid index; a remainder of -2 with three entries picks "c". A list with no entries makes
     * the modulo divide by zero, and a null seed throws.
     */
    public static String chooseOneBySeed(String list, String seed) {
        String[] segments = StringUtils.split(list, ";, \t");
        return segments[Math.abs(seed.hashCode() % segments.length)].trim();
    }

    public static final String JOB_CLEAN_FILES_LOG_AGENT_READER = "logAgentReader";
    public static final String JOB_CLEAN_FILES_OPERATE_TYPE = "operateFilesType";
    public static final String JOB_CLEAN_FILES_OPERATE_DAYS = "operateFilesDays";
    public static final String JOB_CLEAN_FILES_OPERATE_PATH = "operateFilesPath";

    public static final Set<String> FILES_OPERATE_TYPE;

    static {
        // Only the two codes "0" and "1" are members; the set is wrapped as read-only below.
        Set<String> filesOperateType = new HashSet<>();
        filesOperateType.add("0");
        filesOperateType.add("1");
        FILES_OPERATE_TYPE = Collections.unmodifiableSet(filesOperateType);
    }
}
