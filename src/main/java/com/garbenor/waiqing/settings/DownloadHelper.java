package com.garbenor.waiqing.settings;

import com.garbenor.core.AndroidEventManager;
import com.garbenor.core.Event;
import com.garbenor.core.EventCode;
import com.garbenor.core.EventManager;
import com.garbenor.core.OnEventProgressListener;
import com.garbenor.core.XApplication;
import com.garbenor.utils.SystemUtils;

import java.io.File;

/**
 * The download of the new version's apk (CheckUpdate's reply: its url) into the cache's update
 * folder. Status: 0 none, 1 downloading, 2 downloaded and waiting to be installed. A download
 * whose file did not arrive whole (missing or empty) is a check error and the file is deleted.
 * The screen showing the download may leave it to run in the background (setRunningBackground).
 */
public class DownloadHelper {

	public static interface DownloadListener{
		public void onProgress(int progress);

		public void onFinish(String filePath);

		public void onFail();

		public void onCheckError();
	}

	private static DownloadHelper instance;

	private static boolean sRunningBackground;

	public static synchronized DownloadHelper getInstance(){
		if(instance == null){
			instance = new DownloadHelper();
		}
		return instance;
	}

	public static void setRunningBackground(boolean background){
		sRunningBackground = background;
	}

	public static boolean isRunningBackground(){
		return sRunningBackground;
	}

	private CheckUpdate.Reply	mReply;
	private DownloadListener	mDownloadListener;
	private int					mStatus;
	private int					mProgress;

	private DownloadHelper(){
	}

	public void setmReply(CheckUpdate.Reply reply){
		mReply = reply;
	}

	public CheckUpdate.Reply getReply(){
		return mReply;
	}

	public void setmDownloadListener(DownloadListener l){
		mDownloadListener = l;
	}

	public int getStatus(){
		return mStatus;
	}

	public void setStatus(int status){
		mStatus = status;
	}

	public boolean isDownloading(){
		return mStatus == 1;
	}

	public int getProgress(){
		return mProgress;
	}

	public String getFilePath(){
		return SystemUtils.getExternalCachePath(XApplication.getApplication())
				+ File.separator + "update" + File.separator + "waiqing.apk";
	}

	/**
	 * Downloads the reply's apk (nothing while one runs or without a reply).
	 */
	public void download(){
		if(isDownloading() || mReply == null || mReply.url == null){
			return;
		}
		mStatus = 1;
		mProgress = 0;
		final String path = getFilePath();
		new File(path).getParentFile().mkdirs();
		Event event = AndroidEventManager.getInstance().pushEventRepeatable(String.valueOf(EventCode.HTTP_Download),
				new EventManager.OnEventListener() {
			@Override
			public void onEventRunEnd(Event event) {
				DownloadListener l = mDownloadListener;
				if(event.isSuccess()){
					File file = new File(path);
					if(file.isFile() && file.length() > 0){
						mStatus = 2;
						if(l != null){
							l.onFinish(path);
						}
					}else{
						mStatus = 0;
						file.delete();
						if(l != null){
							l.onCheckError();
						}
					}
				}else{
					mStatus = 0;
					if(l != null){
						l.onFail();
					}
				}
			}
		}, mReply.url, path);
		AndroidEventManager.getInstance().addEventProgressListener(event, new OnEventProgressListener() {
			@Override
			public void onEventProgress(Event event, int progress) {
				mProgress = progress;
				DownloadListener l = mDownloadListener;
				if(l != null){
					l.onProgress(progress);
				}
			}
		});
	}
}
