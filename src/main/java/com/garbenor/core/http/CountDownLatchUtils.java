package com.garbenor.core.http;

import com.garbenor.core.BaseActivity;

import java.util.Collection;
import java.util.concurrent.CountDownLatch;

/**
 * Builds the latch an http event waits on (as one of its params) before it ends: one count for
 * each CountDownLatchActivityPlugin of the screen that takes it.
 */
public class CountDownLatchUtils {

	public static CountDownLatch buildCountDownLatch(BaseActivity activity) {
		Collection<CountDownLatchActivityPlugin> plugins = activity.getPlugins(CountDownLatchActivityPlugin.class);
		CountDownLatch cdl = new CountDownLatch(plugins.size());
		for (CountDownLatchActivityPlugin p : plugins) {
			if (!p.onRequestCountDownLatch(cdl)) {
				cdl.countDown();
			}
		}
		return cdl;
	}
}
