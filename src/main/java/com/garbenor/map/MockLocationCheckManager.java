/*
 * Decides whether a location should count as mocked, by reading the device's mock-GPS setting only
 * when a check flag allows it. The flag and an is_from_net marker are cached lazily from shared
 * preferences on the first isMock call. onHttpLogined overwrites both from the login response and
 * saves them, so later isMock calls use the server's values. The class also keeps a set of
 * fake-location package names and can open the developer settings screen.
 */
package com.garbenor.map;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.os.Build;
import android.os.SystemClock;

import com.garbenor.core.Event;
import com.garbenor.core.SharedPreferenceDefine;
import com.garbenor.core.XApplication;
import com.garbenor.core.module.HttpLoginListener;
import com.garbenor.utils.JsonParseUtils;
import com.garbenor.utils.SystemUtils;

import java.util.Collection;
import java.util.HashMap;

import org.json.JSONObject;

public class MockLocationCheckManager implements HttpLoginListener {
	
	private static MockLocationCheckManager instance = new MockLocationCheckManager();
	
	public static MockLocationCheckManager getInstance(){
		return instance;
	}
	
	/**
	 * Each key is also its own value, so the map works as a set and adding the same package twice
	 * keeps one entry.
	 */
	private HashMap<String, String> mMockSoftwares = new HashMap<String, String>();
	
	/**
	 * A null value means the flag has not been read from preferences yet.
	 */
	private Boolean mIsCheckMock;
	private Boolean mIsFromNet;
	private Boolean mIsRoot;
	private String mCheckMockHttpKey = "is_check_mock";
	
	private MockLocationCheckManager(){
		addMockSoftWare("com.txy.anywhere");
		addMockSoftWare("net.anylocation");
	}
	
	public final void addMockSoftWare(String pkg){
		mMockSoftwares.put(pkg, pkg);
	}
	
	/**
	 * If developer settings cannot be started, the main settings screen is tried instead, and a
	 * second failure is ignored.
	 */
	public static void launchDevelopmentSettings(Activity act) {
		Intent intent = new Intent();
		intent.setAction("com.android.settings.APPLICATION_DEVELOPMENT_SETTINGS");
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		try {
			act.startActivity(intent);
		} catch (ActivityNotFoundException e) {
			intent.setAction("android.settings.SETTINGS");
			try {
				act.startActivity(intent);
			} catch (Exception ee) {
			}
		} catch (Exception e) {
			intent.setAction("android.settings.SETTINGS");
			try {
				act.startActivity(intent);
			} catch (Exception ee) {

			}
		}
	}
	
	private enum Tip{
		Uninstall,
		Reboot
	}
	
	// packageName 该记录了packageName对应的卸载假定位软件的时间
	private boolean checkUninstallAndOpenPhoneTime(String packageName) {
		// 卸载假定位插件的系统时间，修正后的系统时间
		long uninstallFixTime = SharedPreferenceDefine.getLongValue(packageName, 0);
		// 手机开机的时间，修正后的系统时间
		long currentFixTime = XApplication.getFixSystemTime() - SystemClock.elapsedRealtime();
		// The boot time is the corrected current time minus the time elapsed since boot, so true
		// means the uninstall came after the last boot; for example, boot 1000 and uninstall 1500
		// gives true, and a missing key reads 0, giving false.
		if (uninstallFixTime > currentFixTime) {
			return true;
		}
		return false;
	}
	
	public boolean isMock(XLocation l){
		if (mIsCheckMock == null) {
			mIsCheckMock = SharedPreferenceDefine.getBooleanValue(mCheckMockHttpKey, true);
		}
		if (mIsCheckMock) {
			if (mIsFromNet == null) {
				mIsFromNet = SharedPreferenceDefine.getBooleanValue("is_from_net", false);
			}
			// Below Android M the setting is always checked; from M on, it is checked only once a
			// login response has supplied the flag.
			if (mIsFromNet || Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
				if (SystemUtils.isMockGPSSettingOpen(XApplication.getApplication())) {
					return true;
				}
			}
		}
		return false;
	}
	
	@Override
	public void onHttpLogined(Event event, JSONObject jsonObject) {
		// If the key is absent, the cached and stored values stay as they were.
		if (jsonObject.has(mCheckMockHttpKey)) {
			mIsCheckMock = JsonParseUtils.safeGetBoolean(jsonObject, mCheckMockHttpKey);
			mIsFromNet = true;
			SharedPreferenceDefine.setBooleanValue(mCheckMockHttpKey, mIsCheckMock);
			SharedPreferenceDefine.setBooleanValue("is_from_net", true);
		}
	}

	public String getAllMockPackageName(){
		StringBuffer sbPackageName = new StringBuffer();
		Collection<String> all = mMockSoftwares.values();
		for(String name : all){
			sbPackageName.append(name).append(",");
		}
		if(sbPackageName.length() > 0){
			// This drops the trailing comma, so "a,b," becomes "a,b", following HashMap iteration
			// order.
			return sbPackageName.toString().substring(0,sbPackageName.length()-1);
		}
		return "";
	}
}
