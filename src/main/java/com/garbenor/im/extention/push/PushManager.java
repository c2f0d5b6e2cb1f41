package com.garbenor.im.extention.push;

import com.garbenor.core.SharedPreferenceDefine;

/**
 * Keeps the token the push service bound this device with (the channel the server pushes to while
 * the IM connection is closed).
 */
public class PushManager {

	private static final String KEY_PushToken = "push_token";

	private static PushManager instance = new PushManager();

	public static PushManager getInstance(){
		return instance;
	}

	private PushManager(){
	}

	public void setPushToken(String token){
		SharedPreferenceDefine.setStringValue(KEY_PushToken, token);
	}

	public String getPushToken(){
		return SharedPreferenceDefine.getStringValue(KEY_PushToken, null);
	}
}
