/*
 * Working replacement for LightCompressor (com.abedelazizshe.lightcompressorlibrary): the
 * callbacks of a compression, per video index. They come on the compressing thread.
 */
package com.abedelazizshe.lightcompressorlibrary;

public interface CompressionListener {

	void onStart(int index);

	void onProgress(int index, float percent);

	void onSuccess(int index, long size, String path);

	void onFailure(int index, String failureMessage);

	void onCancelled(int index);
}
