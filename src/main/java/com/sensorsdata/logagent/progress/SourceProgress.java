/*
 * Records the position of one log source: a file key and offset, the file name, two counters and
 * the extractor id. It serializes under one-letter JSON keys, either through the Jackson
 * annotations or through the hand-built toJsonNode. Both constructors take extractorId from
 * Configuration, including the copy constructor, which copies every other field.
 * physicalOrderComparator orders positions by file name and offset, while newer compares only
 * count.
 */
package com.sensorsdata.logagent.progress;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectReader;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.sensorsdata.logagent.common.Configuration;
import com.sensorsdata.logagent.common.Constants;
import com.sensorsdata.logagent.utils.StrBuilderPool;

import java.io.IOException;
import java.io.Serializable;
import java.util.Comparator;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SourceProgress implements Serializable {
    /**
     * Sorts by logFileName first and offset second, so positions in the same file order by offset.
     * For example, ("a.log", 500) precedes ("b.log", 10). Natural string ordering requires
     * logFileName to be non-null on both sides, and the no-arg constructor leaves it null.
     */
    public static final Comparator<SourceProgress> physicalOrderComparator =
            Comparator.comparing((SourceProgress sourceProgress) -> sourceProgress.logFileName)
                    .thenComparingLong(sourceProgress -> sourceProgress.offset);

    private static final Logger logger = LoggerFactory.getLogger(SourceProgress.class);
    /**
     * Created once and shared by all parseFromJson calls.
     */
    private static ObjectReader sourceProgressReader = Constants.DEFAULT_OBJECT_MAPPER.readerFor(SourceProgress.class);
    /**
     * 唯一标识文件
     */
    @JsonProperty("f")
    private String fileKey;
    /**
     * 日志读取到的文件偏移量
     */
    @JsonProperty("o")
    private long offset;
    /**
     * 日志文件名称
     */
    @JsonProperty("n")
    private String logFileName;
    /**
     * 日志采集到的总条数
     */
    @JsonProperty("s")
    private long sourceCount;
    /**
     * 日志读取的总条数
     */
    @JsonProperty("c")
    private long count;

    @JsonProperty("e")
    private String extractorId;

    /**
     * Leaves fileKey null and offset and sourceCount at 0.
     */
    public SourceProgress() {
        this.count = 0;
        this.logFileName = null;
        this.extractorId = Configuration.getExtractorId();
    }

    /**
     * extractorId is read from the current Configuration rather than copied, so a copy made after
     * the id changes carries the new id.
     */
    public SourceProgress(SourceProgress sourceProgress) {
        this.fileKey = sourceProgress.getFileKey();
        this.offset = sourceProgress.getOffset();
        this.logFileName = sourceProgress.getLogFileName();
        this.sourceCount = sourceProgress.getSourceCount();
        this.count = sourceProgress.getCount();
        this.extractorId = Configuration.getExtractorId();
    }

    /**
     * Returns null both for null input and for any deserialization failure, logging the latter, so
     * callers must handle null.
     */
    public static SourceProgress parseFromJson(JsonNode json) {
        if (json == null) {
            return null;
        }
        try {
            return sourceProgressReader.readValue(json);
        } catch (IOException e) {
            logger.warn("Parse SourceProgress with exception:", e);
            return null;
        }
    }

    /**
     * Compares count alone. Count 7 against 5 gives true, and equal counts give false, so neither
     * of two equal positions is newer.
     */
    public boolean newer(SourceProgress another) {
        return this.count > another.getCount();
    }

    /**
     * Only a count of -1 marks an invalid position; 0 and every other value are valid.
     */
    public boolean valid() {
        return this.count != -1;
    }

    public JsonNode toJsonNode() {
        try {
            ObjectNode objectNode = Constants.DEFAULT_OBJECT_MAPPER.createObjectNode();
            objectNode.put("f", fileKey);
            objectNode.put("o", offset);
            objectNode.put("n", logFileName);
            objectNode.put("s", sourceCount);
            objectNode.put("c", count);
            objectNode.put("e", extractorId);
            return objectNode;
        } catch (Exception e) {
            logger.warn("SourceProgress to json failed, {}", this);
            return null;
        }
    }

    public String getFileKey() {
        return fileKey;
    }

    public void setFileKey(String fileKey) {
        this.fileKey = fileKey;
    }

    public long getOffset() {
        return offset;
    }

    public void setOffset(long offset) {
        this.offset = offset;
    }

    public String getLogFileName() {
        return logFileName;
    }

    public void setLogFileName(String logFileName) {
        this.logFileName = logFileName;
    }

    public long getSourceCount() {
        return sourceCount;
    }

    public void setSourceCount(long sourceCount) {
        this.sourceCount = sourceCount;
    }

    public long getCount() {
        return count;
    }

    public void setCount(long count) {
        this.count = count;
    }

    public String getExtractorId() {
        return extractorId;
    }

    public void setExtractorId(String extractorId) {
        this.extractorId = extractorId;
    }

    /**
     * extractorId is not included in the text.
     */
    @Override
    public String toString() {
        return StrBuilderPool.getInstance()
                .append("[ fileKey: ").append(fileKey)
                .append(", offset: ").append(offset)
                .append(", fileName: ").append(logFileName)
                .append(", ").append("count: ").append(count)
                .append(", sourceCount: ").append(sourceCount)
                .append(" ]")
                .toString();
    }
}
