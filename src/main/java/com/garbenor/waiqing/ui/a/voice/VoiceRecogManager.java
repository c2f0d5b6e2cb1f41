/*
 * Wraps a single lazily created iFlytek recogniser and passes itself to it as the callback target.
 * Each SDK callback is forwarded to whichever screen listener last started successfully, or
 * dropped when there is none. requestRecog sets the listener only on a successful start. stopRecog
 * and cancel clear it, so a listener hears the SDK only between those calls.
 */
package com.garbenor.waiqing.ui.a.voice;

import android.os.Bundle;

import com.garbenor.core.XApplication;
import com.garbenor.utils.SystemUtils;
import com.iflytek.cloud.ErrorCode;
import com.iflytek.cloud.RecognizerListener;
import com.iflytek.cloud.RecognizerResult;
import com.iflytek.cloud.SpeechError;
import com.iflytek.cloud.SpeechRecognizer;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The one speech recogniser of the app (iFlytek dictation): one listener at a time, told of the
 * start, the volume, the results and the end.
 */
public class VoiceRecogManager implements RecognizerListener{
	
	/**
	 * Tells a screen why requestRecog did not start: the recogniser could not be created, there is
	 * no network, or startListening returned an error code.
	 */
	public static enum StartFailReason{
		InitFail,
		NetWork,
		Other
	}
	
	/**
	 * What a screen hears of the recogniser.
	 */
	public static interface VoiceRecogSDKListener{
		public void onBeginOfSpeech();
		
		public void onVoiceRecogStart();
		
		public void onVoiceRecogStartFail(StartFailReason reason);
		
		public void onVoiceRecogStop();
		
		public void onVolumeChanged(int volume,byte[] data);
		
		public void onResult(RecognizerResult result,boolean isLast);
		
		public void onEvent(int eventType,int arg1,int arg2,Bundle obj);
		
		public void onError(SpeechError error);
		
		public void onEndOfSpeech();
	}
	
	private static VoiceRecogManager sInstance;
	
	/**
	 * Synchronized so concurrent first calls still create only one instance.
	 */
	public static synchronized VoiceRecogManager getInstance(){
		if(sInstance == null){
			sInstance = new VoiceRecogManager();
		}
		return sInstance;
	}
	
	private SpeechRecognizer		mRecognizer;
	private VoiceRecogSDKListener	mListener;
	
	private VoiceRecogManager(){
	}
	
	/**
	 * Starts listening for l (stopping another listener's session first).
	 */
	public void requestRecog(VoiceRecogSDKListener l){
		// The previous listener is told it stopped, through stopRecog, before the new one takes
		// over.
		if(mListener != null && mListener != l){
			stopRecog();
		}
		if(mRecognizer == null){
			mRecognizer = SpeechRecognizer.createRecognizer(XApplication.getApplication(), null);
		}
		// createRecognizer may give null; it is retried on the next request because mRecognizer
		// stays null.
		if(mRecognizer == null){
			l.onVoiceRecogStartFail(StartFailReason.InitFail);
			return;
		}
		if(!SystemUtils.isNetworkAvailable(XApplication.getApplication())){
			l.onVoiceRecogStartFail(StartFailReason.NetWork);
			return;
		}
		mRecognizer.setParameter("language", "zh_cn");
		mRecognizer.setParameter("result_type", "json");
		// Passing this routes every SDK callback through the forwarding methods below.
		int code = mRecognizer.startListening(this);
		if(code == ErrorCode.SUCCESS){
			mListener = l;
			l.onVoiceRecogStart();
		}else{
			l.onVoiceRecogStartFail(StartFailReason.Other);
		}
	}
	
	public void stopRecog(){
		if(mRecognizer != null && mRecognizer.isListening()){
			mRecognizer.stopListening();
		}
		// The field is cleared before onVoiceRecogStop, so any callbacks the recogniser sends
		// after the stop are not forwarded.
		VoiceRecogSDKListener l = mListener;
		mListener = null;
		if(l != null){
			l.onVoiceRecogStop();
		}
	}
	
	/**
	 * Drops l's session (its screen is gone) without telling it.
	 */
	public void cancel(VoiceRecogSDKListener l){
		// A listener that is not the current one leaves the running session untouched.
		if(mListener == l){
			mListener = null;
			if(mRecognizer != null){
				mRecognizer.cancel();
			}
		}
	}
	
	/**
	 * The words of a dictation result: {"ws":[{"cw":[{"w":"..."}]},...]} gives the first
	 * candidate of each word in order.
	 */
	public String parseIatResult(String json){
		StringBuilder sb = new StringBuilder();
		try{
			// For {"ws":[{"cw":[{"w":"a"}]},{"cw":[{"w":"b"}]}]} the result is "ab". On malformed
			// input, the words read before the failure are returned, which may be an empty string.
			JSONArray words = new JSONObject(json).getJSONArray("ws");
			for(int i = 0;i < words.length();i++){
				JSONArray cw = words.getJSONObject(i).getJSONArray("cw");
				sb.append(cw.getJSONObject(0).getString("w"));
			}
		}catch(Exception e){
			e.printStackTrace();
		}
		return sb.toString();
	}

	@Override
	public void onVolumeChanged(int volume, byte[] data) {
		if(mListener != null){
			mListener.onVolumeChanged(volume, data);
		}
	}

	@Override
	public void onBeginOfSpeech() {
		if(mListener != null){
			mListener.onBeginOfSpeech();
		}
	}

	@Override
	public void onEndOfSpeech() {
		if(mListener != null){
			mListener.onEndOfSpeech();
		}
	}

	@Override
	public void onResult(RecognizerResult result, boolean isLast) {
		if(mListener != null){
			mListener.onResult(result, isLast);
		}
	}

	@Override
	public void onError(SpeechError error) {
		if(mListener != null){
			mListener.onError(error);
		}
	}

	@Override
	public void onEvent(int eventType, int arg1, int arg2, Bundle obj) {
		if(mListener != null){
			mListener.onEvent(eventType, arg1, arg2, obj);
		}
	}
}
