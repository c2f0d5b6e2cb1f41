package com.garbenor.im;

import android.content.Context;
import android.text.TextUtils;

import com.garbenor.core.SharedPreferenceDefine;
import com.garbenor.core.XApplication;
import com.garbenor.core.module.UserInitialListener;
import com.garbenor.core.module.UserReleaseListener;
import com.garbenor.utils.SystemUtils;

/**
 * The IM kernel's login state: the user whose session the app holds (kept across restarts, so the
 * app can come back logged in), and the user module started for that user, which the
 * UserInitialListener managers follow. The IM (XMPP) connection itself is an outside service and
 * is not opened here.
 */
public class IMKernel {

	private static final String KEY_User = "im_user";
	private static final String KEY_Pwd = "im_pwd";
	private static final String Suffix = "@";

	private static IMKernel instance = new IMKernel();

	private String mUserId;
	private boolean mUserInitial;

	public static IMKernel getInstance(){
		return instance;
	}

	private IMKernel(){
	}

	/**
	 * Remembers the user and password the app logged in with.
	 */
	public static void login(String userId, String pwd){
		SharedPreferenceDefine.setStringValue(KEY_User, userId);
		SharedPreferenceDefine.setStringValue(KEY_Pwd, pwd);
	}

	/**
	 * True when a user's login is remembered, so the app may open without the login screen.
	 */
	public static boolean canLogin(){
		return !TextUtils.isEmpty(SharedPreferenceDefine.getStringValue(KEY_User, null))
				&& !TextUtils.isEmpty(SharedPreferenceDefine.getStringValue(KEY_Pwd, null));
	}

	public static String getLocalUser(){
		String user = getInstance().mUserId;
		if(user == null){
			user = SharedPreferenceDefine.getStringValue(KEY_User, "");
		}
		return user;
	}

	public static boolean isLocalUser(String userId){
		return !TextUtils.isEmpty(userId) && TextUtils.equals(removeSuffix(userId), getLocalUser());
	}

	/**
	 * An IM address "uid@host/resource" gives "uid".
	 */
	public static String removeSuffix(String from){
		if(from == null){
			return null;
		}
		int index = from.indexOf(Suffix);
		return index >= 0 ? from.substring(0, index) : from;
	}

	public static boolean isInBackground(Context context){
		return SystemUtils.isInBackground(context);
	}

	public boolean isFoceground(){
		return !isInBackground(XApplication.getApplication());
	}

	public String getUserId(){
		return mUserId;
	}

	public boolean isUserInitial(){
		return mUserInitial;
	}

	/**
	 * Starts the user's module: the user's listeners learn who is logged in (autoLogin: the app
	 * came back with a remembered login rather than the user logging in).
	 */
	public void initialUserModule(String userId, boolean autoLogin){
		if(mUserInitial && TextUtils.equals(userId, mUserId)){
			return;
		}
		if(mUserInitial){
			releaseUserModule();
		}
		mUserId = userId;
		mUserInitial = true;
		for(UserInitialListener l : XApplication.getManagers(UserInitialListener.class)){
			l.onUserInitial(userId, autoLogin);
		}
	}

	/**
	 * Ends the user's module and forgets the remembered login (logout).
	 */
	public void releaseUserModule(){
		String userId = mUserId;
		mUserInitial = false;
		mUserId = null;
		SharedPreferenceDefine.setStringValue(KEY_User, "");
		SharedPreferenceDefine.setStringValue(KEY_Pwd, "");
		if(userId != null){
			for(UserReleaseListener l : XApplication.getManagers(UserReleaseListener.class)){
				l.onUserRelease(userId);
			}
		}
	}
}
