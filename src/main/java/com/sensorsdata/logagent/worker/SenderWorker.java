/*
 * Last worker in the flow: it sends each LogEntry's data through the Sender and records that
 * entry's source progress. When the flush timer expires, checkAfterWork flushes the Sender, logs
 * the send speed and reading position, pushes the sent progress into the shared context, and, if
 * the Sender allows, writes the context to contextFile. The context itself is sent only when the
 * slower 180-unit report timer has also expired, together with latency figures. Both timers are
 * reset only when their step completes.
 */
package com.sensorsdata.logagent.worker;

import com.sensorsdata.logagent.LogAgent;
import com.sensorsdata.logagent.LogAgentContext;
import com.sensorsdata.logagent.common.LogEntry;
import com.sensorsdata.logagent.dataflow.Worker;
import com.sensorsdata.logagent.progress.Progress;
import com.sensorsdata.logagent.reader.LogAgentSourceFileReader;
import com.sensorsdata.logagent.reader.SourceFile;
import com.sensorsdata.logagent.sender.Sender;
import com.sensorsdata.logagent.utils.Timer;

import java.io.File;
import java.util.Objects;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang3.tuple.Pair;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 通过配置的 <code>Sender</code> 发送数据，并定期刷新发送、记录和上报进度。
 */
public class SenderWorker extends Worker<LogEntry, LogEntry> {

  private static final Logger logger = LoggerFactory.getLogger(SenderWorker.class);
  /**
   * Interval of the report timer that gates sendContext.
   */
  private static final int SEND_PROGRESS_INTERVAL_SEC = 180;

  private final Sender requestSender;
  private final LogAgentContext context = LogAgent.getContext();
  private final Progress progress;
  private final LogAgentSourceFileReader sourceFileReader;
  private final File contextFile;
  private final Timer flushSenderTimer;
  private final Timer sendProgressTimer = new Timer(SEND_PROGRESS_INTERVAL_SEC);
  // record reading speed
  private long readRecordCount = 0;

  public <T> SenderWorker(Worker<T, LogEntry> preWorker,
                          Sender sender,
                          Progress progress,
                          LogAgentSourceFileReader sourceFileReader,
                          File contextFile) {
    super(preWorker);
    // No output queue, since no worker follows this one.
    this.outputQueue = null;
    this.requestSender = sender;
    this.progress = progress;
    this.sourceFileReader = sourceFileReader;
    this.contextFile = contextFile;
    this.flushSenderTimer = new Timer(context.getFlushSenderInterval());
  }

  @Override
  public void work(LogEntry logEntry) throws Exception {
    // A failed send throws before the progress is set, so the sent progress never moves past an
    // unsent record.
    if (!requestSender.send(logEntry.getData(), context)) {
      logger.warn("Send to remote failed! [record={}]", logEntry);
      throw new Exception("Send to remote failed");
    }
    progress.setSendedSourceProgress(logEntry.getSourceProgress());
    readRecordCount++;
  }

  @Override
  public void checkAfterWork() throws Exception {
    // 计时器没到时间，不需要做任何操作，可以继续发送数据
    if (!flushSenderTimer.isTimeout()) {
      return;
    }

    // 1. Flush Sender
    context.setExitCode("normal");
    // A failed flush throws before progress or the context file is updated, and the flush timer is
    // not reset.
    if (!requestSender.flush(context)) {
      throw new Exception("Flush to remote failed!");
    }

    // 2. Print Speed，读取的 file 和 offset
    double recordSendingSpeed = readRecordCount * 1000.0 / flushSenderTimer.elapsedMillisecond();
    SourceFile sourceFile = sourceFileReader.getReadingFile();
    String readingFileInfo = "no reading file info";
    if (Objects.nonNull(sourceFile)) {
      readingFileInfo = String.format("reading file: %s (key: %s, offset: %d / %d)",
              sourceFile.getFullName(), sourceFile.getFileKey(), sourceFile.tell(), sourceFile.getSize());
    }

    String latestSendRecord = "";
    // Both the progress object and its file key must exist, otherwise the last-send part of the
    // log line stays empty.
    if (Objects.nonNull(progress.getSendedSourceProgress()) && Objects.nonNull(progress.getSendedSourceProgress().getFileKey())) {
      latestSendRecord = String.format("Last send record count: %d (key: %s, offset: %d).",
              progress.getSendedSourceProgress().getCount(),
              progress.getSendedSourceProgress().getFileKey(),
              progress.getSendedSourceProgress().getOffset());
    }
    logger.info("LogAgent send speed: {} records/sec, {}. {}",
            String.format("%.2f", recordSendingSpeed), readingFileInfo, latestSendRecord);
    // The counter restarts with each flush interval so the next speed covers only that interval.
    readRecordCount = 0;

    context.setSpeed(recordSendingSpeed);

    // 3. Update Progress
    context.updateBySourceProgress(progress.getSendedSourceProgress());

    // 4. Send Context and Save Progress Record
    if (requestSender.updateProgressFile()) {
      // The text is captured before this round's latency fields and send time are set, so the file
      // written below does not yet include them.
      String progressRecordText = context.toStringPretty();
      // 到了上报时间才计算延迟数据并发送 context
      boolean sendProgressTimerTimeout = sendProgressTimer.isTimeout();
      if (sendProgressTimerTimeout) {
        if (Objects.nonNull(sourceFile)) {
          Pair<Integer, Long> latencyReport = sourceFileReader.calculateLatencyData();
          context.setLatencyDataFiles(latencyReport.getLeft());
          // Unread bytes of the current file are size minus the read position, e.g. 1000 - 400
          // gives 600.
          context.setCurrUnreadBytes(sourceFile.getSize() - sourceFile.tell());
          context.setLatencyDataSizeInByte(latencyReport.getRight());
        }
        context.setSendContextTime(System.currentTimeMillis());
        requestSender.sendContext(context);
        // Reset only after sendContext returns, so an exception there leaves the timer expired.
        sendProgressTimer.reset();
      }
      if (Objects.nonNull(progressRecordText)) {
        FileUtils.writeStringToFile(contextFile, progressRecordText);
      }
    }

    // Resetting at the end makes the next speed figure measure from the end of this flush round.
    flushSenderTimer.reset();
  }
}
