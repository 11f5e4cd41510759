/*
 * Reports a fatal failure: logs both reason texts, then writes a last_error file next to the log
 * file with both reasons, the agent context and the recent buffered logs. The file's folder comes
 * from the first recent-events appender on the root log4j logger; without one, only an error is
 * logged. The variant that takes only an exception passes no arguments and adds a note pointing to
 * the earlier log lines.
 */
package com.sensorsdata.logagent.log;

import com.sensorsdata.logagent.LogAgent;

import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.nio.file.Paths;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Enumeration;
import java.util.List;

import org.apache.log4j.Appender;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.slf4j.helpers.MessageFormatter;

public final class FailCollector {

    private static final Logger log = LoggerFactory.getLogger(FailCollector.class);
    private static final String PREFIX = "/last_error.";

    public static void collect(String reason, String enReason, Object ... args) {
        log.error(reason, args);
        log.error(enReason, args);
        writeLogs(reason, enReason, args);
    }

    public static void collect(String reason, String enReason, Throwable e, Object ... args) {
        log.error(reason, args);
        log.error(enReason, args);
        log.error("Exception detail: ", e);
        writeLogs(reason, enReason, args);
    }

    public static void collect(String reason, String enReason, Throwable e) {
        log.error(reason);
        log.error(enReason, e);
        // The exception is only written to the log, so the file's text sends the reader there.
        writeLogs(reason + "详情请见前几条日志输出。", enReason + "please refer to previous log information for details.");
    }

    private static void writeLogs(String reason, String enReason, Object ... args) {
        DailyRollingFileRecentAppender appender = null;
        Enumeration enumeration =  org.apache.log4j.Logger.getRootLogger().getAllAppenders();
        while (enumeration.hasMoreElements()) {
            Appender currAppender = (Appender) enumeration.nextElement();
            if (currAppender instanceof DailyRollingFileRecentAppender) {
                appender = (DailyRollingFileRecentAppender) currAppender;
                break;
            }
        }

        if (appender == null) {
            log.error("fail to get DRFA appender.");
            return;
        }

        // The timestamp is to the minute, so two failures in the same minute write the same file,
        // and the second replaces the first.
        String time = new SimpleDateFormat("yyyy-MM-dd-HH-mm").format(new Date());
        // Example: a log file in /x/logs gives /x/logs/last_error. followed by the timestamp.
        File file = new File(Paths.get(appender.getFile()).toAbsolutePath().getParent() + PREFIX + time);
        try (PrintWriter writer =  new PrintWriter(file)) {
            writer.println("错误原因:" + MessageFormatter.arrayFormat(reason, args).getMessage());
            writer.println("error status:" + MessageFormatter.arrayFormat(enReason, args).getMessage());
            writer.println(LogAgent.getContext().toStringPretty());
            // Draining empties the appender's buffer, so a later report holds only logs written
            // after this one.
            List<String> recentLogs = appender.getRecentLogs();
            for (String log : recentLogs) {
                writer.print(log);
            }
        } catch (IOException e) {
            log.error("Write core file failed. [path={}]", file.getAbsoluteFile());
            log.error("exception detail:", e);
        }
    }

    private FailCollector() {
        throw new UnsupportedOperationException("This is a utility class and cannot be instantiated");
    }
}
