/*
 * Checks a server for a newer app version and sends the result to CheckUpdateActivity, to a silent
 * background download on Wi-Fi, or to the install of an apk that is already downloaded. check()
 * pushes an HTTP_CheckUpdate event whose runner posts is_auto and app_version and parses the JSON
 * reply into a Reply. onEventRunEnd gets that reply, keeps it in mReply and calls update() when
 * is_update is "1". The static isWifiDownloading flag is shared by every instance: update() sets
 * it when a background download starts, and MyDownloadListener clears it. byUser is set on each
 * check and read again when the request ends, so a second check made before the first returns
 * changes how the first result is handled.
 */
package com.garbenor.waiqing.settings;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.widget.Toast;

import com.loopj.android.http.RequestParams;
import com.garbenor.core.AndroidEventManager;
import com.garbenor.core.BaseActivity;
import com.garbenor.core.Event;
import com.garbenor.core.EventManager;
import com.garbenor.core.XApplication;
import com.garbenor.core.http.XHttpRunner;
import com.garbenor.utils.FileHelper;
import com.garbenor.utils.JsonParseUtils;
import com.garbenor.utils.SystemUtils;
import com.garbenor.waiqing.URLUtils;
import com.garbenor.waiqing.WQEventCode;
import com.garbenor.waiqing.utils.WUtils;
import com.garbenor.waiqing_core.R;

import java.io.Serializable;

import org.json.JSONObject;

public class CheckUpdate implements EventManager.OnEventListener{
	
	final static String TAG = "CheckUpdate";

	/**
	 * Shared by all instances; true only from the start of the Wi-Fi download in update() until a
	 * listener callback clears it.
	 */
	private static boolean isWifiDownloading = false;
	
	Context mContext;
	
	boolean byUser = false;
	
	/**
	 * Holds the last parsed server reply and stays null until a check on this instance succeeds.
	 */
	Reply mReply;
	
	public CheckUpdate(Context context) {
		this.mContext = context;
		// Each new instance registers its own runner for the event code, so check() has something
		// to run the pushed event.
		AndroidEventManager.getInstance().registerEventRunner(WQEventCode.HTTP_CheckUpdate, new CheckUpdateRunner());
	}
	
	public void check(){
		check(false);
	}
	
	public void check(boolean byUser) {
		this.byUser = byUser;
		
		if(!this.byUser && DownloadHelper.getInstance().getStatus() == 2) {
			WUtils.logd(TAG, "已经手动下载好安装包，等待安装");
		} else  if (!DownloadHelper.getInstance().isDownloading()) {
			boolean doCheck = true;
			// alpha 版本不检查更新
			if(SystemUtils.getVersionName(mContext).startsWith("a")){
				doCheck = false;
			}
			if(doCheck){
				if (mContext instanceof BaseActivity) {
					BaseActivity xba = (BaseActivity) mContext;
					xba.showXProgressDialog();
				}
				if (mContext instanceof BaseActivity) {
					BaseActivity xba = (BaseActivity) mContext;
					if (!SystemUtils.isNetworkAvailable(mContext)) {
						Toast.makeText(xba, xba.getString(R.string.toast_disconnect), Toast.LENGTH_LONG).show();
					}
				}
				// Sends "0" when the user asked for the check and "1" when it is automatic; this
				// instance is the listener, so the result comes back through onEventRunEnd.
				AndroidEventManager.getInstance().pushEventEx(WQEventCode.HTTP_CheckUpdate, this, new Object[]{this.byUser ? "0" : "1"});
			}
		} else {
			// 如是自动检查，且后台正由wifi自动更新中，不做处理（等待自动更新完即可）
			if(!byUser && isWifiDownloading) {
				return;
			}
			// A download is already running, so the activity opens with the last reply instead of
			// sending a new request.
			CheckUpdateActivity.launch(mContext, mReply);
		}
	}
	
	@Override
	public void onEventRunEnd(Event event) {
		// The dialog is dismissed whatever the outcome; a failed event leaves mReply as it was and
		// shows nothing.
		if (event.getEventCode() == WQEventCode.HTTP_CheckUpdate) {
			if (mContext instanceof BaseActivity) {
				BaseActivity xba = (BaseActivity) mContext;
				xba.dismissXProgressDialog();
			}
			if(event.isSuccess()){
				mReply = (Reply) event.getReturnParamAtIndex(0);
				if("1".equals(mReply.is_update)){
					update();
				}else{
					if(byUser){
						Toast.makeText(mContext, R.string.using_lastest_version, Toast.LENGTH_SHORT).show();
					}
				}
			}
		}
	}

	private void update() {
		DownloadHelper.getInstance().setmReply(mReply);
		String apkPath = DownloadHelper.getInstance().getFilePath();
		// Checks the user started and forced updates always open the activity; otherwise the state
		// of the downloaded apk decides the path.
		if(byUser || "1".equals(mReply.is_must)) {
			WUtils.logd(TAG, "以前的流程");
			CheckUpdateActivity.launch(mContext, mReply);
		} else {
			// 自动检查，发现apk无效
			if(isApkInvalid(apkPath)) {
				// 直接删除
				WUtils.logd(TAG, "apk 无效,删除之");
				FileHelper.deleteFile(apkPath);
				// wifi下自动后台下载
				if(SystemUtils.isWifi(mContext)) {
					WUtils.logd(TAG, "wifi下后台下载，");
					DownloadHelper.getInstance().setmDownloadListener(new MyDownloadListener());
					DownloadHelper.getInstance().download();
					isWifiDownloading = true;
				} else {
					WUtils.logd(TAG, "以前的流程");
					CheckUpdateActivity.launch(mContext, mReply);
				}
			} else {
				// 直接走安装
				WUtils.logd(TAG, "apk 有效,调用activity安装");
				Intent intent = new Intent(mContext, CheckUpdateActivity.class);
				intent.putExtra("bReady", true);
				intent.putExtra("path", apkPath);
				intent.putExtra("data", mReply);
				// Starting an activity from a non-Activity context needs FLAG_ACTIVITY_NEW_TASK,
				// or Android throws.
				if(!(mContext instanceof Activity)){
					intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				}
				mContext.startActivity(intent);
			}
		}
	}

	/**
	 * Returns false only when the archive parses and its version name equals the reply's ver; for
	 * example, a local "2.1.0" against a server "2.1.1" is invalid, and parse failures and
	 * exceptions also count as invalid.
	 */
	private boolean isApkInvalid(String apkPath) {
		try {
			WUtils.logd(TAG, "isApkInvalid:apkPath " + apkPath);
			PackageInfo pi = mContext.getPackageManager().getPackageArchiveInfo(apkPath, PackageManager.GET_ACTIVITIES);
			String serverApkVersionName = mReply.ver;
			WUtils.logd(TAG, "serverApkVersionName " + serverApkVersionName);
			if(pi != null) {
				String localApkVersionName = pi.versionName;
				WUtils.logd(TAG, "localApkVersionName " + localApkVersionName);
				return !localApkVersionName.equals(serverApkVersionName);
			} else {
				WUtils.logd(TAG, "local apk 解析出错" + apkPath);
				return true;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return true;
	}

	static class Reply implements Serializable {
		private static final long serialVersionUID = 1L;
		String is_update;
		String is_must;
		long time;
		String title;
		String content;// 更新详情
		String ver;
		String url;

		/**
		 * Fills the fields of this reply from the JSON object.
		 */
		public Reply(JSONObject jo) {
            JsonParseUtils.parse(jo, this);
		}
		
		

		@Override
		public String toString() {
			return "Reply [is_update=" + is_update + ", is_must=" + is_must
					+ ", title=" + title + ", "
					+ "content=" + content + ", ver=" + ver + ", url=" + url
					+ "]";
		}
		
	}
	
	static class CheckUpdateRunner extends XHttpRunner{

		public CheckUpdateRunner() {
		}

		@Override
		public void onEventRun(Event event) throws Exception {
			RequestParams rp = new RequestParams();
			String is_auto = (String) event.getParamAtIndex(0);
			// A missing parameter is treated as an automatic check.
			if (is_auto == null) {
				is_auto = "1";
			}
			rp.add("is_auto", is_auto);
			rp.add("app_version", SystemUtils.getVersionName(XApplication.getApplication()));
			// If doPost throws, no reply is added and setSuccess is never reached.
			JSONObject jo = doPost(event, getUpdateURL(), rp);
			event.addReturnParam(new Reply(jo));
			event.setSuccess(true);
		}
		
		static String getUpdateURL(){
			int type = WUtils.getServerType();
			// The host prefix depends on the server type, and the path is appended to it.
			return URLUtils.getHttpPerfix(type) + "/update/update";
		}
	}

	private static class MyDownloadListener implements DownloadHelper.DownloadListener {

		@Override
		public void onProgress(int progress) {
		}

		@Override
		public void onFinish(String filePath) {
			WUtils.logd(TAG, "wifi:onFinish");
			// Sets the helper's status back to 0 once the background download finishes.
			DownloadHelper.getInstance().setStatus(0);

			isWifiDownloading = false;
		}

		@Override
		public void onFail() {
			WUtils.logd(TAG, "wifi:onFail");
			isWifiDownloading = false;
		}

		@Override
		public void onCheckError() {
			WUtils.logd(TAG, "wifi:onCheckError");
			isWifiDownloading = false;
		}
	}
}
