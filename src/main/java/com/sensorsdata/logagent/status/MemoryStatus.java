/*
 * Holds one status verdict: a RunStatus, a message, and the epoch-millisecond time it was built.
 * toString renders it as the status and message joined by a vertical bar, e.g. ERROR|text.
 */
package com.sensorsdata.logagent.status;

public class MemoryStatus {

  private Long currentTime;
  private RunStatus runStatus;
  private String message;

  public MemoryStatus(RunStatus status, String message) {
    // Stamped when the object is built, not when the status was derived.
    currentTime = System.currentTimeMillis();
    runStatus = status;
    this.message = message;
  }

  @Override
  public String toString() {
    return String.format("%s|%s", runStatus, message);
  }

  public Long getCurrentTime() {
    return currentTime;
  }

  public RunStatus getRunStatus() {
    return runStatus;
  }

  public String getMessage() {
    return message;
  }

  public void setCurrentTime(Long currentTime) {
    this.currentTime = currentTime;
  }

  public void setRunStatus(RunStatus runStatus) {
    this.runStatus = runStatus;
  }

  public void setMessage(String message) {
    this.message = message;
  }

  public enum RunStatus {
    /** 程序正常运行 */
    NORMAL,
    /** 程序存在一些重试操作 */
    ABORT,
    /** 程序存在异常 */
    ERROR
  }

}
