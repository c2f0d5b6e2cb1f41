/*
 * Writes one message to the "locate" log through FileLogger.
 */
package com.garbenor.waiqing.locate;

import com.garbenor.core.FileLogger;

/**
 * The location log file.
 */
public class LocateLogger {

	public static void log(String msg){
		FileLogger.getInstance("locate").log(msg);
	}
}
