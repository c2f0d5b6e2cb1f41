/*
 * Stand-in for Fotoapparat (io.fotoapparat), a camera device library: loggers to logcat, to a file
 * (fotoapparat.log in the app's files folder), or to several at once.
 */
package io.fotoapparat.log;

import android.content.Context;
import android.util.Log;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;

public class LoggersKt {

	public static Logger logcat() {
		return new Logger() {

			@Override
			public void log(String message) {
				Log.d("Fotoapparat", message);
			}

			@Override
			public void recordMethod() {
				log(callerName());
			}
		};
	}

	public static Logger fileLogger(Context context) {
		final File file = new File(context.getFilesDir(), "fotoapparat.log");
		return new Logger() {

			@Override
			public synchronized void log(String message) {
				try (FileWriter writer = new FileWriter(file, true)) {
					writer.write(message + "\n");
				} catch (IOException e) {
					Log.w("Fotoapparat", "cannot write " + file, e);
				}
			}

			@Override
			public void recordMethod() {
				log(callerName());
			}
		};
	}

	public static Logger loggers(final Logger... loggers) {
		return new Logger() {

			@Override
			public void log(String message) {
				for (Logger logger : loggers) {
					logger.log(message);
				}
			}

			@Override
			public void recordMethod() {
				for (Logger logger : loggers) {
					logger.log(callerName());
				}
			}
		};
	}

	private static String callerName() {
		StackTraceElement[] trace = new Throwable().getStackTrace();
		return trace.length > 3 ? trace[3].getClassName() + "." + trace[3].getMethodName() : "";
	}
}
