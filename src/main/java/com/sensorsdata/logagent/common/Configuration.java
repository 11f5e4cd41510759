/*
 * Holds the agent's settings as a mutable bean: where and how source files are read, a sending
 * speed limit, the send target, and worker queue sizes and wait times. Each instance field has a
 * default or stays null, and setters store what they are given with no checks. The extractor id is
 * the exception: it is static, so one value is shared by every instance and every caller. It is
 * filled lazily from the host name on first read unless a value was set first.
 */
package com.sensorsdata.logagent.common;

import com.sensorsdata.logagent.utils.EnvUtils;

import java.io.Serializable;
import java.net.UnknownHostException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class Configuration implements Serializable {

    private static final Logger logger = LoggerFactory.getLogger(Configuration.class);


    /**
     * Static, so a value set here reaches every Configuration and every caller of getExtractorId,
     * and Java serialization does not carry it with an instance.
     */
    private static String extractorId;
    private String readerSourcePath;
    private String readerFileMatchPattern;
    private String readerStartFileName;
    /**
     * Boxed flags and numbers default to a value here, but a setter can still store null, and the
     * getter then returns null.
     */
    private Boolean readerReverseFileList = false;
    private String readerRealTimeFileName;
    private Boolean readerEnableSourceFileUpdatePath = false;

    /**
     * Defaults to 0 and is passed through unchanged; no shown code reads it.
     */
    private Integer filterSendingSpeedLimit = 0;

    private String logAgentSendTarget;
    private Boolean checkLogAgentHostKey = true;
    /* Worker	 */
    private Integer workerQueueSize = 2048;
    /**
     * Defaults are a queue size of 2048, 200 here and 120 on the next field; the setters enforce
     * no minimum, so zero or negative values are kept as given.
     */
    private Integer workerWaitWhenInputQueueEmptyMs = 200;
    private Integer workerWaitWhenOutputQueueFullMs = 120;
    private Boolean workerEnableNanoStopWatch = false;
    private Boolean timeFree = false;

    /**
     * Resolves the canonical host name only while the field is null. After a lookup failure the
     * field stays null, the call returns null, and the next call tries the lookup again.
     */
    public static String getExtractorId() {
        if (null == extractorId) {
            try {
                extractorId = EnvUtils.getCanonicalHostName();
            } catch (UnknownHostException ioe) {
                // Left null on purpose, so a later call retries the host name lookup instead of
                // caching the failure.
                extractorId = null;
                logger.warn("Set default ExtractorId to 'hostname' failed, e:", ioe);
            }
        }
        return extractorId;
    }

    /**
     * A value set before the first get skips the host name lookup entirely. Setting null brings
     * back the lazy lookup on the next get.
     */
    public static void setExtractorId(String extractorId) {
        Configuration.extractorId = extractorId;
    }

    public String getReaderSourcePath() {
        return readerSourcePath;
    }

    public String getReaderFileMatchPattern() {
        return readerFileMatchPattern;
    }

    public String getReaderStartFileName() {
        return readerStartFileName;
    }

    public Boolean getReaderReverseFileList() {
        return readerReverseFileList;
    }

    public String getReaderRealTimeFileName() {
        return readerRealTimeFileName;
    }

    public Boolean getReaderEnableSourceFileUpdatePath() {
        return readerEnableSourceFileUpdatePath;
    }

    public Integer getFilterSendingSpeedLimit() {
        return filterSendingSpeedLimit;
    }

    public String getLogAgentSendTarget() {
        return logAgentSendTarget;
    }

    public Boolean getCheckLogAgentHostKey() {
        return checkLogAgentHostKey;
    }

    public Integer getWorkerQueueSize() {
        return workerQueueSize;
    }

    public Integer getWorkerWaitWhenInputQueueEmptyMs() {
        return workerWaitWhenInputQueueEmptyMs;
    }

    public Integer getWorkerWaitWhenOutputQueueFullMs() {
        return workerWaitWhenOutputQueueFullMs;
    }

    public Boolean getWorkerEnableNanoStopWatch() {
        return workerEnableNanoStopWatch;
    }

    public Boolean getTimeFree() {
        return timeFree;
    }

    /**
     * Like every setter here, stores the argument without validation; null and empty strings are
     * accepted.
     */
    public void setReaderSourcePath(String readerSourcePath) {
        this.readerSourcePath = readerSourcePath;
    }

    public void setReaderFileMatchPattern(String readerFileMatchPattern) {
        this.readerFileMatchPattern = readerFileMatchPattern;
    }

    public void setReaderStartFileName(String readerStartFileName) {
        this.readerStartFileName = readerStartFileName;
    }

    public void setReaderReverseFileList(Boolean readerReverseFileList) {
        this.readerReverseFileList = readerReverseFileList;
    }

    public void setReaderRealTimeFileName(String readerRealTimeFileName) {
        this.readerRealTimeFileName = readerRealTimeFileName;
    }

    public void setReaderEnableSourceFileUpdatePath(Boolean readerEnableSourceFileUpdatePath) {
        this.readerEnableSourceFileUpdatePath = readerEnableSourceFileUpdatePath;
    }

    public void setFilterSendingSpeedLimit(Integer filterSendingSpeedLimit) {
        this.filterSendingSpeedLimit = filterSendingSpeedLimit;
    }

    public void setLogAgentSendTarget(String logAgentSendTarget) {
        this.logAgentSendTarget = logAgentSendTarget;
    }

    public void setCheckLogAgentHostKey(Boolean checkLogAgentHostKey) {
        this.checkLogAgentHostKey = checkLogAgentHostKey;
    }

    public void setWorkerQueueSize(Integer workerQueueSize) {
        this.workerQueueSize = workerQueueSize;
    }

    public void setWorkerWaitWhenInputQueueEmptyMs(Integer workerWaitWhenInputQueueEmptyMs) {
        this.workerWaitWhenInputQueueEmptyMs = workerWaitWhenInputQueueEmptyMs;
    }

    public void setWorkerWaitWhenOutputQueueFullMs(Integer workerWaitWhenOutputQueueFullMs) {
        this.workerWaitWhenOutputQueueFullMs = workerWaitWhenOutputQueueFullMs;
    }

    public void setWorkerEnableNanoStopWatch(Boolean workerEnableNanoStopWatch) {
        this.workerEnableNanoStopWatch = workerEnableNanoStopWatch;
    }

    public void setTimeFree(Boolean timeFree) {
        this.timeFree = timeFree;
    }
}
