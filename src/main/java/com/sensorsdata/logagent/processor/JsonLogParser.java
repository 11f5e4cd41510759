/*
 * Turns one line of reader text into LogEntry objects. A line starting with '[' is read as a JSON
 * array with one entry per element; any other line is read as a single JSON object. Each entry
 * gets its own copy of the reader's SourceProgress, stamped with counters from the inherited
 * logCount, plus the current wall-clock time. Parse failures go to BadRecordProcessor and yield an
 * empty list. recover from LogParser must have run first so that status and logCount are set.
 */
package com.sensorsdata.logagent.processor;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.sensorsdata.logagent.common.Constants;
import com.sensorsdata.logagent.common.LogEntry;
import com.sensorsdata.logagent.progress.SourceProgress;
import com.sensorsdata.logagent.reader.ReaderLogEntry;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Json 日志解析器
 *
 */
public class JsonLogParser extends LogParser {

    private static final Logger logger = LoggerFactory.getLogger(JsonLogParser.class);

    @Override
    public List<LogEntry> parseToEntries(ReaderLogEntry readerLogEntry) {
        // Counts the reader line once up front, even when it later turns out blank or unparsable.
        status.increaseRawReadCount(1);
        SourceProgress sourceProgress = readerLogEntry.getSourceProgress();
        // trimToNull maps blank or whitespace-only data to null, which returns an empty list
        // without advancing logCount.
        final String originalData = StringUtils.trimToNull(readerLogEntry.getData());
        if (originalData == null) {
            return Collections.emptyList();
        }
        List<LogEntry> logEntries;
        // Dispatches on the first character: "[{...},{...}]" takes the array path and "{...}"
        // takes the single-object path.
        if (originalData.trim().charAt(0) == '[') {
            try {
                // The casts to ArrayNode and ObjectNode throw ClassCastException for well-formed
                // JSON of another shape, such as "[1,2]". The catch handles that as a bad record
                // too.
                ArrayNode lineObject = (ArrayNode) Constants.DEFAULT_OBJECT_MAPPER.readTree(originalData);
                // All elements of one array share the logCount value from before the loop as their
                // sourceCount, while count advances per element. For example, with logCount 10 and
                // three elements, the sourceCounts are 10, 10, 10, the counts are 10, 11, 12, and
                // logCount ends at 13.
                long readerLogEntryCount = logCount;
                logEntries = new ArrayList<>(lineObject.size());
                for (JsonNode jsonObject : lineObject) {
                    LogEntry logEntry = new LogEntry((ObjectNode) jsonObject);
                    SourceProgress logEntrySourceProgress = new SourceProgress(sourceProgress);
                    logEntrySourceProgress.setSourceCount(readerLogEntryCount);
                    logEntrySourceProgress.setCount(logCount++);
                    logEntry.setSourceProgress(logEntrySourceProgress);
                    logEntry.setNginxLogTime(System.currentTimeMillis());
                    logEntries.add(logEntry);
                }
                // Adds size minus one because the line was already counted once at the start. An
                // empty array adds -1 here, cancelling that first count.
                status.increaseRawReadCount(logEntries.size() - 1);
            } catch (Exception e) {
                // If an element fails after earlier ones were built, logCount keeps the increments
                // already made and the whole line's entries are dropped. An ExitException thrown
                // here propagates out of the catch.
                BadRecordProcessor.dealWithBadRecord(originalData);
                logger.warn("Parse log error: e: {}, log: {}", e, readerLogEntry);
                return Collections.emptyList();
            }
        } else {
            try {
                JsonNode jsonObject = Constants.DEFAULT_OBJECT_MAPPER.readTree(originalData);
                LogEntry logEntry = new LogEntry((ObjectNode) jsonObject);
                final SourceProgress logEntrySourceProgress = new SourceProgress(sourceProgress);
                // For a single object, sourceCount and count both take the same logCount value
                // before it is incremented.
                logEntrySourceProgress.setSourceCount(logCount);
                logEntrySourceProgress.setCount(logCount++);
                logEntry.setSourceProgress(logEntrySourceProgress);
                logEntry.setNginxLogTime(System.currentTimeMillis());
                logEntries = Collections.singletonList(logEntry);
            } catch (Exception e) {
                BadRecordProcessor.dealWithBadRecord(originalData);
                logger.warn("Parse log error: e: {}, log: {}", e, readerLogEntry);
                return Collections.emptyList();
            }
        }
        return logEntries;
    }

}
