/*
 * Keeps per-user face flags in shared preferences: whether the user can manage faces and the
 * user's name, both written from the login response, plus a login-use flag. The static initializer
 * registers one instance with XApplication when the class loads.
 */
package com.garbenor.waiqing.face;

import com.garbenor.core.Event;
import com.garbenor.core.SharedPreferenceDefine;
import com.garbenor.core.XApplication;
import com.garbenor.core.module.HttpLoginListener;
import com.garbenor.core.module.UserInitialListener;
import com.garbenor.core.module.UserReleaseListener;

import org.json.JSONObject;

public class FaceManager implements UserInitialListener,UserReleaseListener, HttpLoginListener{
	
	private static final String Key_LoginUse = "FaceManager.Key_LoginUse";
	private static final String Key_canManageFace = "FaceManager.Key_canManageFace";
	private static final String Key_UserName = "FaceManager.Key_UserName";
	
	static{
		XApplication.addManager(new FaceManager());
	}

	@Override
	public void onUserInitial(String userId, boolean freshRegister) {
	}
	
	@Override
	public void onUserRelease(String userId) {
		// Removing the key makes isFromLogin return its default true again; the manage flag and
		// name are left in place.
		SharedPreferenceDefine.remove(Key_LoginUse);
	}
	
	public static boolean isFromLogin(){
		// True until setLoginUse stores false, and true again after the user is released.
		return SharedPreferenceDefine.getBooleanValue(Key_LoginUse, true);
	}
	
	public static void setLoginUse(){
		SharedPreferenceDefine.setBooleanValue(Key_LoginUse, false);
	}
	
	public static boolean canManageFace(){
		return SharedPreferenceDefine.getBooleanValue(Key_canManageFace, false);
	}
	
	public static String getUserName(){
	    return SharedPreferenceDefine.getStringValue(Key_UserName, "");
	}
	
	@Override
	public void onHttpLogined(Event event, JSONObject joData) {
		// Only can_manage_face equal to 1 stores true; a missing key or any other number stores
		// false.
		int canManageFace = joData.optInt("can_manage_face", 0);
		SharedPreferenceDefine.setBooleanValue(Key_canManageFace, canManageFace==1);
		
		// A missing "name" is stored as an empty string.
		String userName = joData.optString("name");
		SharedPreferenceDefine.setStringValue(Key_UserName, userName);
	}
}
