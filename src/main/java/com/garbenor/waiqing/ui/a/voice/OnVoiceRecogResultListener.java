package com.garbenor.waiqing.ui.a.voice;

/**
 * Gets the recogniser's raw results (isFinal: the last of a session).
 */
public interface OnVoiceRecogResultListener {
	public void onVoiceRecogResult(Object result,boolean isFinal);
}
