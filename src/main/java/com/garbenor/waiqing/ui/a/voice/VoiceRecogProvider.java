package com.garbenor.waiqing.ui.a.voice;

/**
 * Recognises speech into a field (id).
 */
public interface VoiceRecogProvider {
	public void requestVoiceRecog(String id,VoiceRecogListener listener,VoiceRecogTextBuilder builder);
}
