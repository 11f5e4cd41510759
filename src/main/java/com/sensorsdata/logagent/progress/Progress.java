/*
 * Holds the agent's checkpoint: a synced and a sent SourceProgress, the time each was last set, a
 * Status of counters and a flag. It converts to and from JSON through the shared Jackson mapper.
 * The two position setters stamp their own timestamps, so position and time change together in one
 * call. A fresh instance starts both times at -1.
 */
package com.sensorsdata.logagent.progress;

import com.sensorsdata.logagent.common.Constants;
import com.sensorsdata.logagent.utils.StrBuilderPool;

import java.io.Serializable;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class Progress implements Serializable {
    private static final Logger logger = LoggerFactory.getLogger(Progress.class);

    private SourceProgress syncedSourceProgress;
    private SourceProgress sendedSourceProgress;
    private long lastUpdateTime;
    private long lastSyncTime;
    private Status status;
    /**
     * Boxed Boolean, so besides true and false it can be null, which is its value on a fresh
     * instance.
     */
    private Boolean doNotNeedFindInKafka;

    public Progress() {
        syncedSourceProgress = new SourceProgress();
        sendedSourceProgress = new SourceProgress();
        status = new Status();
        lastSyncTime = -1;
        lastUpdateTime = -1;
    }

    /**
     * Shallow copy: the SourceProgress and Status objects are shared with the source. Mutating
     * them through either instance affects both, and only replacing them via setters separates the
     * two.
     */
    public Progress(Progress progress) {
        syncedSourceProgress = progress.syncedSourceProgress;
        sendedSourceProgress = progress.sendedSourceProgress;
        lastUpdateTime = progress.lastUpdateTime;
        lastSyncTime = progress.lastSyncTime;
        status = progress.status;
        doNotNeedFindInKafka = progress.doNotNeedFindInKafka;
    }

    /**
     * Any parse failure is logged with the input and rethrown as an unchecked RuntimeException, so
     * callers get either a Progress or an exception, never null.
     */
    public static Progress parseFromJson(String json) {
        try {
            return Constants.DEFAULT_OBJECT_MAPPER.readValue(json, Progress.class);
        } catch (Exception e) {
            logger.warn("Parse json to progress failed. [json={}]", json);
            throw new RuntimeException(e);
        }
    }

    /**
     * Failures are likewise logged and rethrown as RuntimeException rather than returning null.
     */
    public String toJsonString() {
        try {
            return Constants.DEFAULT_OBJECT_MAPPER.writeValueAsString(this);
        } catch (Exception e) {
            logger.warn("Progress to json failed. [progress={}]", this);
            throw new RuntimeException(e);
        }
    }

    public SourceProgress getSyncedSourceProgress() {
        return syncedSourceProgress;
    }

    /**
     * Replacing the synced position also records the current time as lastSyncTime.
     */
    public void setSyncedSourceProgress(SourceProgress syncedSourceProgress) {
        this.syncedSourceProgress = syncedSourceProgress;
        lastSyncTime = System.currentTimeMillis();
    }

    public SourceProgress getSendedSourceProgress() {
        return sendedSourceProgress;
    }

    /**
     * Replacing the sent position also records the current time as lastUpdateTime.
     */
    public void setSendedSourceProgress(SourceProgress sendedSourceProgress) {
        this.sendedSourceProgress = sendedSourceProgress;
        lastUpdateTime = System.currentTimeMillis();
    }

    @Override
    public String toString() {
        return StrBuilderPool.getInstance()
                .append("[ send: ").append(sendedSourceProgress)
                .append(", sync: ").append(syncedSourceProgress)
                .append(", lastSyncTime: ").append(lastSyncTime)
                .append(", lastUpdateTime: ").append(lastUpdateTime)
                .append(", status: ").append(status).append(" ]")
                .toString();
    }

    public long getLastUpdateTime() {
        return lastUpdateTime;
    }

    public long getLastSyncTime() {
        return lastSyncTime;
    }

    public Status getStatus() {
        return status;
    }

    public void setStatus(Status status) {
        this.status = status;
    }

    public Boolean getDoNotNeedFindInKafka() {
        return doNotNeedFindInKafka;
    }

    public void setDoNotNeedFindInKafka(Boolean doNotNeedFindInKafka) {
        this.doNotNeedFindInKafka = doNotNeedFindInKafka;
    }
}
