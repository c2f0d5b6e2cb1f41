/*
 * Checks a server for a newer app release and leads the user through downloading and installing
 * it. setCheckUrl must run before any check, because it registers the runner and sets the URL
 * under which every check event is pushed. An activity resume checks automatically, but only once
 * per return from the background and no more often than the check interval, and only if the check
 * listener agrees on a background thread; a user request skips these gates. A positive server
 * reply goes to doUpdate, which chooses between the update screen, a silent Wi-Fi download and the
 * install-ready dialog. The singleton holds flags that later callbacks read: whether the check was
 * user-started and whether the download runs in the background.
 */
package com.garbenor.core.update;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;

import com.garbenor.common.TransparentActivity;
import com.garbenor.core.ActivityPlugin;
import com.garbenor.core.AndroidEventManager;
import com.garbenor.core.BaseActivity;
import com.garbenor.core.Event;
import com.garbenor.core.EventCode;
import com.garbenor.core.EventManager;
import com.garbenor.core.SharedPreferenceDefine;
import com.garbenor.core.ToastManager;
import com.garbenor.core.XApplication;
import com.garbenor.core.http.HttpMapValueBuilder;
import com.garbenor.core.http.impl.SimpleGetDetailRunner;
import com.garbenor.core.module.ActivityResumeListener;
import com.garbenor.library.R;
import com.garbenor.utils.DateUtils;
import com.garbenor.utils.FileHelper;
import com.garbenor.utils.SystemUtils;

import java.io.File;
import java.util.HashMap;

public class UpdateManager implements ActivityResumeListener{

    /**
     * Created eagerly, so the constructor's AppBackground listener is registered as soon as the
     * class loads.
     */
    private static UpdateManager instance = new UpdateManager();
    public static UpdateManager getInstance(){
        return instance;
    }
    
    /**
     * Gates automatic checks only; it is called on a background thread, and returning false skips
     * the server request.
     */
    public interface CheckUpdateListener{
        public boolean checkUpdate();
    }
    
    public static class SimpleCheckUpdateListener implements CheckUpdateListener{
        
        @Override
        public boolean checkUpdate() {
            long time = SharedPreferenceDefine.getLongValue(
            		"last_cancel_update_time", 0);
            // Allows a check when no cancel time is stored or the stored time is on another day
            // than now, so choosing "next time" silences automatic checks for the rest of that
            // day.
            return time == 0 || !DateUtils.isDateDayEqual(time, XApplication.getFixSystemTime());
        }
    }
    
    public static class IntervalCheckUpdateListener implements CheckUpdateListener{
        
        /**
         * Compared with differences of getFixSystemTime, so it uses the same units.
         */
        int intervalTime;
        
        public IntervalCheckUpdateListener(int time) {
            this.intervalTime = time;
        }
        
        public void setIntervalTime(int time) {
            this.intervalTime = time;
        }
        
        @Override
        public boolean checkUpdate() {
            long time = SharedPreferenceDefine.getLongValue(
            		"last_cancel_update_time", 0);
            // Example: stored 1000, now 5000, interval 3000 gives 4000 >= 3000, so the check runs.
            return time == 0 || XApplication.getFixSystemTime() - time >= this.intervalTime;
        }
    }
    
    private String mUrl;
    private CheckUpdateListener mCheckUpdateListener;
    /**
     * Read when a download finishes: true shows the install-ready dialog, false installs at once.
     */
    private boolean mIsDownloadingBackground;
    /**
     * Overwritten on every check; it decides the "no update" toast, the update-screen route in
     * doUpdate and the retry screen after a failed download.
     */
    private boolean mCheckByUser;
    private long mLastCheckTime;

    /**
     * Starts true so the first resume can check; a resume clears it and going to the background
     * sets it again.
     */
    private boolean mResumeCheck = true;
    private boolean mCheckEnable = true;
    
    /**
     * Defaults to 60000, one minute when times are in milliseconds.
     */
    private long mCheckInterval = 1 * 60 * 1000;
    
    private UpdateManager(){
        AndroidEventManager.getInstance().addEventListener(
        		EventCode.AppBackground, new EventManager.OnEventListener() {
			
			@Override
			public void onEventRunEnd(Event event) {
				mResumeCheck = true;
			}
		});
    }
    
    public UpdateManager setCheckUpdateListener(CheckUpdateListener listener){
        this.mCheckUpdateListener = listener;
        return this;
    }
    
    public UpdateManager setCheckUrl(String url){
        this.mUrl = url;
        // The runner is registered under the URL itself as event code and parses the reply into
        // UpdateInfo.
        AndroidEventManager.getInstance().registerEventRunner(url, new SimpleGetDetailRunner(url, UpdateInfo.class));
        return this;
    }
    
    /**
     * 设置是否启动检查更新
     */
    public UpdateManager setCheckEnable(boolean enable){
    	mCheckEnable = enable;
    	return this;
    }
    
    /**
     * Returns the running check event so the caller can follow it, or null when checks are
     * disabled.
     */
    public Event requestCheckUpdate(){
        return checkUpdate(true);
    }
    
    /**
     * Stores now as the cancel time that both check listeners measure against.
     */
    public void resetCheckTime(){
        SharedPreferenceDefine.setLongValue(
        		"last_cancel_update_time", XApplication.getFixSystemTime());
    }
    
    public void onActivityResume(final BaseActivity activity) {
		if (XApplication.isScreenOn(activity) && mResumeCheck) {
			mResumeCheck = false;
			if (checkTime(mCheckInterval)) {
				// The time is recorded before the check, so a check that fails still counts toward
				// the interval.
				mLastCheckTime = XApplication.getFixSystemTime();
                checkUpdate(false);
			}
		}
    }
    
    public UpdateManager setCheckInterval(long interval){
        mCheckInterval = interval;
        return this;
    }
	
	/**
	 * Zero means no check has run in this process, so the first one always passes.
	 */
	private boolean checkTime(long time){
        return mLastCheckTime == 0 || XApplication.getFixSystemTime() - mLastCheckTime >= time;
    }
    
    /**
     * A fixed path, so a download from an earlier check can be found and version-checked later by
     * isApkInvalid.
     */
    public String getApkDownloadPath(){
        return SystemUtils.getExternalCachePath(XApplication.getApplication())
                +File.separator+"update"+File.separator+"download.apk";
    }
    
    private Event checkUpdate(boolean byUser){
    	if (mCheckEnable == false) {
			return null;
		}
        mCheckByUser = byUser;
        if (byUser) {
            // A user request passes isAuto as false and runs synchronously, returning the event.
            return startCheck(!byUser);
        }else {
            if (mCheckUpdateListener == null) {
                mCheckUpdateListener = new SimpleCheckUpdateListener();
            }
            // The listener reads preferences off the calling thread, so no event can be returned
            // here.
            XApplication.runOnBackground(new Runnable() {
                
                @Override
                public void run() {
                    if (mCheckUpdateListener.checkUpdate()) {
                        startCheck(true);
                    }
                }
            });
            return null;
        }
    }
    
    private Event startCheck(final boolean isAuto){
    	// When disabled, a failed event is returned rather than null.
    	if (mCheckEnable == false) {
    		Event event = new Event(mUrl, null);
    		event.setSuccess(false);
    		return event;
		}
        // the version this app is, which the server compares its release with
        final HashMap<String, String> map = new HttpMapValueBuilder().put("is_auto", isAuto)
        		.put("app_version", SystemUtils.getVersionName(XApplication.getApplication())).build();
        
        // An in-flight check with the same URL and parameters is reused, so repeated requests
        // start no duplicate; the reused event keeps its original listener.
        Event event = AndroidEventManager.getInstance().getRuningEvent(mUrl, map);
        if (event == null) {
            event = AndroidEventManager.getInstance().pushEventEx(mUrl, new EventManager.OnEventListener() {
                
                @Override
                public void onEventRunEnd(Event event) {
                    if (event.isSuccess()) {
                        UpdateInfo ui = event.findReturnParam(UpdateInfo.class);
                        if (ui.is_update) {
                            doUpdate(ui);
                        }else {
                            // The "no update" toast appears only for user-started checks.
                            if (mCheckByUser) {
                                ToastManager.getInstance(XApplication.getApplication()).show(R.string.update_not_need);
                            }
                        }
                    }
                }
            }, map);
        }
        return event;
    }
    
    Event doDownload(final UpdateInfo ui) {
    	Event event = AndroidEventManager.getInstance()
    			.getRuningEvent(EventCode.HTTP_Download, ui.url, getApkDownloadPath());
        // A cancelled download is replaced by a fresh one; a running one is reused.
        if (event == null || event.isCancel()) {
            event = AndroidEventManager.getInstance().pushEventRepeatable(String.valueOf(EventCode.HTTP_Download), new EventManager.OnEventListener() {
                
                @Override
                public void onEventRunEnd(Event event) {
                    if (event.isSuccess()) {
                    	if (mIsDownloadingBackground) {
							showReadyActivity(ui);
						} else {
	                        SystemUtils.install(XApplication.getApplication(), 
	                                new File(getApkDownloadPath()));
						}
                    }else {
                        // The retry screen is shown only for user-started checks and not when the
                        // download was cancelled.
                        if (mCheckByUser && event.isCancel() == false) {
                            showRetryActivity(ui);
                        }
                    }
                }
            }, ui.url, getApkDownloadPath());
        }
        return event;
    }
    
    boolean isDownloading(UpdateInfo ui){
        // Uses the same code, URL and path as doDownload, so it matches that download event.
        return AndroidEventManager.getInstance()
        		.isEventRunning(EventCode.HTTP_Download, ui.url,UpdateManager.getInstance().getApkDownloadPath());
    }
    
    void setIsDownloadBackground(boolean background) {
        mIsDownloadingBackground = background;
    }
    
    /**
     * Both buttons share one listener, which tells them apart by the which argument.
     */
    Dialog showUpdateInfoDialog(Context context,String text1,String text2,String message, String title, DialogInterface.OnClickListener listener){
        UpdateInfoDialog dialog = new UpdateInfoDialog(context);
        dialog.setMessage(message)
    	    .setPositiveButton(text1, listener);
        if (text2 != null) {
        	dialog.setNegativeButton(text2, listener);
		}
        if (title != null) {
            dialog.setTitle(title);
        }
        dialog.show();
        return dialog;
    }
    
    private void doUpdate(UpdateInfo ui) {
        String path = getApkDownloadPath();
        // User-started or mandatory updates always show the update screen; only optional automatic
        // checks take the silent route.
        if (mCheckByUser || ui.is_must) {
            showUpdateActivity(ui);
        } else {
            // Example: the server offers version 2.1 but the cached APK reports 2.0, so it counts
            // as invalid and is replaced.
            if (isApkInvalid(ui, path)) {
            	
                // The stale file is deleted before downloading again to the same path.
                FileHelper.deleteFile(path);
                // A silent download happens only on Wi-Fi; on other networks the user is asked
                // through the update screen.
                if (SystemUtils.isWifi(XApplication.getApplication())) {
                    setIsDownloadBackground(true);
                    doDownload(ui);
                } else {
                    showUpdateActivity(ui);
                }
                
            } else {
                showReadyActivity(ui);
            }
        }
    }
    
    /**
     * TransparentActivity hosts ApkReadyActivityPlugin, which shows the install dialog for the
     * UpdateInfo passed as "data".
     */
    private void showReadyActivity(UpdateInfo ui){
        Intent intent = SystemUtils.createSingleTaskIntent(XApplication.getApplication(), 
                TransparentActivity.class);
        intent.putExtra("data", ui);
        SystemUtils.addPluginClassName(intent, ApkReadyActivityPlugin.class);
        XApplication.getApplication().startActivity(intent);
    }

	private void showRetryActivity(UpdateInfo ui) {
		Intent intent = SystemUtils.createSingleTaskIntent(XApplication.getApplication(), 
				UpdateActivity.class);
		intent.putExtra("data", ui);
		intent.putExtra("retry", true);
		XApplication.getApplication().startActivity(intent);
	}
    
	private void showUpdateActivity(UpdateInfo ui){
		Intent intent = SystemUtils.createSingleTaskIntent(XApplication.getApplication(), 
        		UpdateActivity.class);
		intent.putExtra("data", ui);
		XApplication.getApplication().startActivity(intent);
	}
    
    /**
     * Returns true when the archive cannot be read, for example when the file is missing, or when
     * any exception occurs.
     */
    private boolean isApkInvalid(UpdateInfo ui,String path){
        try {
            PackageInfo packageInfo = XApplication.getApplication().getPackageManager().getPackageArchiveInfo(path, PackageManager.GET_ACTIVITIES);
            String ver = ui.ver;
            if (packageInfo != null) {
            	return !packageInfo.versionName.equals(ver);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return true;
    }
    
    /**
     * Runs inside TransparentActivity and shows the install-ready dialog; the activity finishes
     * once the dialog is dismissed.
     */
    private static class ApkReadyActivityPlugin extends ActivityPlugin<BaseActivity> implements
            DialogInterface.OnDismissListener,BaseActivity.RequestPermissionsListener{
        
        @Override
        protected void onPostCreate(Bundle savedInstanceState) {
            super.onPostCreate(savedInstanceState);
            
            // The "data" extra set by showReadyActivity.
            final UpdateInfo ui = (UpdateInfo)mActivity.getIntent().getSerializableExtra("data");
            
            UpdateManager.getInstance().showUpdateInfoDialog(mActivity,
                    mActivity.getString(R.string.update_now_install),
                    mActivity.getString(R.string.update_next_time),
                    mActivity.getString(R.string.update_last_version, ui.ver)+"\n"+mActivity.getString(R.string.update_content, "\n"+ui.content), 
                    mActivity.getString(R.string.update_install_ready_title),
                    new DialogInterface.OnClickListener() {
                
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    if (which == DialogInterface.BUTTON_POSITIVE) {
                        // The dialog is dismissed only when install reports success; otherwise it
                        // stays open so the user can try again.
                        if(SystemUtils.install(mActivity, 
                                new File(UpdateManager.getInstance().getApkDownloadPath()))) {
                        	dialog.dismiss();
						}
                    }else{
                    	dialog.dismiss();
                        // Declining a mandatory update pushes LoginActivityLaunched instead of
                        // snoozing automatic checks.
                        if (ui.is_must) {
                            mActivity.pushEvent(EventCode.LoginActivityLaunched);
                        }else{
                            UpdateManager.getInstance().resetCheckTime();
                        }
                    }
                }
            }).setOnDismissListener(this);
        }
        
        @Override
        public void onDismiss(DialogInterface dialog) {
            // Every dismissal, by either button or otherwise, closes the host activity.
            mActivity.finish();
        }

        @Override
        public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
            // The host activity finishes after any permission result, whatever was granted.
            mActivity.finish();
        }
    }
}
