/*
 * Links an UploadFileHandler to the activity's progress dialog. Most public methods forward
 * straight to the handler. The extra listener set in the constructor shows the dialog on start,
 * shows progress tips while mShowProgress is true, shows a network error tip on failure when there
 * is no network, and dismisses the dialog on failure or end. On destroy the upload listener is
 * dropped and the upload is cancelled.
 */
package com.garbenor.waiqing.ui;

import com.garbenor.core.ActivityPlugin;
import com.garbenor.core.BaseActivity;
import com.garbenor.utils.SystemUtils;
import com.garbenor.waiqing.UploadFileHandler;

import java.util.Collection;

public class XUploadFileActivityPlugin extends ActivityPlugin<BaseActivity>{
	private UploadFileHandler mUploadFileHandler;
	private boolean mShowProgress = true;
	
	public XUploadFileActivityPlugin(UploadFileHandler.OnUploadListener l){
		mUploadFileHandler = new UploadFileHandler(l);
		mUploadFileHandler.setOnUploadExListener(new UploadFileHandler.OnUploadExListener() {
			
			@Override
			public void onUploadStart() {
				mActivity.setIsXProgressFocusable(true);
    			mActivity.showXProgressDialog();
			}
			
			@Override
			public void onUploadProgress(String progressTip) {
				// Turning progress off hides only the tip text; the dialog is still shown and
				// dismissed.
				if(mShowProgress){
					mActivity.setXProgressText(progressTip);
				}
			}
			
			@Override
			public void onUploadOne(String srcPath) {
			}
			
			@Override
			public void onUploadFail() {
				// The error tip shows only when there is no network; other failures just close the
				// dialog.
				if(!SystemUtils.isNetworkAvailable(mActivity)){
	    			mActivity.getBaseScreen().showNetworkErrorTip();
	    		}
	    		mActivity.dismissXProgressDialog();
			}
			
			@Override
			public void onUploadEnd() {
				mActivity.dismissXProgressDialog();
			}
		});
	}
	
	public void setOnUploadListener(UploadFileHandler.OnUploadListener l){
		mUploadFileHandler.setOnUploadListener(l);
	}
	
	public void setOnBitmapErrorListener(UploadFileHandler.OnBitmapErrorListener l){
		mUploadFileHandler.setOnBitmapErrorListener(l);
	}
	
	/**
	 * Returns this for chaining, and takes effect on the next progress update.
	 */
	public XUploadFileActivityPlugin setShowProgress(boolean show){
		mShowProgress = show;
		return this;
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// The listener is cleared before cancelling, so no further callbacks go to the caller's
		// listener while the activity is destroyed.
		setOnUploadListener(null);
		cancelUpload();
	}

	public void cancelUpload(){
		mUploadFileHandler.cancelUpload();
	}
	
	public void setFileInfo(Collection<UploadFileHandler.FileInfo> fileInfos){
		mUploadFileHandler.setFileInfo(fileInfos);
	}
	public void removeUrl(String srcPath){
		mUploadFileHandler.removeUrl(srcPath);
	}
	
	public void requestUpload(){
		mUploadFileHandler.requestUpload();
	}
	
	public boolean isUploading(){
		return mUploadFileHandler.isUploading();
	}
	
	public boolean isAllUploaded(){
		return mUploadFileHandler.isAllUploaded();
	}
	
	public String getUrl(String srcPath){
		return mUploadFileHandler.getUrl(srcPath);
	}
	
	public String getObjectName(String srcPath){
		return mUploadFileHandler.getObjectName(srcPath);
	}
	
	public String getThumbUrl(String srcPath){
		return mUploadFileHandler.getThumbUrl(srcPath);
	}
	
	public int getUploadCount(){
		return mUploadFileHandler.getUploadCount();
	}
	
	public int getTotalCount(){
		return mUploadFileHandler.getTotalCount();
	}
	
}
