/*
 * Reads one line per work call from the source file reader, optionally runs a pre-processing
 * Processor over it, parses it into LogEntry objects with JsonLogParser, attaches a "lib" node
 * naming the agent and the reading file, and outputs them. It has no preceding worker, so it is
 * the start of the flow. Handling of already-read files is chosen in the constructor: a numeric
 * cron setting creates a Timer checked in checkAfterWork, and any other value registers the quartz
 * job "cleanerLogFiles", which close removes.
 */
package com.sensorsdata.logagent.worker;

import com.fasterxml.jackson.databind.node.ObjectNode;
import com.sensorsdata.logagent.LogAgent;
import com.sensorsdata.logagent.LogAgentContext;
import com.sensorsdata.logagent.LogAgentMain;
import com.sensorsdata.logagent.Processor;
import com.sensorsdata.logagent.common.Constants;
import com.sensorsdata.logagent.common.InvalidLogCollector;
import com.sensorsdata.logagent.common.LogEntry;
import com.sensorsdata.logagent.dataflow.Worker;
import com.sensorsdata.logagent.job.CleanerLogFilesJob;
import com.sensorsdata.logagent.job.QuartzManager;
import com.sensorsdata.logagent.processor.JsonLogParser;
import com.sensorsdata.logagent.reader.LogAgentSourceFileReader;
import com.sensorsdata.logagent.reader.ReaderLogEntry;
import com.sensorsdata.logagent.reader.SourceFile;
import com.sensorsdata.logagent.utils.SourceFilesUtils;
import com.sensorsdata.logagent.utils.StrBuilderPool;
import com.sensorsdata.logagent.utils.Timer;

import java.io.File;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.tuple.Pair;
import org.quartz.SchedulerException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 日志读取：逐行读取源文件，预处理并解析为 LogEntry 后输出，同时处理已读文件的压缩或清理
 */
public class ReaderWorker extends Worker<Object, LogEntry> {

  private static final Logger logger = LoggerFactory.getLogger(ReaderWorker.class);
  // 读到数据为 null 时，等待一段时间后，再次读取
  private static final int SLEEP_WHEN_READ_NULL_MS = 1000;
  private final LogAgentSourceFileReader sourceFileReader;
  private final Processor preProcessingProcessor;
  private final JsonLogParser jsonLogParser;
  private final LogAgentContext context = LogAgent.getContext();

  private final String logAgentId = context.getLogAgentId();
  /**
   * Stays null in quartz mode; both close and checkAfterWork branch on this.
   */
  private Timer cleanReadFilesTimer = null;
  // 已读文件的处理方式："0" 压缩，"1" 删除
  private final String operateFileType = context.getOperateReadFilesType();
  // 处理多少天之前的已读文件
  private final Integer operateFileDays = context.getOperateReadFilesBeforeDays();
  // 已读文件压缩后的存放路径
  private final String operateFilesPath = context.getSourcePath() + File.separator + "old";

  public ReaderWorker(LogAgentSourceFileReader sourceFileReader,
                      Processor preProcessingProcessor,
                      JsonLogParser jsonLogParser) throws Exception {
    super(null);
    this.sourceFileReader = sourceFileReader;
    this.preProcessingProcessor = preProcessingProcessor;
    this.jsonLogParser = jsonLogParser;
    // 配置为数字时，表示按该小时数的间隔处理已读文件
    if (StringUtils.isNumeric(context.getOperateReadFilesCron())) {
      // The setting is taken as hours and multiplied by 3600 in long arithmetic, e.g. "6" gives
      // 21600. isNumeric accepts only digits, so negative or decimal values take the cron path.
      cleanReadFilesTimer = new Timer(Integer.parseInt(context.getOperateReadFilesCron()) * 3600L);
    } else {
      // 否则作为 cron 表达式，交给 quartz 定时任务处理已读文件
      Map<String, Object> jobParams = new HashMap<>();
      // The job receives the reader and the same type, days and path that the timer path uses, so
      // both modes act on identical settings.
      jobParams.put(Constants.JOB_CLEAN_FILES_LOG_AGENT_READER, sourceFileReader);
      jobParams.put(Constants.JOB_CLEAN_FILES_OPERATE_TYPE, operateFileType);
      jobParams.put(Constants.JOB_CLEAN_FILES_OPERATE_DAYS, operateFileDays);
      jobParams.put(Constants.JOB_CLEAN_FILES_OPERATE_PATH, operateFilesPath);
      QuartzManager.addJob("cleanerLogFiles", new CleanerLogFilesJob(),
              context.getOperateReadFilesCron(), jobParams);
    }
  }

  /**
   * Built once for the class; each line works on a deep copy so its own $lib_detail never leaks
   * into this shared template.
   */
  private static final ObjectNode LIB_NODE = Constants.DEFAULT_OBJECT_MAPPER.createObjectNode();

  static {
    LIB_NODE.put("$lib", Constants.LOG_AGENT_LIB);
    // The version is fetched once, at class initialization.
    LIB_NODE.put("$lib_version", LogAgentMain.getVersion());
    LIB_NODE.put("$lib_method", Constants.LOG_AGENT_LIB_METHOD);
  }


  @Override
  public void work() {
    ReaderLogEntry readerLogEntry = sourceFileReader.readLine();
    if (Objects.isNull(readerLogEntry)) {
      // Waiting one second when nothing is read keeps the loop from spinning on an idle file.
      Timer.sleepMillisecond(SLEEP_WHEN_READ_NULL_MS);
      return;
    }

    if (Objects.nonNull(preProcessingProcessor)) {
      String originalData = readerLogEntry.getData();
      try {
        readerLogEntry.setData(preProcessingProcessor.process(originalData));
      } catch (Exception e) {
        logger.error("Pre-processing with exception. [data={}]", originalData, e);
        // On failure the raw line, not the partly processed one, is collected as invalid and the
        // line is skipped.
        InvalidLogCollector.collect(originalData);
        return;
      }
      // An empty pre-processing result means the line is dropped without being collected.
      if (StringUtils.isEmpty(readerLogEntry.getData())) {
        return;
      }
    }

    // 一行数据可能解析出多个 LogEntry，解析不出任何数据时作为无效数据收集
    List<LogEntry> logEntryList = jsonLogParser.parseToEntries(readerLogEntry);
    if (CollectionUtils.isEmpty(logEntryList)) {
      InvalidLogCollector.collect(readerLogEntry.getData());
      return;
    }

    // One copy is made per source line and shared by all entries parsed from it.
    ObjectNode libNode = LIB_NODE.deepCopy();
    libNode.put("$lib_detail", StrBuilderPool.getInstance()
            .append(logAgentId).append("##")
            .append(sourceFileReader.getReadingFile().getFullName()).toString());
    for (LogEntry logEntry : logEntryList) {
      // Every entry of the line gets the same node instance, not a copy each.
      logEntry.getData().set("lib", libNode);
      output(logEntry);
    }
  }

  /**
   * Removes the cron job added by the constructor, so that the next run can add its own.
   */
  @Override
  public void close() {
    // Only the quartz mode registered the job, so only then is there anything to remove.
    if (cleanReadFilesTimer == null) {
      try {
        QuartzManager.removeJob("cleanerLogFiles");
      } catch (SchedulerException e) {
        logger.warn("Remove cleanerLogFiles job failed.", e);
      }
    }
  }

  /**
   * 到了处理时间时，对已读文件进行压缩或删除
   */
  @Override
  public void checkAfterWork() throws Exception {
    // Runs only in timer mode; a blank operate type disables read-file handling entirely.
    if (StringUtils.isNotBlank(operateFileType) && cleanReadFilesTimer != null && cleanReadFilesTimer.isTimeout()) {
      // Resetting first starts the next interval now, even if compression or cleaning throws
      // below.
      cleanReadFilesTimer.reset();
      Pair<List<SourceFile>, Integer> sourceFilesInfoPair = sourceFileReader.getFileListAndReadingFileIndex();
      Integer readIndex = sourceFilesInfoPair.getRight();
      List<SourceFile> sourceFiles = sourceFilesInfoPair.getLeft();
      // 正在读取的文件之前的文件都已读完
      List<SourceFile> readFiles = sourceFiles.subList(0, readIndex);
      switch (operateFileType) {
        // 压缩已读文件到归档路径
        case "0":
          logger.info("start compress already read files.[Interval:{},beforeDays:{},compressPath:{}]", context.getOperateReadFilesCron(),
              operateFileDays, operateFilesPath);
          SourceFilesUtils.compressFiles(readFiles, operateFileDays, context.getFileMatchPattern(), operateFilesPath);
          break;
        // 删除已读文件
        case "1":
          logger.info("start clean already read files.[Interval:{},beforeDays:{}]", context.getOperateReadFilesCron(), operateFileDays);
          SourceFilesUtils.cleanReadFiles(readFiles, operateFileDays, context.getFileMatchPattern());
          logger.info("end clean already read files.");
          break;
        default:
          // An unknown type is only logged; the timer has already been reset, so it is checked
          // again next interval.
          logger.info("Invalid operate files type.[operateFileType:{}]", operateFileType);
          break;
      }
    }
  }
}
