/*
 * Static shortcuts that send plain, formatted and throwable messages at log, warn and error level
 * to the file logger named daka. The logger is fetched by that name on every call, so all callers
 * write to the same log.
 */
package com.garbenor.waiqing.ui.daka;

import com.garbenor.core.FileLogger;

public class DakaLogger {
    public static void log(String message) {
        FileLogger.getInstance("daka").log(message);
    }

    public static void log(String format, Object... args) {
        FileLogger.getInstance("daka").log(format, args);
    }

    /**
     * Throwables are written at the plain log level, not through error.
     */
    public static void logError(Throwable t) {
        FileLogger.getInstance("daka").log(t);
    }

    public static void warn(String message) {
        FileLogger.getInstance("daka").warn(message);
    }

    public static void warn(String format, Object... args) {
        FileLogger.getInstance("daka").warn(format, args);
    }

    public static void error(String message) {
        FileLogger.getInstance("daka").error(message);
    }

    public static void error(String format, Object... args) {
        FileLogger.getInstance("daka").error(format, args);
    }
}
