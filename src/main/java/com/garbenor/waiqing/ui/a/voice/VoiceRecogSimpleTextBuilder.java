package com.garbenor.waiqing.ui.a.voice;

/**
 * Puts the words at the cursor (insertPos), or after the text with -1. The words of one session
 * replace those it put before, as the recogniser sends the whole sentence again.
 */
public class VoiceRecogSimpleTextBuilder implements VoiceRecogTextBuilder{
	
	private int		mInsertPos;
	private String	mOrigin;
	
	public VoiceRecogSimpleTextBuilder(int insertPos){
		mInsertPos = insertPos;
	}

	@Override
	public String onBuildText(String origin, String recogText) {
		if(mOrigin == null){
			mOrigin = origin == null ? "" : origin;
		}
		if(mInsertPos < 0 || mInsertPos > mOrigin.length()){
			return mOrigin + recogText;
		}
		return mOrigin.substring(0, mInsertPos) + recogText + mOrigin.substring(mInsertPos);
	}
}
