/*
 * Counts finished draft uploads for one function id and reports the finished and total counts to a
 * ProgressListener. The constructor registers mExecuteListener with DraftUploadManager and adds an
 * activity plugin that removes it on destroy. If an upload is already running, it takes the counts
 * from the manager so the display picks up where it is. setUploadStart resets the counts for a new
 * batch.
 */
package com.garbenor.waiqing.ui.a.draft;

import com.garbenor.common.ExecutorManager;
import com.garbenor.core.ActivityPlugin;
import com.garbenor.core.BaseActivity;
import com.garbenor.core.ProgressListener;
import com.garbenor.waiqing.activity.fun.BaseItem;
import com.garbenor.waiqing.utils.WUtils;

public class DraftAllUploadProgressHandler {

	private int mSize;
	private int mFinishCount;
	
	private ProgressListener mProgressListener;
	
	private ExecutorManager.ExecuteListener<BaseItem> mExecuteListener = 
			new ExecutorManager.ExecuteListener<BaseItem>() {
		
		@Override
		public void onExecuteFinish(BaseItem item, boolean success) {
			// Each finished draft counts once, success or failure, so the count reaches mSize when
			// the whole batch has ended.
			++mFinishCount;
			mProgressListener.onProgress(mFinishCount, mSize);
		}
	};
	
	public DraftAllUploadProgressHandler(BaseActivity activity,
			ProgressListener progressListener){
		mProgressListener = progressListener;
		final String funId = WUtils.getFunId(activity);
		activity.registerPlugin(new ActivityPlugin<BaseActivity>(){
			@Override
			protected void onDestroy() {
				super.onDestroy();
				DraftUploadManager.getInstance().removeExecuteListener(
						funId, mExecuteListener);
			}
		});
		DraftUploadManager.getInstance().setExecuteListener(
				funId, mExecuteListener);
		// resume showing progress of an upload that is already running
		if(DraftUploadManager.getInstance().hasUploading(funId)){
			mFinishCount = DraftUploadManager.getInstance().getFinishCount(funId);
			mSize = DraftUploadManager.getInstance().getUploadCount(funId);
			mProgressListener.onProgress(mFinishCount, mSize);
		}
	}
	
	public void setUploadStart(int count){
		mSize = count;
		mFinishCount = 0;
		mProgressListener.onProgress(mFinishCount, mSize);
	}
}
