/*
 * Activity plugin that downloads a JSON-described list of files through one DownFileHandler at a
 * time and shows progress in the activity's progress dialog. down parses the request and starts
 * the handler with this plugin as listener. The handler's callbacks show and update the dialog,
 * broadcast a media scan for each saved file and, on completion, clear the handler so isDowning
 * turns false. onDestroy detaches the listener and cancels any running download.
 */
package com.garbenor.web;

import android.content.Intent;
import android.net.Uri;

import com.garbenor.core.ActivityPlugin;
import com.garbenor.core.BaseActivity;
import com.garbenor.core.ToastManager;
import com.garbenor.utils.SystemUtils;
import com.garbenor.web.DownFileHandler.OnDownListener;
import com.garbenor.web.DownFileHandler.ResourceInfo;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DownFileActivityPlugin extends ActivityPlugin<BaseActivity> implements OnDownListener{

	private DownFileHandler mDownFileHandler;
	private boolean mShowProgress = true;
	
	/**
	 * True from the moment down starts a handler until onDownEnd clears it.
	 */
	public boolean isDowning(){
		return mDownFileHandler != null;
	}
	
	public void down(String jsonString) {
		try {
			// Expects [{"url":..., "type":...}, ...]; a missing key or bad JSON shows the
			// params-error toast.
			JSONArray jsonArray = new JSONArray(jsonString);
			List<ResourceInfo> resourceInfos = new ArrayList<DownFileHandler.ResourceInfo>(); 
			for (int i = 0; i < jsonArray.length(); i++) {
				JSONObject json = jsonArray.getJSONObject(i);
				String url = json.getString("url");
				String type = json.getString("type");
				resourceInfos.add(new ResourceInfo(url, type));
			}

			// Only one download runs at a time; the request is parsed first, so malformed JSON
			// reports an error even while busy.
			if(mDownFileHandler != null) {
				ToastManager.getInstance().show(R.string.web_save_file_downing);
				return;
			}

			mDownFileHandler = new DownFileHandler();
			mDownFileHandler.setOnDownListener(this);
			mDownFileHandler.requestDown(resourceInfos);
		} catch (JSONException e) {
			e.printStackTrace();
			ToastManager.getInstance().show(R.string.web_params_error);
		}
	}
	
	/**
	 * Replaces the listener of the current handler only; with no download running it does nothing.
	 */
	public void setOnUploadListener(DownFileHandler.OnDownListener l){
		if (mDownFileHandler != null) {
			mDownFileHandler.setOnDownListener(l);
		}
	}
	
	public DownFileActivityPlugin setShowProgress(boolean show){
		mShowProgress = show;
		return this;
	}

    @Override
    protected void onDestroy() {
    	super.onDestroy();
    	// Detaches the listener before cancelling, so the handler's callbacks no longer reach this
    	// plugin.
    	setOnUploadListener(null);
		if (mDownFileHandler != null) {
			mDownFileHandler.cancelUpload();
		}
        
    }

	@Override
	public void onDownStart() {
		mActivity.setIsXProgressFocusable(true);
		mActivity.showXProgressDialog();

	}

	@Override
	public void onDownEnd() {
		mActivity.dismissXProgressDialog();
		
		// Clearing the handler lets the next down call start a new download.
		mDownFileHandler.setOnDownListener(null);
		mDownFileHandler = null;

		ToastManager.getInstance().show(R.string.web_save_file_down_complete);
	}
	
	@Override
	public void onDownFail(ResourceInfo info) {
		// When offline, the screen's network error tip is shown in addition to the toast naming
		// the failed URL.
		if (!SystemUtils.isNetworkAvailable(mActivity)) {
			mActivity.getBaseScreen().showNetworkErrorTip();
		}
		ToastManager.getInstance().show(info.mUrl + mActivity.getString(R.string.web_save_file_down_fail));
	}

	@Override
	public void onDownProgress(String progress) {
		// With setShowProgress(false) the dialog still shows but its text is not updated.
		if(mShowProgress){
			mActivity.setXProgressText(progress);
		}
	}

	@Override
	public void onDownOne(ResourceInfo info) {
		File file = new File(info.mPath);
		// Asks the media scanner to index the saved file so media providers list it.
		Intent intent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);  
		intent.setData(Uri.fromFile(file));  
		mActivity.sendBroadcast(intent);
	}
}
