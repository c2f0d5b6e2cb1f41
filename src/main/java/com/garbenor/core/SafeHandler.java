package com.garbenor.core;

import android.os.Handler;
import android.os.Looper;

/**
 * Wraps a Handler so that posts made after release() are silently dropped. Release is one-way and
 * clears everything still queued.
 */
public class SafeHandler {

    private final Handler mHandler;
    /**
     * volatile so that a release on one thread is seen by posts from other threads.
     */
    private volatile boolean mReleased;

    public SafeHandler() {
        mHandler = new Handler(Looper.getMainLooper());
    }

    public SafeHandler(Looper looper) {
        mHandler = new Handler(looper);
    }

    public void post(Runnable r) {
        if (!mReleased) {
            mHandler.post(r);
        }
    }

    public void postDelayed(Runnable r, long delayMillis) {
        if (!mReleased) {
            mHandler.postDelayed(r, delayMillis);
        }
    }

    /**
     * Works even after release.
     */
    public void removeCallbacks(Runnable r) {
        mHandler.removeCallbacks(r);
    }

    public void release() {
        mReleased = true;
        mHandler.removeCallbacksAndMessages(null);
    }

    public boolean isReleased() {
        return mReleased;
    }
}
