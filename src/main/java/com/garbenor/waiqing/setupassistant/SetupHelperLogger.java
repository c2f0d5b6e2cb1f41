/*
 * Sends setup-assistant log lines to the file logger named "setupassistant", which is looked up on
 * every call, and passes log, warn and error to its methods of the same level.
 */
package com.garbenor.waiqing.setupassistant;

import com.garbenor.core.FileLogger;

public final class SetupHelperLogger {

    private static final String LOGGER_NAME = "setupassistant";
    private static final SetupHelperLogger INSTANCE = new SetupHelperLogger();

    public static SetupHelperLogger getInstance() {
        return INSTANCE;
    }

    private SetupHelperLogger() {
    }

    private FileLogger logger() {
        return FileLogger.getInstance(LOGGER_NAME);
    }

    public void log(String message) {
        logger().log(message);
    }

    public void warn(String message) {
        logger().warn(message);
    }

    public void error(String message) {
        logger().error(message);
    }
}
