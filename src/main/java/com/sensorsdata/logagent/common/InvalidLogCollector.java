/*
 * Routes rejected records to one sink per process, using only static state. collect first checks
 * the disable flag, then uses an extra collector if one is set. Otherwise it writes through a
 * log4j appender that is created on the first collect: a rolling file derived from the root
 * logger's output path, or console output if no file appender is made. Exceptions from either sink
 * are swallowed, so a failed write loses the record silently. setMaxBackupIndex before the first
 * collect only changes what configure will use; after that, it also updates the live file
 * appender.
 */
package com.sensorsdata.logagent.common;

import com.sensorsdata.logagent.utils.EnvUtils;

import java.io.IOException;
import java.nio.file.Paths;

import org.apache.log4j.ConsoleAppender;
import org.apache.log4j.Layout;
import org.apache.log4j.Level;
import org.apache.log4j.PatternLayout;
import org.apache.log4j.RollingFileAppender;
import org.apache.log4j.WriterAppender;
import org.apache.log4j.spi.LoggingEvent;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class InvalidLogCollector {
    private static final Logger logger = LoggerFactory.getLogger(InvalidLogCollector.class);
    /**
     * Stays null until the first collect that reaches the appender branch; configure then assigns
     * either a file or a console appender.
     */
    static WriterAppender appender;
    /**
     * Used only as the category argument of the LoggingEvent built in collect; nothing is logged
     * through it directly.
     */
    private static org.apache.log4j.Logger noUseLogger;

    private static Collector extraCollector;
    private static boolean disableCollector = false;

    private static int maxBackupIndex = 100;

    public interface Collector {
        void collect(String content);
    }

    private static void configure() {
        // A null result means no output path was found, so no file appender is tried and the
        // console fallback is used.
        String loggerFullPath = EnvUtils.getLoggerOutputPathFromAllAppenders(org.apache.log4j.Logger.getRootLogger());
        noUseLogger = org.apache.log4j.Logger.getLogger(InvalidLogCollector.class);
        if (loggerFullPath != null) {
            // PREFIX is joined as plain text with no separator, so an output path of "logs/"
            // becomes "logs/invalid_records".
            loggerFullPath += PREFIX;
            Layout layout = new PatternLayout("%m%n");
            // Checked before the appender is built, because opening the appender in append mode
            // creates the file; checking afterwards would always be true.
            boolean needRollOver = Paths.get(loggerFullPath).toFile().exists();
            // write for invalid only, it will rollover file at startup
            try {
                RollingFileAppender fileAppender = new RollingFileAppender(layout, loggerFullPath, true);
                fileAppender.setName("InvalidLogCollector");
                fileAppender.setThreshold(Level.ALL);
                fileAppender.setMaxBackupIndex(maxBackupIndex);
                fileAppender.setMaxFileSize(MAX_FILE_SIZE);
                fileAppender.activateOptions();
                // A file left from an earlier run is rolled to a numbered backup at startup, so
                // each run starts writing into an empty file.
                if (needRollOver) {
                    fileAppender.rollOver();
                }
                logger.info("InvalidLogCollector output path: {}", fileAppender.getFile());
                appender = fileAppender;
            } catch (IOException exception) {
                // A creation failure is only logged; appender stays null, and the console fallback
                // below takes over.
                logger.info("Create RollingFileAppender with exception:", exception);
            }
        }
        // Create console appender when no file appender could be created.
        if (appender == null) {
            ConsoleAppender consoleAppender = new ConsoleAppender();
            consoleAppender.setLayout(new PatternLayout("%d{ISO8601} InvalidLogCollector : %m%n"));
            consoleAppender.activateOptions();
            consoleAppender.setThreshold(Level.ALL);
            appender = consoleAppender;
        }
    }

    /**
     * These static constants are set during class initialization, before configure can run, even
     * though they are declared below it.
     */
    private static final String PREFIX = "invalid_records";
    /**
     * log4j reads this as roughly one gigabyte per file before a rollover.
     */
    private static final String MAX_FILE_SIZE = "1000000KB";

    /**
     * Content goes to the extra collector if one is set, and the file or console appender is never
     * created in that case.
     */
    public static void collect(String content) {
        if (disableCollector) {
            return;
        }
        if (extraCollector != null) {
            try {
                extraCollector.collect(content);
            } catch (Exception ignored) {
                // ignored
            }
        } else {
            if (appender == null) {
                configure();
            }
            try {
                // Calls append directly rather than doAppend, so the appender's threshold and
                // filters are skipped, and the null level is never checked; the "%m%n" layout
                // writes the content plus a newline.
                appender.append(new LoggingEvent("", noUseLogger, null, content, null));
            } catch (Exception ignored) {
                // ignored
            }
        }
    }

    /**
     * Serializes through getDataString, so a record that fails to serialize is collected as the
     * SERIALIZE_FAILED marker text.
     */
    public static void collect(LogEntry logEntry) {
        if (disableCollector) {
            return;
        }
        if (logEntry.getData() != null) {
            collect(logEntry.getDataString());
        }
    }

    public static void setExtraCollector(Collector extraCollector) {
        InvalidLogCollector.extraCollector = extraCollector;
    }

    public static void setDisableCollector(boolean disableCollector) {
        InvalidLogCollector.disableCollector = disableCollector;
    }

    public static void setMaxBackupIndex(int maxBackupIndex) {
        InvalidLogCollector.maxBackupIndex = maxBackupIndex;
        // the fallback console appender has no backups
        if (appender instanceof RollingFileAppender) {
            ((RollingFileAppender) appender).setMaxBackupIndex(maxBackupIndex);
        }
    }
}
