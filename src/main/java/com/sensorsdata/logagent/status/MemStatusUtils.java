/*
 * Records agent exceptions keyed by the millisecond they were reported, and turns the recent ones
 * into a health verdict. setLogAgentExceptionMap writes into a shared static cache.
 * getLogAgentStatus snapshots the cache's timestamps and keeps those inside the context's error
 * window. It then chooses ERROR, ABORT or NORMAL from how many remain and how old the newest one
 * is.
 */
package com.sensorsdata.logagent.status;

import com.google.common.cache.CacheBuilder;
import com.google.common.cache.CacheLoader;
import com.google.common.cache.LoadingCache;
import com.sensorsdata.logagent.LogAgent;
import com.sensorsdata.logagent.LogAgentContext;
import com.sensorsdata.logagent.status.MemoryStatus.RunStatus;

import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import org.apache.commons.lang3.time.DateFormatUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MemStatusUtils {

  private static final Logger log = LoggerFactory.getLogger(MemStatusUtils.class);

  /**
   * Holds at most 50 entries, each dropped an hour after writing, which caps both the count and
   * the reach of any error window.
   */
  private static final LoadingCache<Long, Exception> LOG_AGENT_EXCEPTION_CACHE =
      CacheBuilder.newBuilder()
          .maximumSize(50)
          .expireAfterWrite(60, TimeUnit.MINUTES)
          .build(
              new CacheLoader<Long, Exception>() {
                @Override
                public Exception load(Long exceptionTime) throws Exception {
                  return null;
                }
              });

  /**
   * Reports in the same millisecond share a key, so the later one replaces the earlier and they
   * count once.
   */
  public static void setLogAgentExceptionMap(Exception e) {
    LOG_AGENT_EXCEPTION_CACHE.put(System.currentTimeMillis(), e);
  }

  public static MemoryStatus getLogAgentStatus() {
    long currentTimeMillis = System.currentTimeMillis();
    // An empty cache returns before the context is read.
    if (LOG_AGENT_EXCEPTION_CACHE.size() == 0) {
      return new MemoryStatus(RunStatus.NORMAL, "在异常统计时间窗口内，程序没有出现异常！");
    } else {
      LogAgentContext context = LogAgent.getContext();
      Integer normalWindowTimeMin = context.getNormalWindowTimeMin();
      Integer errorWindowTimeMin = context.getErrorWindowTimeMin();
      Integer errorWindowCount = context.getErrorWindowCount();
      Integer abortWindowCount = context.getAbortWindowCount();
      // The window is minutes times 60000 ms: with errorWindowTimeMin 10, an exception 700000 ms
      // old is dropped and one 500000 ms old is kept.
      Set<Long> lastExceptionSet =
          LOG_AGENT_EXCEPTION_CACHE.asMap().keySet().stream()
              .filter(it -> currentTimeMillis - it <= errorWindowTimeMin * 60 * 1000L)
              .collect(Collectors.toSet());
      log.info(
          "get logAgent status info," +
              "context normalWindowTimeMin:{},errorWindowTimeMin:{},errorWindowCount:{},abortWindowCount:{}",
          normalWindowTimeMin,
          errorWindowTimeMin,
          errorWindowCount,
          abortWindowCount
      );
      if (lastExceptionSet.isEmpty()) {
        return new MemoryStatus(RunStatus.NORMAL, "在异常统计时间窗口内，程序没有出现异常！");
      }
      // The set is non-empty here, so get() on its max cannot fail, and the newest timestamp
      // supplies the reported time and message.
      Long lastExceptionTime = lastExceptionSet.stream().max(Long::compareTo).get();
      Exception exception = LOG_AGENT_EXCEPTION_CACHE.getIfPresent(lastExceptionTime);
      String exceptionTimeStr =
          DateFormatUtils.format(
              lastExceptionTime, DateFormatUtils.ISO_8601_EXTENDED_DATETIME_FORMAT.getPattern());
      // The entry may have expired or been evicted after the snapshot, leaving getIfPresent null
      // and the placeholder text in use.
      String exceptionMessage = exception != null ? exception.getMessage() : "unknownError";
      log.info("get last exception info, time:{},message:{}", exceptionTimeStr, exceptionMessage);
      // ERROR is tested first: with errorWindowCount 5 and abortWindowCount 3, five or more recent
      // exceptions give ERROR, three or four give ABORT, and fewer go on to the age check.
      if (lastExceptionSet.size() >= errorWindowCount) {
        return new MemoryStatus(
            RunStatus.ERROR,
            String.format(
                "在异常统计窗口内，程序出现多次重试,"
                    + "最近一次异常时间为：%s,异常信息：%s"
                    + "",
                exceptionTimeStr,
                exceptionMessage));
      } else if (lastExceptionSet.size() >= abortWindowCount) {
        return new MemoryStatus(
            RunStatus.ABORT,
            String.format(
                "在异常统计窗口内，程序存在一些重试操作，"
                    + "最近一次重试时间为：%s,异常信息：%s"
                    + "",
                exceptionTimeStr,
                exceptionMessage));
      } else {
        // With normalWindowTimeMin 5, a newest exception 6 minutes old reads as recovered, while
        // one 4 minutes old still gives ABORT.
        if (currentTimeMillis - lastExceptionTime > normalWindowTimeMin * 60 * 1000L) {
          return new MemoryStatus(
              RunStatus.NORMAL,
              String.format(
                  "在异常统计窗口内，程序存在重试操作，目前已恢复正常。" + "导致重试异常时间：%s,异常信息：%s",
                  exceptionTimeStr,
                  exceptionMessage));
        } else {
          return new MemoryStatus(
              RunStatus.ABORT,
              String.format(
                  "在异常统计窗口内，程序存在一些重试操作，" + "最近一次重试时间为：%s,异常信息：%s",
                  exceptionTimeStr, exceptionMessage));
        }
      }
    }
  }

  private MemStatusUtils() {
  }
}
