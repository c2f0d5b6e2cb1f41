package com.garbenor.im;

import android.app.Notification;

import com.garbenor.core.SharedPreferenceDefine;

import java.util.ArrayList;
import java.util.List;

/**
 * The user's message settings (feature key to value, "1" on / "0" off): new message notify with its
 * sound and vibration, the push switches of the functions (push_*), test switches. Each user keeps
 * his own; observers learn of each change.
 */
public class IMConfigManager {

	public static final String KEY_ReceiveNewMessageNotify = "receive_newmsg_notify";
	public static final String KEY_ReceiveNewMessageSoundNotify = "receive_newmsg_sound_notify";
	public static final String KEY_ReceiveNewMessageVibrateNotify = "receive_newmsg_vibrate_notify";

	private static IMConfigManager instance = new IMConfigManager();

	public static IMConfigManager getInstance(){
		return instance;
	}

	private final List<ConfigObserver> mObservers = new ArrayList<ConfigObserver>();

	private IMConfigManager(){
	}

	public static boolean toBoolean(String value){
		return "1".equals(value) || "true".equalsIgnoreCase(value);
	}

	/**
	 * Adds the sound and vibration the user chose for new messages to the notification.
	 */
	public static void initNotificationSoundAndVibrate(Notification notification){
		if(getInstance().isReceiveNewMessageSoundNotify()){
			notification.defaults |= Notification.DEFAULT_SOUND;
		}
		if(getInstance().isReceiveNewMessageVibrateNotify()){
			notification.defaults |= Notification.DEFAULT_VIBRATE;
		}
	}

	private static String buildKey(String feature){
		return "imconfig_" + IMKernel.getLocalUser() + "_" + feature;
	}

	public boolean isNotify(String feature, boolean defValue){
		String value = SharedPreferenceDefine.getStringValue(buildKey(feature), null);
		return value == null ? defValue : toBoolean(value);
	}

	public void setNotify(String feature, boolean notify){
		setConfig(feature, notify ? "1" : "0");
	}

	/**
	 * Keeps the value and tells the observers.
	 */
	public void setConfig(String feature, String value){
		SharedPreferenceDefine.setStringValue(buildKey(feature), value);
		List<ConfigObserver> observers;
		synchronized (mObservers) {
			observers = new ArrayList<ConfigObserver>(mObservers);
		}
		for(ConfigObserver o : observers){
			o.onConfigChanged(feature, value);
		}
	}

	public boolean isReceiveNewMessageNotify(){
		return isNotify(KEY_ReceiveNewMessageNotify, true);
	}

	public boolean isReceiveNewMessageSoundNotify(){
		return isNotify(KEY_ReceiveNewMessageSoundNotify, true);
	}

	public boolean isReceiveNewMessageVibrateNotify(){
		return isNotify(KEY_ReceiveNewMessageVibrateNotify, true);
	}

	public void registerConfigObserver(ConfigObserver observer){
		synchronized (mObservers) {
			if(!mObservers.contains(observer)){
				mObservers.add(observer);
			}
		}
	}

	public static interface ConfigObserver{
		public void onConfigChanged(String feature, String value);
	}
}
