/*
 * Stores one boolean preference per conversation under a key built from the local user and the
 * conversation id, so each login keeps its own settings.
 */
package com.garbenor.im;

import com.garbenor.core.SharedPreferenceDefine;

/**
 * Per conversation "new message notify" (do not disturb off/on), for the local user.
 */
public class MessageNotifyManager {

	private static MessageNotifyManager instance = new MessageNotifyManager();

	public static MessageNotifyManager getInstance(){
		return instance;
	}

	private MessageNotifyManager(){
	}

	private static String buildKey(String id){
		return "msgnotify_" + IMKernel.getLocalUser() + "_" + id;
	}

	public boolean isNotify(String id){
		// A conversation never set reads as notified.
		return SharedPreferenceDefine.getBooleanValue(buildKey(id), true);
	}

	public void setNotify(String id, boolean notify){
		SharedPreferenceDefine.setBooleanValue(buildKey(id), notify);
	}
}
