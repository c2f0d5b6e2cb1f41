/*
 * Opens a remote file in an external viewer, downloading it first when no local copy exists.
 * preview builds a ResourceInfo with useNewPath false and checks whether that file already exists;
 * if so it opens it with view. Otherwise it starts a DownFileHandler with this plugin as listener,
 * and onDownOne later opens the saved file using the MIME type kept in fileType. A non-null
 * mDownFileHandler marks a download in progress; onDownEnd and cancel clear it, while onDestroy
 * only cancels it.
 */
package com.garbenor.web;

import android.content.Intent;
import android.net.Uri;
import android.os.Build;

import androidx.core.content.FileProvider;

import com.garbenor.core.ActivityPlugin;
import com.garbenor.core.BaseActivity;
import com.garbenor.core.ToastManager;
import com.garbenor.utils.SystemUtils;
import com.garbenor.web.utils.FileMimeUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class DownFileViewActivityPlugin extends ActivityPlugin<BaseActivity> implements DownFileHandler.OnDownListener, SuperWebViewActivity.WebViewOriginHandlerCancel{

	private DownFileHandler mDownFileHandler;

	/**
	 * Holds the MIME type of the single pending download; preview allows only one handler at a
	 * time.
	 */
	private String fileType;
	public boolean isDowning(){
		return mDownFileHandler != null;
	}
	public void preview(String url) {
		List<DownFileHandler.ResourceInfo> urls = new ArrayList<DownFileHandler.ResourceInfo>();
		DownFileHandler.ResourceInfo resourceInfo = new DownFileHandler.ResourceInfo(url, FileMimeUtils.getFileExt(url));
		resourceInfo.useNewPath = false;
		if (resourceInfo.file().exists()) {
			//已下载过，直接打开
			view(resourceInfo.file(), FileMimeUtils.getFileMime(url));
		}else{
			urls.add(resourceInfo);
			//下载后再跳转
			if(mDownFileHandler != null){
				// A second preview during a download only shows a toast, and its URL is dropped.
				ToastManager.getInstance().show(R.string.web_save_file_downing);
				return;
			}
			// The MIME type for the download is set here and used when the file arrives.
			fileType = FileMimeUtils.getFileMime(url);
			mDownFileHandler = new DownFileHandler();
			mDownFileHandler.setOnDownListener(this);
			mDownFileHandler.requestDown(urls);
		}
	}
	
	public void setOnUploadListener(DownFileHandler.OnDownListener listener){
		if(mDownFileHandler != null){
			mDownFileHandler.setOnDownListener(listener);
		}
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// The listener is detached before cancelling so no callback reaches the destroyed
		// activity; the field is not cleared, so isDowning stays true.
		setOnUploadListener(null);
		if(mDownFileHandler != null){
			mDownFileHandler.cancelUpload();
		}
	}

	@Override
	public void onDownStart() {
		mActivity.setIsXProgressFocusable(true);
		mActivity.showXProgressDialog();
	}

	@Override
	public void onDownProgress(String msg) {
		
	}
	
	@Override
	public void onDownEnd() {
		mActivity.dismissXProgressDialog();
		// Runs after every resource is handled, failures included, so dropping the handler lets
		// the next preview start.
		mDownFileHandler.setOnDownListener(null);
		mDownFileHandler = null;
	}
	
	@Override
	public void onDownFail(DownFileHandler.ResourceInfo resourceInfo) {
		if(SystemUtils.isNetworkAvailable(mActivity) == false){
			mActivity.getBaseScreen().showNetworkErrorTip();
		}
		// The message is the raw URL followed by the localized failure text.
		ToastManager.getInstance().show(resourceInfo.mUrl + mActivity.getString(R.string.web_save_file_down_fail));
	}
	
	@Override
	public void onDownOne(DownFileHandler.ResourceInfo resourceInfo) {
		// mPath is set by the handler just before it calls onDownOne.
		view(new File(resourceInfo.mPath), fileType);
	}
	
	private void view(File path, String type){
		try {
			Intent intent = new Intent();
			//设置intent的Action属性
			intent.setAction(Intent.ACTION_VIEW);
			// From Android N onward the file is shared as a FileProvider content URI with a read
			// grant, whose authority is read from a string resource.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
				intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
				Uri contentUri = FileProvider.getUriForFile(mActivity, mActivity.getString(R.string.account_file_authority), path);
				intent.setDataAndType(contentUri, type);
			} else {
				intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				Uri uri = Uri.fromFile(path);
				intent.setDataAndType(uri, type);
			}

			mActivity.startActivity(intent);
		}catch (Exception e){
			e.printStackTrace();
			ToastManager.getInstance().show(R.string.web_file_view_error);
		}
	}
	
	@Override
	public boolean cancel() {
		if(mDownFileHandler != null){
			mDownFileHandler.cancelUpload();
			mActivity.dismissXProgressDialog();
			mDownFileHandler.setOnDownListener(null);
			mDownFileHandler = null;
			return true;
		}
		return false;
	}
}
