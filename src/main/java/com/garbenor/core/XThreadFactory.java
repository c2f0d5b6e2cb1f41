package com.garbenor.core;

import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Names the threads it makes after the pool ("name-1", "name-2"...), so logs tell them apart.
 */
public class XThreadFactory implements ThreadFactory {

	private final String		mName;
	private final AtomicInteger	mCount = new AtomicInteger();

	public XThreadFactory(String name) {
		mName = name;
	}

	@Override
	public Thread newThread(Runnable r) {
		Thread t = new Thread(r, mName + "-" + mCount.incrementAndGet());
		t.setDaemon(true);
		return t;
	}
}
