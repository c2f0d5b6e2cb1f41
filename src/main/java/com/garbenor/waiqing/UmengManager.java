/*
 * Connects the app to the Umeng analytics SDK through one shared instance. preinit and init read
 * the app key from the manifest meta-data entry UMENG_APPKEY and swallow any failure. init also
 * registers the instance with XApplication, so activity resume and pause events reach
 * MobclickAgent as page sessions. onEvent sends custom events with the application context.
 */
package com.garbenor.waiqing;

import android.content.Context;
import android.content.pm.PackageManager;

import com.loopj.android.http.RequestParams;
import com.umeng.analytics.MobclickAgent;
import com.umeng.commonsdk.UMConfigure;
import com.garbenor.core.BaseActivity;
import com.garbenor.core.Event;
import com.garbenor.core.XApplication;
import com.garbenor.core.http.HttpResultErrorHandler;
import com.garbenor.core.module.ActivityPauseListener;
import com.garbenor.core.module.ActivityResumeListener;
import com.garbenor.utils.SystemUtils;

import java.util.HashMap;

public class UmengManager implements ActivityResumeListener,ActivityPauseListener,HttpResultErrorHandler{
	
	private static final UmengManager sInstance = new UmengManager();
	
	public static UmengManager getInstance(){
		return sInstance;
	}
	
	
	/**
	 * HTTP result errors are accepted as a registered handler but ignored.
	 */
	@Override
	public void onHandleHttpResultError(Event event, String strRequst,
			RequestParams httpParams, String url, Exception error) {
	}
	
	public static void preinit(Context context){
		// A missing meta-data bundle or key throws inside this try and is silently discarded,
		// leaving the SDK unconfigured.
		try{
			UMConfigure.preInit(context, 
					context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA).metaData.getString("UMENG_APPKEY"), 
					"default");
		}catch (Throwable e) {
			
		}
	}
	
	public static void init(Context context){
		try{
			UMConfigure.init(context, 
					context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA).metaData.getString("UMENG_APPKEY"), 
					"default", UMConfigure.DEVICE_TYPE_PHONE, "");
			
			// Uncaught-exception capture is switched on only outside debug builds.
			MobclickAgent.setCatchUncaughtExceptions(!SystemUtils.isDebug());
		}catch (Throwable e) {
		}
		
		// Sits outside the try, so the lifecycle hooks are registered even if SDK initialisation
		// failed.
		XApplication.addManager(getInstance());
	}

	@Override
	public void onActivityResume(BaseActivity activity) {
		MobclickAgent.onResume(activity);
	}


	@Override
	public void onActivityPause(BaseActivity activity) {
		MobclickAgent.onPause(activity);
	}

	public static void onEvent(String eventId,HashMap<String, String> map){
		try{
			// Failures are printed rather than thrown, so an analytics error never interrupts the
			// caller.
			MobclickAgent.onEvent(XApplication.getApplication(), eventId, map);
		}catch (Throwable e) {
			e.printStackTrace();
		}
	}
}
