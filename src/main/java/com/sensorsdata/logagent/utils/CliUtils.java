/*
 * Formats SLF4J-style message templates, where each {} takes the next argument, then writes the
 * text to standard output or standard error and also logs the same text at info level. Terminal
 * output and the log therefore match.
 */
package com.sensorsdata.logagent.utils;

import org.apache.commons.lang3.exception.ExceptionUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.slf4j.helpers.FormattingTuple;
import org.slf4j.helpers.MessageFormatter;

/** 命令行工具类. */
public final class CliUtils {
    private static final Logger logger = LoggerFactory.getLogger(CliUtils.class);

    /**
     * Prints the message and then the full stack trace as two separate lines, and each is also
     * logged.
     */
    public static void printToScreen(String msg, Exception e) {
        printToScreen(msg);
        printToScreen(ExceptionUtils.getStackTrace(e));
    }

    /**
     * 打印到终端，同时写入日志.
     * @param format 消息模板
     * @param argArray 模板参数
     */
    public static void printToScreen(String format, Object... argArray) {
        FormattingTuple ft = MessageFormatter.arrayFormat(format, argArray);
        System.out.println(ft.getMessage());
        logger.info("printToScreen: {}", ft.getMessage());
    }

    public static void printToStderr(String format, Object... argArray) {
        FormattingTuple ft = MessageFormatter.arrayFormat(format, argArray);
        System.err.println(ft.getMessage());
        logger.info("printToStderr: {}", ft.getMessage());
    }

    private CliUtils() {
        throw new UnsupportedOperationException("This is a utility class and cannot be instantiated");
    }
}
