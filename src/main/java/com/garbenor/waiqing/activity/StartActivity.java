/*
 * Splash screen that decides where the app goes at startup. onCreate shows a start image, or skips
 * it when IsLoadDexActivityLaunched is set, and then calls launchGuideOrNext, after RemainTime
 * milliseconds or straight away. launchGuideActivity picks a guide screen, using version codes
 * stored through DBVersion so each guide version shows once. When no guide is due, launchNext
 * picks MainActivity or the login class. Nearly every path finishes this activity. The
 * "privacy_policy" preference defaults to true, and true gates logging, push acknowledgement and
 * login.
 */
package com.garbenor.waiqing.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.PowerManager;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.garbenor.core.FileLogger;
import com.garbenor.core.SharedPreferenceDefine;
import com.garbenor.core.ToastManager;
import com.garbenor.core.XApplication;
import com.garbenor.im.IMKernel;
import com.garbenor.jpush.JPushNotiClickHandler;
import com.garbenor.utils.SystemUtils;
import com.garbenor.waiqing.DBVersion;
import com.garbenor.waiqing.Guidance;
import com.garbenor.waiqing.WQApplication;
import com.garbenor.waiqing.WQSharedPreferenceDefine;
import com.garbenor.waiqing.activity.main.MainActivity;
import com.garbenor.waiqing_core.R;

public class StartActivity extends Activity{

	/** The language chosen in the settings holds here too (LocaleManager). */
	@Override
	protected void attachBaseContext(android.content.Context newBase) {
		super.attachBaseContext(com.garbenor.core.locale.LocaleManager.wrap(newBase));
	}

	/**
	 * Delay in milliseconds before the start image gives way to the next screen.
	 */
	public final static int RemainTime = 2000;
	
	/**
	 * One-shot flag: onCreate clears it and then skips the start layout and the delay.
	 */
	public static boolean IsLoadDexActivityLaunched;
	
	private Runnable mLaunchRunnable;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Only when the flag is false does this log the app's battery-optimization exemption (API
		// 23+) and acknowledge any push data in the launching intent.
		if(!SharedPreferenceDefine.getBooleanValue("privacy_policy", true)){
			PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);

			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
				if(pm != null && !pm.isIgnoringBatteryOptimizations(getPackageName())) {
					FileLogger.getInstance("locate").log("未关闭电池优化");
				}else if(pm != null){
					FileLogger.getInstance("locate").log("已关闭电池优化");
				}else{
					FileLogger.getInstance("locate").log("无法判断电池优化");
				}
			}
			FileLogger.getInstance("locate").log("StartActivity create");
			JPushNotiClickHandler.pushAckWithData(getIntent());
		}


		
		getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);
		// If a task already exists and the launcher icon started this activity, finishing brings
		// that task back instead of stacking a second splash.
		if(!isTaskRoot()){
			final Intent intent = getIntent();
	        final String action = intent.getAction();
	        if (intent.hasCategory(Intent.CATEGORY_LAUNCHER)
	                && action != null && action.equals(Intent.ACTION_MAIN)) {
	        	finish();
	        	return;
	        }
		}
		
		if(IsLoadDexActivityLaunched){
			IsLoadDexActivityLaunched = false;
			getWindow().setBackgroundDrawable(null);
			
			launchGuideOrNext();
		}else{
			try{
				setContentView(R.layout.activity_start);
			}catch(OutOfMemoryError e){
				e.printStackTrace();
				ToastManager.getInstance(StartActivity.this).show(R.string.toast_out_of_memory);
				finish();
				// After an out-of-memory inflation, the toast is shown, the activity finished and
				// the process ended, so startup does not continue.
				System.exit(0);
				return;
			}
			initStartUI(this);
			
			ImageView iv = (ImageView) findViewById(R.id.ivBg);
			Guidance info = Guidance.read();
			if(info != null){
				XApplication.setBitmap(iv, info.start, 0);
			}
			
			final ImageView ivEnd = (ImageView) findViewById(R.id.iv);
			
			// Posting waits until the view is laid out. It then sets the image to 64% of the
			// screen width and a top margin of 25% of the height, e.g. 691 px wide and 480 px down
			// on 1080×1920.
			ivEnd.post(new Runnable() {
				
				@Override
				public void run() {
					int width = (int) (XApplication.getScreenWidth() * 0.64f);
					int top = (int) (XApplication.getScreenHeight() * 0.25f);
					FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) ivEnd.getLayoutParams();
					lp.width = width;
					lp.height = FrameLayout.LayoutParams.WRAP_CONTENT;
					lp.topMargin = top;
					ivEnd.setLayoutParams(lp);
				}
			});
			
			mLaunchRunnable = new Runnable() {
				@Override
				public void run() {
					launchGuideOrNext();
				}
			};
			// Kept in a field so onDestroy can cancel it and the next screen never starts after
			// this activity is gone.
			XApplication.getMainThreadHandler().postDelayed(mLaunchRunnable, RemainTime);
		}
		
		// Skipped by the early-finish paths above, which return first.
		SharedPreferenceDefine.setBooleanValue("start_from_login", false);
	}
	public static void initStartUI(Activity activity){}
	
	@Override
	protected void onDestroy() {
		if(mLaunchRunnable != null){
			XApplication.getMainThreadHandler().removeCallbacks(mLaunchRunnable);
		}
		super.onDestroy();
	}
	private void launchGuideOrNext(){
		launchGuideActivity(StartActivity.this);
	}
	
	/**
	 * A stored code below GuideVersion (e.g. 2 < 3) shows the guide and saves 3 first, so the next
	 * start goes to launchNext.
	 */
	public static void launchGuideActivity(final Activity activity){
		if(GuideActivity3.UseGuide){
			if(canLogin()){
				if (DBVersion.readPublicVersionCode("guide3") < GuideActivity3.GuideVersion) {
					DBVersion.savePublicVersionCode("guide3", GuideActivity3.GuideVersion);
					SystemUtils.launchActivity(activity, GuideActivity3.class);
					activity.finish();
				} else {
					launchNext(activity);
				}
			}else {
				// With login not possible and the flag still true, the guide shows whatever
				// version is stored. If the flag is false, startup goes straight on.
				if(SharedPreferenceDefine.getBooleanValue("privacy_policy", true)){
					DBVersion.savePublicVersionCode("guide3", GuideActivity3.GuideVersion);
					SystemUtils.launchActivity(activity, GuideActivity3.class);
					activity.finish();
				}else{
					launchNext(activity);
				}
			}

			// Only one guide family runs: with GuideActivity3 on, the checks below are never
			// reached.
			return;
		}
		if (GuideActivity.UseGuide) {
			
			// If this guide is already current, control falls through to the Guide2 checks.
			if (DBVersion.readPublicVersionCode("guide") < GuideActivity.GuideVersion) {
				DBVersion.savePublicVersionCode("guide", GuideActivity.GuideVersion);
				SystemUtils.launchActivity(activity, GuideActivity.class);
				activity.finish();
				return;
			}
		}
		
		if(canLogin()){
			if (DBVersion.readPublicVersionCode("guide2") < Guide2Activity.GuideVersion) {
				DBVersion.savePublicVersionCode("guide2", Guide2Activity.GuideVersion);
				// Guide4Activity takes priority over Guide2Activity. The version is saved under
				// "guide2" either way.
				if(Guide4Activity.UseGuide){
					SystemUtils.launchActivity(activity, Guide4Activity.class);
				}else if(Guide2Activity.UseGuide){
					SystemUtils.launchActivity(activity, Guide2Activity.class);
				}
				activity.finish();
				return;
			} else {
				launchNext(activity);
			}
		}else{
			if(SharedPreferenceDefine.getBooleanValue("privacy_policy", true)){
				DBVersion.savePublicVersionCode("guide2", Guide2Activity.GuideVersion);
				if(Guide4Activity.UseGuide){
					SystemUtils.launchActivity(activity, Guide4Activity.class);
				}else if(Guide2Activity.UseGuide){
					SystemUtils.launchActivity(activity, Guide2Activity.class);
				}
				activity.finish();
			}else{
				launchNext(activity);
			}
		}

	}

	private static boolean canLogin() {
		// 如果没有同意隐私政策，则不调登陆
		if(SharedPreferenceDefine.getBooleanValue("privacy_policy", true)){
			return false;
		}
		return IMKernel.canLogin();
	}

	static void launchNext(Activity activity) {
		// Every branch launches a screen and then finishes. MainActivity is chosen only when the
		// flag is false and IMKernel.canLogin() holds.
		if(WQSharedPreferenceDefine.getBooleanValue("face_verify_open",false)){
			if(WQSharedPreferenceDefine.getBooleanValue("login_status_pass",false)){
				if(!SharedPreferenceDefine.getBooleanValue("privacy_policy", true) && IMKernel.canLogin()){
					SystemUtils.launchActivity(activity, MainActivity.class);
				}else{
					Class<? extends Activity> cls = WQApplication.getLoginClass();
					SystemUtils.launchActivity(activity, cls);
				}
			}else{
				// With face verification on, either pass flag allows MainActivity. Otherwise the
				// login class opens.
				if(WQSharedPreferenceDefine.getBooleanValue("face_status_pass",false)){
					if(!SharedPreferenceDefine.getBooleanValue("privacy_policy", true) && IMKernel.canLogin()){
						SystemUtils.launchActivity(activity, MainActivity.class);
					}else{
						Class<? extends Activity> cls = WQApplication.getLoginClass();
						SystemUtils.launchActivity(activity, cls);
					}
				}else{
					Class<? extends Activity> cls = WQApplication.getLoginClass();
					SystemUtils.launchActivity(activity, cls);
				}
			}
		}else{
			if(!SharedPreferenceDefine.getBooleanValue("privacy_policy", true) && IMKernel.canLogin()){
				SystemUtils.launchActivity(activity, MainActivity.class);
			}else{
				Class<? extends Activity> cls = WQApplication.getLoginClass();
				SystemUtils.launchActivity(activity, cls);
			}
		}
		activity.finish();
	}
	
}
