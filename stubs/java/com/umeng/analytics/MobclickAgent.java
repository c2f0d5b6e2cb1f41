/*
 * Stand-in for Umeng's analytics agent (com.umeng.umsdk:common), an outside analytics service that
 * can't be reached here (the served SDK's classes also fail bytecode verification under the test
 * JVM). Once UMConfigure is initialised, the page starts and ends (a screen's resume and pause)
 * and the custom events are kept in the order reported (getReports) instead of being sent.
 */
package com.umeng.analytics;

import android.content.Context;

import com.umeng.commonsdk.UMConfigure;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public class MobclickAgent {

	private static final List<String> sReports = new ArrayList<String>();

	/**
	 * The service's crash capture: the stand-in catches nothing (the app's CrashUploadManager
	 * keeps the crashes).
	 */
	public static void setCatchUncaughtExceptions(boolean catchExceptions) {
	}

	public static void onResume(Context context) {
		report("page_start " + context.getClass().getName());
	}

	public static void onPause(Context context) {
		report("page_end " + context.getClass().getName());
	}

	public static void onEvent(Context context, String eventId, Map<String, String> map) {
		report("event " + eventId + " " + (map == null ? "{}" : new TreeMap<String, String>(map)));
	}

	private static synchronized void report(String report) {
		if (UMConfigure.isInit()) {
			sReports.add(report);
		}
	}

	/**
	 * What reached the service, oldest first.
	 */
	public static synchronized List<String> getReports() {
		return new ArrayList<String>(sReports);
	}
}
