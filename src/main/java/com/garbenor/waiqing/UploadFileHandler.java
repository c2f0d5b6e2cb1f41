/*
 * Uploads the files of a set one at a time: it pushes an HTTP_PostFile event with a file's type
 * and path and pushes the next only from onEventRunEnd. Results are kept in three maps keyed by
 * path. A file counts as uploaded once its path has a URL, so each new run skips those files, and
 * removeUrl makes a path go again. A failure stops the run with no retry; calling requestUpload
 * again resumes at the first file without a URL.
 */
package com.garbenor.waiqing;

import android.text.TextUtils;

import com.garbenor.core.AndroidEventManager;
import com.garbenor.core.Event;
import com.garbenor.core.EventCode;
import com.garbenor.core.EventManager;
import com.garbenor.waiqing.http.BitmapErrorException;
import com.garbenor.waiqing.http.PostFileRunner;

import java.util.Collection;
import java.util.HashMap;

/**
 * Uploads a set of local files one at a time (EventCode.HTTP_PostFile, answered by
 * PostFileRunner) and keeps the URL, thumbnail URL and object name each file got. A file
 * already uploaded is not sent again; the listener is told when all are.
 */
public class UploadFileHandler implements EventManager.OnEventListener{
	
	/**
	 * A file to upload and its type ("3" picture, "6" attachment...).
	 */
	public static class FileInfo{
		public final String mPath;
		public final String mType;
		
		public FileInfo(String path,String type){
			mPath = path;
			mType = type;
		}
	}
	
	public static interface OnUploadListener{
		public void onUploadFinish();
	}
	
	public static interface OnUploadExListener{
		public void onUploadStart();
		
		public void onUploadProgress(String progressTip);
		
		public void onUploadOne(String srcPath);
		
		public void onUploadFail();
		
		public void onUploadEnd();
	}
	
	/**
	 * Told of a file that was to go as a picture and is none.
	 */
	public static interface OnBitmapErrorListener{
		public void onBitmapError(String srcPath);
	}
	
	/**
	 * The single event in flight, or null when idle; isUploading reads only this.
	 */
	private Event						mUploadEvent;
	private Collection<FileInfo>		mFileInfos;
	/**
	 * setFileInfo does not clear these maps, so a path uploaded for an earlier set also counts as
	 * uploaded in a new set.
	 */
	private HashMap<String, String>		mMapPathToUrl = new HashMap<String, String>();
	private HashMap<String, String>		mMapPathToThumbUrl = new HashMap<String, String>();
	private HashMap<String, String>		mMapPathToObjectName = new HashMap<String, String>();
	private OnUploadListener			mOnUploadListener;
	private OnUploadExListener			mOnUploadExListener;
	private OnBitmapErrorListener		mOnBitmapErrorListener;
	
	public UploadFileHandler(OnUploadListener l){
		mOnUploadListener = l;
	}
	
	public void setOnUploadListener(OnUploadListener l){
		mOnUploadListener = l;
	}
	
	public void setOnUploadExListener(OnUploadExListener l){
		mOnUploadExListener = l;
	}
	
	public void setOnBitmapErrorListener(OnBitmapErrorListener l){
		mOnBitmapErrorListener = l;
	}
	
	/**
	 * Replaces the set only; it neither starts nor cancels an upload.
	 */
	public void setFileInfo(Collection<FileInfo> fileInfos){
		mFileInfos = fileInfos;
	}
	
	public void removeUrl(String srcPath){
		mMapPathToUrl.remove(srcPath);
		mMapPathToThumbUrl.remove(srcPath);
		mMapPathToObjectName.remove(srcPath);
	}
	
	public void requestUpload(Collection<FileInfo> fileInfos){
		setFileInfo(fileInfos);
		requestUpload();
	}
	
	public void requestUpload(){
		if(mOnUploadExListener != null){
			mOnUploadExListener.onUploadStart();
		}
		uploadNext();
	}
	
	private void uploadNext(){
		// Cleared first so that, once all files are done, isUploading reports false.
		mUploadEvent = null;
		// A null or empty set also counts as done, ending at once with onUploadEnd and then
		// onUploadFinish.
		if(isAllUploaded()){
			if(mOnUploadExListener != null){
				mOnUploadExListener.onUploadEnd();
			}
			if(mOnUploadListener != null){
				mOnUploadListener.onUploadFinish();
			}
			return;
		}
		// Progress is reported before the next push, so "1/3" means one file is done while the
		// second is being sent.
		onProgress();
		for(FileInfo fi : mFileInfos){
			if(!mMapPathToUrl.containsKey(fi.mPath)){
				// Type goes first and path second; onEventRunEnd reads the path back at index 1.
				mUploadEvent = AndroidEventManager.getInstance().pushEventEx(EventCode.HTTP_PostFile, this, fi.mType, fi.mPath);
				break;
			}
		}
	}
	
	private void onProgress(){
		if(mOnUploadExListener != null){
			mOnUploadExListener.onUploadProgress(getUploadCount() + "/" + getTotalCount());
		}
	}
	
	public void cancelUpload(){
		if(mUploadEvent != null){
			Event e = mUploadEvent;
			// Cleared before cancelling so that a late end of this event fails the identity check
			// in onEventRunEnd.
			mUploadEvent = null;
			AndroidEventManager.getInstance().cancelEvent(e);
		}
	}
	
	public boolean isUploading(){
		return mUploadEvent != null;
	}
	
	public boolean isAllUploaded(){
		if(mFileInfos != null){
			for(FileInfo fi : mFileInfos){
				if(!mMapPathToUrl.containsKey(fi.mPath)){
					return false;
				}
			}
		}
		return true;
	}
	
	public String getUrl(String srcPath){
		return mMapPathToUrl.get(srcPath);
	}
	
	public String getThumbUrl(String srcPath){
		return mMapPathToThumbUrl.get(srcPath);
	}
	
	public String getObjectName(String srcPath){
		return mMapPathToObjectName.get(srcPath);
	}
	
	/**
	 * The files of the current set already uploaded.
	 */
	public int getUploadCount(){
		int count = 0;
		if(mFileInfos != null){
			for(FileInfo fi : mFileInfos){
				if(mMapPathToUrl.containsKey(fi.mPath)){
					++count;
				}
			}
		}
		return count;
	}
	
	public int getTotalCount(){
		return mFileInfos == null ? 0 : mFileInfos.size();
	}

	@Override
	public void onEventRunEnd(Event event) {
		// Only the current event counts; cancelled events and events pushed by others are ignored.
		if(event != mUploadEvent){
			return;
		}
		String path = (String)event.getParamAtIndex(1);
		if(event.isSuccess()){
			// The file's URL is return value 0 and its thumbnail URL is return value 1.
			mMapPathToUrl.put(path, (String)event.getReturnParamAtIndex(0));
			String thumbUrl = (String)event.getReturnParamAtIndex(1);
			// An empty thumbnail URL is not stored, so getThumbUrl gives null for that path.
			if(!TextUtils.isEmpty(thumbUrl)){
				mMapPathToThumbUrl.put(path, thumbUrl);
			}
			PostFileRunner.FileInfoProvider fip = event.findReturnParam(PostFileRunner.FileInfoProvider.class);
			if(fip != null){
				mMapPathToObjectName.put(path, fip.objetName());
			}
			if(mOnUploadExListener != null){
				mOnUploadExListener.onUploadOne(path);
			}
			// Each success chains straight into the next file until isAllUploaded holds.
			uploadNext();
		}else{
			// The run stops here, and the failed path stays without a URL for the next
			// requestUpload.
			mUploadEvent = null;
			// The picture-error listener is told before onUploadFail.
			if(event.getFailException() instanceof BitmapErrorException && mOnBitmapErrorListener != null){
				mOnBitmapErrorListener.onBitmapError(path);
			}
			if(mOnUploadExListener != null){
				mOnUploadExListener.onUploadFail();
			}
		}
	}
}
