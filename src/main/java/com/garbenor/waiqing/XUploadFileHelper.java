/*
 * Uploads a set of files one at a time and reports when every file has a URL. requestUpload shows
 * a progress dialog and starts the chain. internalRequestUpload picks the first file that has no
 * URL yet and pushes an HTTP_PostFile event with this helper as listener. onEventRunEnd stores the
 * returned URL and thumbnail URL by path, updates the "done/total" text and calls
 * internalRequestUpload again; once no file is missing, the dialog is dismissed and the listener
 * is told. Finished paths stay in the maps, so calling requestUpload again after a failure resumes
 * with only the missing files.
 */
package com.garbenor.waiqing;

import android.text.TextUtils;

import com.umeng.analytics.MobclickAgent;
import com.garbenor.core.ActivityPlugin;
import com.garbenor.core.AndroidEventManager;
import com.garbenor.core.BaseActivity;
import com.garbenor.core.Event;
import com.garbenor.core.EventCode;
import com.garbenor.core.EventManager;
import com.garbenor.core.ToastManager;
import com.garbenor.core.XApplication;
import com.garbenor.im.IMKernel;
import com.garbenor.utils.SystemUtils;

import java.util.Collection;
import java.util.HashMap;

public class XUploadFileHelper extends ActivityPlugin<BaseActivity> implements EventManager.OnEventListener{

	public static class FileInfo{
		public final String mPath;
		public final String mType;
		
		public FileInfo(String path,String type){
			mPath = path;
			mType = type;
		}
	}
	
	public interface OnUploadListener{
		public void onUploadFinish();
	}
	
	protected Event 							mUploadEvent;
	/**
	 * Keyed by local path; a path counts as uploaded exactly when it has a key here.
	 */
	protected HashMap<String, String> 			mMapPathToUrl = new HashMap<String, String>();
	/**
	 * Only filled when the server returns a non-empty thumbnail URL, so getThumbUrl can return
	 * null for an uploaded file.
	 */
	protected HashMap<String, String> 			mMapPathToThumbUrl = new HashMap<String, String>();
	protected Collection<FileInfo> 				mPathes;
	protected OnUploadListener 					mOnUploadListener;
	
	/**
	 * When false, no progress text is written, but the dialog itself is still shown and dismissed.
	 */
	protected boolean							mShowProgress = true;

	public XUploadFileHelper(OnUploadListener listener){
		mOnUploadListener = listener;
	}
	
	public void setOnUploadListener(OnUploadListener listener){
		mOnUploadListener = listener;
	}
	
	public XUploadFileHelper setShowProgress(boolean bShow){
		mShowProgress = bShow;
		return this;
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		
		// The listener is cleared first, so no completion callback reaches it after destruction.
		setOnUploadListener(null);
		cancelUpload();
	}
	
	public void cancelUpload(){
		if(mUploadEvent != null){
			AndroidEventManager.getInstance().cancelEvent(mUploadEvent);
			// Clearing the event also marks a later failure as coming from a cancelled upload, so
			// onEventRunEnd skips the toast and analytics for it.
			mUploadEvent = null;
		}
	}
	
	public void setFileInfo(Collection<FileInfo> fis){
		mPathes = fis;
	}
	
	/**
	 * Drops a path's results so the next requestUpload sends that file again.
	 */
	public void removeUrl(String path){
		mMapPathToUrl.remove(path);
		mMapPathToThumbUrl.remove(path);
	}
	
	public void requestUpload(){
		mActivity.setIsXProgressFocusable(true);
		mActivity.showXProgressDialog();
		internalRequestUpload();
	}
	
	public void internalRequestUpload(){
		// Reset before deciding; it is set again only if another file is sent.
		mUploadEvent = null;
		if(isAllUploaded()){
			mActivity.dismissXProgressDialog();
			if(mOnUploadListener != null){
				mOnUploadListener.onUploadFinish();
			}
		}else{
			if(mPathes != null){
				// Example: with three files and one URL stored, the text reads "1/3".
				onUploadProgress(mMapPathToUrl.size() +"/" + mPathes.size());
				for(FileInfo fi:mPathes){
					if(!mMapPathToUrl.containsKey(fi.mPath)){
						internalRequestUpload(fi);
						// Only one upload is in flight at a time; the next one starts from
						// onEventRunEnd.
						break;
					}
				}
			}
		}		
	}
	
	protected void internalRequestUpload(FileInfo fi){
		// Parameter order matters: onEventRunEnd reads the path back from parameter index 1.
		mUploadEvent = AndroidEventManager.getInstance().pushEventEx(EventCode.HTTP_PostFile, this,fi.mType, fi.mPath);
	}
	
	public boolean isAllUploaded(){
		boolean bUploaded = true;
		// A null collection counts as fully uploaded.
		if(mPathes != null){
			for(FileInfo fi:mPathes){
				if(!mMapPathToUrl.containsKey(fi.mPath)){
					bUploaded = false;
					break;
				}
			}
		}
		return bUploaded;
	}
	
	public String getUrl(String path){
		return mMapPathToUrl.get(path);
	}
	
	public String getThumbUrl(String imagePath){
		return mMapPathToThumbUrl.get(imagePath);
	}
	
	public int getUploadCount(){
		return mMapPathToUrl.size();
	}
	
	public int getTotalCount(){
		return mPathes.size();
	}
	
	protected void onUploadProgress(String info){
		if(mShowProgress){
			mActivity.setXProgressText(info);
		}
	}
	
	protected void onUploadFail(){
		if(SystemUtils.isNetworkAvailable(mActivity) == false){
			mActivity.getBaseScreen().showNetworkErrorTip();
		}
		mActivity.dismissXProgressDialog();
	}
	
	@Override
	public void onEventRunEnd(Event event) {
		int eventCode = event.getEventCode();
		if(eventCode == EventCode.HTTP_PostFile){
			if(event.isSuccess()){
				// Return index 0 is the file URL, index 1 the optional thumbnail URL.
				String imagePath = (String)event.getParamAtIndex(1);
				String requestUrl = (String)event.getReturnParamAtIndex(0);
				String thumbUrl = (String) event.getReturnParamAtIndex(1);
				// A result for a path not in the current collection is dropped and no next upload
				// is started.
				if(containPath(imagePath)){
					mMapPathToUrl.put(imagePath, requestUrl);
					if(!TextUtils.isEmpty(thumbUrl)){
						mMapPathToThumbUrl.put(imagePath, thumbUrl);
					}
					
					// Counts only stored URLs for current paths, so entries left from an earlier
					// collection don't inflate the figure.
					int count = 0;
					for(FileInfo fi:mPathes){
						if(mMapPathToUrl.containsKey(fi.mPath)){
							++count;
						}
					}
					onUploadProgress(count +"/" + mPathes.size());
					
					internalRequestUpload();
				}
			}else{
				// Null here means the upload was cancelled, so no toast or analytics event is
				// sent; the dialog is still dismissed.
				if(mUploadEvent != null){
					ToastManager.getInstance(XApplication.getApplication()).show(com.garbenor.waiqing_core.R.string.toast_upload_file_fail);
					HashMap<String, String> map = new HashMap<String, String>();
					map.put("account", IMKernel.getLocalUser());
					map.put("error", event.getFailMessage());
					MobclickAgent.onEvent(XApplication.getApplication(), "upload_file_err",map);
				}
				onUploadFail();
			}
		}
	}
	
	protected boolean containPath(String path){
		for(FileInfo fi:mPathes){
			if(fi.mPath.equals(path)){
				return true;
			}
		}
		return false;
	}
}
