package com.garbenor.waiqing.ui.a.voice;

/**
 * Told when recognition for a field (its id) starts and stops.
 */
public interface VoiceRecogListener {
	public void onVoiceRecogStarted(String id);
	
	public void onVoiceRecogStoped(String id);
}
