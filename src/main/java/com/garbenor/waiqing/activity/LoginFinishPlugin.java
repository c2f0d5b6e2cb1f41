/*
 * Plugin for a BaseActivity that waits for the end of the HTTP_Login event and, on success, starts
 * the face-verification step. The first successful login runs every registered
 * LoginActivityOnCreateUIPlugin once. Each success pushes the face-config event and, unless one is
 * already waiting, adds a listener for FACE_JUDGE_STATUS_PASS. When that event ends, the listener
 * runs the activity's onDestroyPlugin managers, opens MainActivity marked as coming from login and
 * finishes the activity. The two boolean fields keep this state across repeated login attempts.
 */
package com.garbenor.waiqing.activity;

import android.os.Bundle;

import com.garbenor.core.ActivityPlugin;
import com.garbenor.core.AndroidEventManager;
import com.garbenor.core.BaseActivity;
import com.garbenor.core.Event;
import com.garbenor.core.EventManager;
import com.garbenor.core.XApplication;
import com.garbenor.utils.SystemUtils;
import com.garbenor.waiqing.WQEventCode;
import com.garbenor.waiqing.activity.main.LoginActivityOnCreateUIPlugin;
import com.garbenor.waiqing.activity.main.MainActivity;

public class LoginFinishPlugin extends ActivityPlugin<BaseActivity> implements BaseActivity.ActivityEventHandler{

	/**
	 * Codes come in blocks of ten per flow: login 7000/7001/7007, photo 7010/7011/7017, track
	 * 7020/7021/7027 and random 7030/7031/7037, each as verify, judge pass and own verify ok.
	 */
	public static final int LOGIN_FACE_VERIFY = 7000;
	public static final int FACE_JUDGE_STATUS_PASS = 7001;
	public static final int FACE_OWN_VERIFY_OK = 7007;
	public static final String FACE_STATUS_PASS = "face_status_pass";
	public static final String FACE_VERIFY_OPEN = "face_verify_open";
	public static final String LOGIN_STATUS_PASS = "login_status_pass";
	public static final String PHOTO_STATUS_PASS = "photo_status_pass";
	public static final String TRACK_STATUS_PASS = "track_status_pass";
	public static final String RANDOM_STATUS_PASS = "random_status_pass";
	public static final int PHOTO_FACE_VERIFY = 7010;
	public static final int PHOTO_JUDGE_STATUS_PASS = 7011;
	public static final int PHOTO_OWN_VERIFY_OK = 7017;
	public static final int TRACK_FACE_VERIFY = 7020;
	public static final int TRACK_JUDGE_STATUS_PASS = 7021;
	public static final int TRACK_OWN_VERIFY_OK = 7027;

	public static final int RANDOM_JUDGE_STATUS_PASS = 7031;
	public static final int RANDOM_OWN_VERIFY_OK = 7037;
	public static final int RANDOM_FACE_VERIFY = 7030;

	@Override
	public void onAttachActivity(BaseActivity activity) {
		super.onAttachActivity(activity);
		// Registration makes onHandleEventEnd receive the end of each HTTP_Login event handled by
		// this activity.
		activity.registerActivityEventHandlerEx(WQEventCode.HTTP_Login, this);
	}
	
    /**
     * Stays true only until the first successful login, so the on-create UI plugins run once per
     * plugin instance, even after several logins.
     */
    private boolean loginActivityPluginOnCreate = true;

    /**
     * Guards against stacking a second face-pass listener when the user logs in again before the
     * first one has fired.
     */
    private boolean facePassListenerAdded = false;

	@Override
	public void onHandleEventEnd(final Event event, final BaseActivity activity) {
		// A failed login changes no state and pushes no event.
		if(event.isSuccess()){
			if (loginActivityPluginOnCreate) {
				loginActivityPluginOnCreate = false;
				for (LoginActivityOnCreateUIPlugin onCreateUIPlugin : XApplication.getManagers(LoginActivityOnCreateUIPlugin.class)) {
					onCreateUIPlugin.onCreate(activity);
				}
			}
			// The face-config request is pushed on every successful login, even while an earlier
			// listener is still waiting.
			AndroidEventManager.getInstance().pushEvent(getFaceConfigEventCode());
			if (!facePassListenerAdded) {
			facePassListenerAdded = true;
			AndroidEventManager.getInstance().addEventListenerOnce(LoginFinishPlugin.FACE_JUDGE_STATUS_PASS, new EventManager.OnEventListener() {
				@Override
				public void onEventRunEnd(Event postEvent) {
					// Clearing the flag first lets a later successful login register a fresh
					// listener.
					facePassListenerAdded = false;
					for (LoginActivity.onDestroyPlugin OnDestroyPlugin : activity.getPluginHelper().getManagers(LoginActivity.onDestroyPlugin.class)) {
						OnDestroyPlugin.onDestroy();
					}

					Bundle extras = new Bundle();
					// The "jump_from" extra tells MainActivity it was opened from the login
					// screen.
					extras.putString("jump_from","login_activity");
					SystemUtils.launchActivity(activity, MainActivity.class,extras);
					// Finishing the login activity keeps it out of the back stack behind
					// MainActivity.
					activity.finish();
				}
			});
			}
		}
	}

	/**
	 * These getters return fixed path strings used as event codes; in this file only
	 * getFaceConfigEventCode is pushed.
	 */
	public static String getPhotoFaceConfigEventCode(){
		return "/facerecognition/setting/index_PhotoActivityPlugin";
	}

	public static String getFaceConfigEventCode(){
		return "/facerecognition/setting/index_MainActivityPlugin";
	}

	public static String getTrackFaceConfigEventCode(){
		return "/facerecognition/setting/index_TrackActivityPlugin";
	}

	public static String getRandomFaceConfigEventCode(){
		return "/facerecognition/setting/index_RandomCheckPlugin";
	}

	/** Asks no server: its end starts the random checks' config polling (RandomCheckManager). */
	public static String getRandomFaceTasksEventCode(){
		return "random_face_tasks_RandomCheckPlugin";
	}
}
