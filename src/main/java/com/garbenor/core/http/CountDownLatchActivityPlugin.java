package com.garbenor.core.http;

import com.garbenor.core.ActivityBasePlugin;

import java.util.concurrent.CountDownLatch;

/**
 * A plugin with work of its own to finish before an http event of its screen ends: given the
 * event's latch, it returns true and counts the latch down when done (false: nothing to wait for).
 */
public interface CountDownLatchActivityPlugin extends ActivityBasePlugin {
	public boolean onRequestCountDownLatch(CountDownLatch cdl);
}
