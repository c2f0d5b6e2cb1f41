package com.garbenor.core;

import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.io.Writer;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * A named log written to files, one file a day (log/NAME/yyyyMMdd.txt under the app's files). The
 * lines are written on one background thread in the order logged; an urgent record is written at
 * once. error() also tells the OnErrorListener (which reports errors to the server).
 */
public class FileLogger {

	public interface OnErrorListener {
		public void onError(String loggerName, String msg);
	}

	/**
	 * One log entry: a text and/or a throwable, optionally with the call stack where it was made.
	 */
	public static class Record {
		final String	mMessage;
		final Throwable	mThrowable;
		boolean			mPrintCallStack;
		boolean			mUrgent;

		public Record(String message) {
			mMessage = message;
			mThrowable = null;
		}

		public Record(Throwable throwable) {
			mMessage = null;
			mThrowable = throwable;
		}

		public Record setPrintCallStack() {
			mPrintCallStack = true;
			return this;
		}

		/**
		 * Written on the calling thread, before the call returns.
		 */
		public Record setUrgent() {
			mUrgent = true;
			return this;
		}

		String format() {
			StringBuilder sb = new StringBuilder();
			if (mMessage != null) {
				sb.append(mMessage);
			}
			if (mThrowable != null) {
				if (sb.length() > 0) {
					sb.append('\n');
				}
				sb.append(stackTrace(mThrowable));
			}
			if (mPrintCallStack) {
				sb.append('\n').append(stackTrace(new Throwable("call stack")));
			}
			return sb.toString();
		}
	}

	private static final Map<String, FileLogger>	sLoggers = new HashMap<String, FileLogger>();
	private static final ExecutorService			sWriter = Executors.newSingleThreadExecutor(new XThreadFactory("FileLogger"));
	private static OnErrorListener					sOnErrorListener;

	public static synchronized FileLogger getInstance(String name) {
		FileLogger logger = sLoggers.get(name);
		if (logger == null) {
			logger = new FileLogger(name);
			sLoggers.put(name, logger);
		}
		return logger;
	}

	public static void setOnErrorListener(OnErrorListener listener) {
		sOnErrorListener = listener;
	}

	/**
	 * The file that holds the lines the logger wrote on the day of time.
	 */
	public static String getFilePath(String loggerName, long time) {
		return getLoggerDir(loggerName) + File.separator
				+ new SimpleDateFormat("yyyyMMdd", Locale.US).format(new Date(time)) + ".txt";
	}

	static String getLoggerDir(String loggerName) {
		return FilePaths.getRootPath() + "log" + File.separator + loggerName;
	}

	static String stackTrace(Throwable t) {
		StringWriter sw = new StringWriter();
		t.printStackTrace(new PrintWriter(sw));
		return sw.toString();
	}

	private final String	mName;
	private volatile boolean mLogcat;
	private volatile int	mMaxFileNum = 7;

	private FileLogger(String name) {
		mName = name;
	}

	public FileLogger setLogcat(boolean logcat) {
		mLogcat = logcat;
		return this;
	}

	/**
	 * The number of day files kept; older ones are deleted when a new day's file starts.
	 */
	public FileLogger setMaxFileNum(int num) {
		mMaxFileNum = num;
		return this;
	}

	public void log(String msg) {
		write("I", msg, false);
	}

	public void log(String format, Object... args) {
		write("I", String.format(Locale.US, format, args), false);
	}

	public void log(Throwable t) {
		write("I", stackTrace(t), false);
	}

	public void log(Record record) {
		write("I", record.format(), record.mUrgent);
	}

	public void warn(String msg) {
		write("W", msg, false);
	}

	public void warn(String format, Object... args) {
		write("W", String.format(Locale.US, format, args), false);
	}

	public void error(String msg) {
		write("E", msg, false);
		OnErrorListener l = sOnErrorListener;
		if (l != null) {
			l.onError(mName, msg);
		}
	}

	public void error(String format, Object... args) {
		error(String.format(Locale.US, format, args));
	}

	private void write(final String level, final String msg, boolean urgent) {
		final long time = System.currentTimeMillis();
		if (mLogcat) {
			if ("E".equals(level)) {
				Log.e(mName, String.valueOf(msg));
			} else if ("W".equals(level)) {
				Log.w(mName, String.valueOf(msg));
			} else {
				Log.i(mName, String.valueOf(msg));
			}
		}
		Runnable r = new Runnable() {
			@Override
			public void run() {
				writeToFile(time, level, msg);
			}
		};
		if (urgent) {
			r.run();
		} else {
			sWriter.execute(r);
		}
	}

	private synchronized void writeToFile(long time, String level, String msg) {
		Writer w = null;
		try {
			File file = new File(getFilePath(mName, time));
			if (!file.exists()) {
				File dir = file.getParentFile();
				dir.mkdirs();
				deleteOldFiles(dir);
			}
			w = new OutputStreamWriter(new FileOutputStream(file, true), "UTF-8");
			w.write(new SimpleDateFormat("HH:mm:ss.SSS", Locale.US).format(new Date(time)));
			w.write(" " + level + " " + msg + "\n");
		} catch (Exception e) {
			Log.w("FileLogger", "write " + mName + " fail:" + e);
		} finally {
			if (w != null) {
				try {
					w.close();
				} catch (Exception e) {
				}
			}
		}
	}

	private void deleteOldFiles(File dir) {
		String[] names = dir.list();
		if (names == null || names.length < mMaxFileNum) {
			return;
		}
		// yyyyMMdd names sort by date: the oldest go first until one place is left for today.
		Arrays.sort(names);
		for (int i = 0; i <= names.length - mMaxFileNum; i++) {
			new File(dir, names[i]).delete();
		}
	}
}
