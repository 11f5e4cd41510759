/*
 * Holds the agent's running counters and figures as plain fields with getters and setters, so
 * Jackson can write them both in toString and as part of a Progress checkpoint. Each increase
 * method adds one to its counter, except increaseRawReadCount, which adds any int. sendingSpeed
 * and sendingRecordsInStore change only through their setters.
 */
package com.sensorsdata.logagent.progress;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.ObjectWriter;

import java.io.IOException;
import java.io.Serializable;

public class Status implements Serializable {
    /**
     * Built from its own new ObjectMapper rather than the shared Constants mapper, so settings on
     * the shared mapper do not affect toString.
     */
    private static ObjectWriter objectWriter = new ObjectMapper().writerFor(Status.class);

    private long startTimes = 0;
    private long thisTimeStartRunningTime = 0;
    private double sendingSpeed = 0;
    private long sendingRecordsInStore;
    private long counterFilteredByExpiredTime = 0;
    private long counterInvalidLogEntry = 0;
    private long counterInvalidReaderLogEntry;

    private long sentToKafka = 0;

    /**
     * 累计读取的原始日志条数
     */
    private long rawReadCount = 0;
    /**
     * 额外读取条数
     */
    private long extraDataCount = 0;


    /**
     * Marks a new run by recording the current time as its start and adding one to the number of
     * starts.
     */
    public void updateRunningStatus() {
        thisTimeStartRunningTime = System.currentTimeMillis();
        startTimes = startTimes + 1;
    }

    public void increaseCounterFilteredByExpiredTime() {
        counterFilteredByExpiredTime = counterFilteredByExpiredTime + 1;
    }

    public void increaseCounterInvalidReaderLogEntry() {
        counterInvalidReaderLogEntry = counterInvalidReaderLogEntry + 1;
    }

    public void increaseCounterInvalidLogEntry() {
        counterInvalidLogEntry = counterInvalidLogEntry + 1;
    }

    public void increaseCounterSentToKafka() {
        sentToKafka = sentToKafka + 1;
    }

    public void increaseCounterExtraData() {
        extraDataCount += 1;
    }

    /**
     * Returns JSON of every getter-exposed field, or "{}" if writing fails, so toString never
     * throws an IOException.
     */
    @Override
    public String toString() {
        try {
            return objectWriter.writeValueAsString(this);
        } catch (IOException e) {
            return "{}";
        }
    }

    public long getStartTimes() {
        return startTimes;
    }

    public void setStartTimes(long startTimes) {
        this.startTimes = startTimes;
    }

    public long getThisTimeStartRunningTime() {
        return thisTimeStartRunningTime;
    }

    public void setThisTimeStartRunningTime(long thisTimeStartRunningTime) {
        this.thisTimeStartRunningTime = thisTimeStartRunningTime;
    }

    public double getSendingSpeed() {
        return sendingSpeed;
    }

    public void setSendingSpeed(double sendingSpeed) {
        this.sendingSpeed = sendingSpeed;
    }

    public long getSendingRecordsInStore() {
        return sendingRecordsInStore;
    }

    public void setSendingRecordsInStore(long sendingRecordsInStore) {
        this.sendingRecordsInStore = sendingRecordsInStore;
    }

    public long getCounterFilteredByExpiredTime() {
        return counterFilteredByExpiredTime;
    }

    public void setCounterFilteredByExpiredTime(long counterFilteredByExpiredTime) {
        this.counterFilteredByExpiredTime = counterFilteredByExpiredTime;
    }

    public long getCounterInvalidLogEntry() {
        return counterInvalidLogEntry;
    }

    public void setCounterInvalidLogEntry(long counterInvalidLogEntry) {
        this.counterInvalidLogEntry = counterInvalidLogEntry;
    }

    public long getCounterInvalidReaderLogEntry() {
        return counterInvalidReaderLogEntry;
    }

    public void setCounterInvalidReaderLogEntry(long counterInvalidReaderLogEntry) {
        this.counterInvalidReaderLogEntry = counterInvalidReaderLogEntry;
    }

    public long getSentToKafka() {
        return sentToKafka;
    }

    public void setSentToKafka(long sentToKafka) {
        this.sentToKafka = sentToKafka;
    }

    public long getRawReadCount() {
        return rawReadCount;
    }

    public void setRawReadCount(long rawReadCount) {
        this.rawReadCount = rawReadCount;
    }

    /**
     * Takes a signed int, so the count can go down. JsonLogParser passes the array size minus one,
     * which is -1 for an empty array.
     */
    public void increaseRawReadCount(int count) {
        this.rawReadCount += count;
    }

    public long getExtraDataCount() {
        return extraDataCount;
    }

    public void setExtraDataCount(long extraDataCount) {
        this.extraDataCount = extraDataCount;
    }
}
