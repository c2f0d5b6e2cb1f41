/*
 * Stand-in for the iFlytek speech SDK (com.iflytek.cloud), an outside speech service that cannot
 * be reached here. It recognises no sound: a session started with startListening hears what this
 * machine gives as speech, the text of the system property "stubs.speech.text" (the dictation
 * result format, one word), and ends; without it the session ends with no match.
 */
package com.iflytek.cloud;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

public class SpeechRecognizer {

	private final HashMap<String, String> mParams = new HashMap<String, String>();
	private RecognizerListener mListener;

	private SpeechRecognizer() {
	}

	public static SpeechRecognizer createRecognizer(Context context, InitListener listener) {
		SpeechRecognizer r = new SpeechRecognizer();
		if (listener != null) {
			listener.onInit(ErrorCode.SUCCESS);
		}
		return r;
	}

	public boolean setParameter(String key, String value) {
		mParams.put(key, value);
		return true;
	}

	public String getParameter(String key) {
		return mParams.get(key);
	}

	public int startListening(final RecognizerListener listener) {
		mListener = listener;
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				if (mListener != listener) {
					return;
				}
				listener.onBeginOfSpeech();
				String text = System.getProperty("stubs.speech.text");
				if (text == null || text.length() == 0) {
					listener.onError(new SpeechError(ErrorCode.ERROR_NO_MATCH, "no speech"));
				} else {
					try {
						JSONObject w = new JSONObject().put("w", text);
						JSONObject word = new JSONObject().put("cw", new JSONArray().put(w));
						JSONObject result = new JSONObject().put("ws", new JSONArray().put(word));
						listener.onResult(new RecognizerResult(result.toString()), true);
					} catch (Exception e) {
						listener.onError(new SpeechError(ErrorCode.ERROR_NO_MATCH, e.toString()));
					}
				}
				if (mListener == listener) {
					mListener = null;
					listener.onEndOfSpeech();
				}
			}
		});
		return ErrorCode.SUCCESS;
	}

	public void stopListening() {
		mListener = null;
	}

	public void cancel() {
		mListener = null;
	}

	public boolean isListening() {
		return mListener != null;
	}
}
