/*
 * Takes each LogEntry from the preceding worker, initializes it, marks it time-free if configured,
 * drops duplicates and expired records, adds the project name, applies the speed limiter, stamps
 * the read progress and outputs it. Entries that fail init or are expired go to
 * InvalidLogCollector, while duplicates are dropped without being collected. The project and
 * timeFree values are read once from the shared LogAgentContext when the worker is built.
 */
package com.sensorsdata.logagent.worker;

import com.sensorsdata.logagent.LogAgent;
import com.sensorsdata.logagent.LogAgentContext;
import com.sensorsdata.logagent.common.Constants;
import com.sensorsdata.logagent.common.InvalidLogCollector;
import com.sensorsdata.logagent.common.LogEntry;
import com.sensorsdata.logagent.dataflow.Worker;
import com.sensorsdata.logagent.filter.ExpiredRecordFilter;
import com.sensorsdata.logagent.filter.ReaderDuplicateRecordFilter;
import com.sensorsdata.logagent.filter.SendingSpeedLimiterFilter;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 数据处理类。
 * <p>
 * 将可以并发处理的工作放在这里处理，例如增加通用信息、数据过滤等。
 */
public class ProcessorWorker extends Worker<LogEntry, LogEntry> {

  private static final Logger log = LoggerFactory.getLogger(ProcessorWorker.class);
  private final LogAgentContext context = LogAgent.getContext();

  private final String project = context.getProject();
  /**
   * May be null; null is treated the same as false in work.
   */
  private final Boolean timeFree = context.getTimeFree();


  // filters
  private final ReaderDuplicateRecordFilter readerDuplicateRecordFilter;
  private final ExpiredRecordFilter expiredRecordFilter;
  private final SendingSpeedLimiterFilter sendingSpeedLimiterFilter;

  public <T> ProcessorWorker(Worker<T, LogEntry> preWorker,
                             ReaderDuplicateRecordFilter readerDuplicateRecordFilter,
                             ExpiredRecordFilter expiredRecordFilter,
                             SendingSpeedLimiterFilter sendingSpeedLimiterFilter
  ) {
    super(preWorker);
    this.readerDuplicateRecordFilter = readerDuplicateRecordFilter;
    this.expiredRecordFilter = expiredRecordFilter;
    this.sendingSpeedLimiterFilter = sendingSpeedLimiterFilter;
  }

  /**
   * 处理完成，把读取进度写入 la 字段
   */
  private static void doneLogEntry(LogEntry logEntry) {
    // Stores the source progress as a JSON node under the progress key, so each outgoing record
    // carries the file position it was read from.
    logEntry.getData().set(Constants.PROGRESS_KEY_IN_LOGENTRY_LOGAGENT, logEntry.getSourceProgress().toJsonNode());
  }


  @Override
  public void work(LogEntry logEntry) throws Exception {
    // 初始化数据，如果初始化失败，则放到 invalidLog 文件
    if (!logEntry.init()) {
      //保存bad record
      logEntry.addMoreInfoIntoBadRecord();
      // The entry is collected after its extra info is added and then skipped, so it never reaches
      // the filters or the next worker.
      InvalidLogCollector.collect(logEntry);
      return;
    }
    //time free
    if (timeFree != null && timeFree) {
      logEntry.getData().put(Constants.STR_TIME_FREE, true);
    }

    // 重复数据过滤
    if (readerDuplicateRecordFilter.doFilter(logEntry)) {
      // A duplicate is neither collected nor output, so it is silently lost from the flow.
      return;
    }

    // 过期的数据过滤，并丢弃过期的数据
    if (expiredRecordFilter.doFilter(logEntry)) {
      InvalidLogCollector.collect(logEntry);
      // Logs the record's log time next to getNginxLogTime, which is passed as the "now" value.
      log.warn("Expired Record. [record={}, now={}, log={}]", logEntry.getLogTime(), logEntry.getNginxLogTime(), logEntry);
      return;
    }
    // 设置了项目名时，写入 project 字段
    if (StringUtils.isNotBlank(project)) {
      logEntry.getData().put(Constants.STR_PROJECT, project);
    }
    // 发送限速
    sendingSpeedLimiterFilter.doFilter(logEntry);

    // Progress is stamped only once every filter has passed, just before the entry is handed on.
    doneLogEntry(logEntry);
    output(logEntry);
  }
}
