package com.garbenor.core;

/**
 * Told how far a work of max steps has come.
 */
public interface ProgressListener {
	public void onProgress(int progress, int max);
}
