package com.garbenor.waiqing.ui.a.voice;

/**
 * Merges recognised words into a field's text.
 */
public interface VoiceRecogTextBuilder {
	public String onBuildText(String origin,String recogText);
}
