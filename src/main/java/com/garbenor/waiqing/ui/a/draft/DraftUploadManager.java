/*
 * One process-wide instance keeps a FIFO queue of tasks shared by all functions and a Progress per
 * function id, all guarded by the instance lock. requestUpload queues a task and starts a single
 * background loop if none is running. The loop uploads one task at a time outside the lock and
 * hands each end to onTaskEnd, which updates the progress and posts the callbacks to the main
 * thread. A round of a function lasts until every draft queued in it has finished, and screens
 * hook and unhook their listeners by function id while it runs.
 */
package com.garbenor.waiqing.ui.a.draft;

import com.garbenor.common.ExecutorManager;
import com.garbenor.core.AndroidEventManager;
import com.garbenor.core.Event;
import com.garbenor.core.EventCode;
import com.garbenor.core.Listener;
import com.garbenor.core.ToastManager;
import com.garbenor.core.XApplication;
import com.garbenor.core.http.XHttpRunner;
import com.garbenor.utils.FileHelper;
import com.garbenor.waiqing.Propertys;
import com.garbenor.waiqing.activity.fun.BaseItem;
import com.garbenor.waiqing.ui.a.customfields.CustomFields;
import com.garbenor.waiqing.ui.a.extention.customfields.CustomFieldsManager;
import com.loopj.android.http.RequestParams;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Sends a function's drafts one after another ("upload all"): the local photos of each draft's
 * photo fields go up first (EventCode.HTTP_PostFile) and their addresses replace the paths, then
 * the draft's values are posted to the function's add url; a sent draft is deleted. Each draft's
 * end is told to the function's execute listeners, the end of all of them to its notify listener
 * (or, when no screen listens any more, as a toast).
 */
public class DraftUploadManager {

	/**
	 * Reads and writes the photos a custom field keeps in a draft's values.
	 */
	public static interface PhotoProvider{
		/**
		 * Entries that start with "http" are taken as already uploaded and kept as they are.
		 */
		public List<String> getPhotos(String key, Propertys fillData);
		
		/**
		 * array: one object per photo, with its address under "url".
		 */
		public void setPhotos(String key, Propertys fillData, JSONArray array);
	}
	
	/**
	 * How an "upload all" ended.
	 */
	public static class StatisticInfo{
		public boolean	bSuccess;
		/**
		 * Null when every draft was sent; otherwise the error of the draft that failed last.
		 */
		public String	notifyText;
		public int		mSuccessCount;
		public int		mFailCount;
	}
	
	private static class Task{
		final String				mFunId;
		final String				mUrl;
		final BaseItem				mItem;
		final DraftHandler			mDraftHandler;
		final List<CustomFields>	mCustomFields;
		
		Task(String funId, String url, BaseItem item, DraftHandler handler, List<CustomFields> customFields){
			mFunId = funId;
			mUrl = url;
			mItem = item;
			mDraftHandler = handler;
			mCustomFields = customFields;
		}
	}
	
	/**
	 * One round of uploads of a function. mCount grows with each draft queued before the round
	 * ends, and the round is over once mFinishCount reaches it.
	 */
	private static class Progress{
		int mCount;
		int mFinishCount;
		int mSuccessCount;
		String mLastError;
	}
	
	private static DraftUploadManager sInstance;
	
	public static synchronized DraftUploadManager getInstance(){
		if(sInstance == null){
			sInstance = new DraftUploadManager();
		}
		return sInstance;
	}
	
	private final LinkedList<Task>													mTasks = new LinkedList<Task>();
	private final HashMap<String, Progress>										mMapFunIdToProgress = new HashMap<String, Progress>();
	private final HashMap<String, Listener<StatisticInfo>>							mMapFunIdToNotifyUI = new HashMap<String, Listener<StatisticInfo>>();
	private final HashMap<String, List<ExecutorManager.ExecuteListener<BaseItem>>>	mMapFunIdToExecuteListeners = new HashMap<String, List<ExecutorManager.ExecuteListener<BaseItem>>>();
	private final HashSet<String>													mNotificationFunIds = new HashSet<String>();
	/**
	 * True from when a background loop is started until that loop finds the queue empty.
	 */
	private boolean																	mRunning;
	
	private DraftUploadManager(){
	}
	
	public synchronized void setNotifyUIProvider(String funId, Listener<StatisticInfo> l){
		mMapFunIdToNotifyUI.put(funId, l);
		// A screen listening again takes the round's end back from the toast.
		mNotificationFunIds.remove(funId);
	}
	
	public synchronized void removeNotifyUIProvider(String funId, Listener<StatisticInfo> l){
		// Only the listener that is set gets removed, so a screen that leaves after a newer one
		// registered does not unhook the newer one.
		if(mMapFunIdToNotifyUI.get(funId) == l){
			mMapFunIdToNotifyUI.remove(funId);
		}
	}
	
	/**
	 * No screen of the function shows its uploads any more: their end is shown as a toast.
	 */
	public synchronized void setUploadingNotification(String funId){
		// Without an unfinished round there is no end left to show.
		if(hasUploading(funId)){
			mNotificationFunIds.add(funId);
		}
	}
	
	public synchronized void setExecuteListener(String funId, ExecutorManager.ExecuteListener<BaseItem> l){
		List<ExecutorManager.ExecuteListener<BaseItem>> list = mMapFunIdToExecuteListeners.get(funId);
		if(list == null){
			list = new ArrayList<ExecutorManager.ExecuteListener<BaseItem>>();
			mMapFunIdToExecuteListeners.put(funId, list);
		}
		if(!list.contains(l)){
			list.add(l);
		}
	}
	
	public synchronized void removeExecuteListener(String funId, ExecutorManager.ExecuteListener<BaseItem> l){
		List<ExecutorManager.ExecuteListener<BaseItem>> list = mMapFunIdToExecuteListeners.get(funId);
		if(list != null){
			list.remove(l);
		}
	}
	
	public synchronized boolean hasUploading(String funId){
		Progress p = mMapFunIdToProgress.get(funId);
		return p != null && p.mFinishCount < p.mCount;
	}
	
	public synchronized int getFinishCount(String funId){
		Progress p = mMapFunIdToProgress.get(funId);
		return p == null ? 0 : p.mFinishCount;
	}
	
	public synchronized int getUploadCount(String funId){
		Progress p = mMapFunIdToProgress.get(funId);
		return p == null ? 0 : p.mCount;
	}
	
	/**
	 * Queues a draft; the queue runs in the background, one draft at a time.
	 */
	public synchronized void requestUpload(String funId, String url, BaseItem item, DraftHandler handler, List<CustomFields> customFields){
		Progress p = mMapFunIdToProgress.get(funId);
		// A finished round is not added to. With 3 of 3 done, a new draft starts a round of 1;
		// with 1 of 3 done, it makes the round 1 of 4.
		if(p == null || p.mFinishCount >= p.mCount){
			p = new Progress();
			mMapFunIdToProgress.put(funId, p);
		}
		p.mCount++;
		mTasks.add(new Task(funId, url, item, handler, customFields));
		// mRunning is set and cleared under the lock, so a request that comes while the loop is
		// ending is either polled by that loop or starts a new one.
		if(!mRunning){
			mRunning = true;
			XApplication.runOnBackground(new Runnable() {
				@Override
				public void run() {
					runTasks();
				}
			});
		}
	}
	
	private void runTasks(){
		while(true){
			Task task;
			synchronized (this) {
				// The lock is held only to take a task. The upload itself runs without it, so
				// listeners and new requests are not held up by the network.
				task = mTasks.poll();
				if(task == null){
					mRunning = false;
					return;
				}
			}
			String error = null;
			try{
				upload(task);
			}catch(Exception e){
				error = e.getMessage() == null ? e.toString() : e.getMessage();
			}
			onTaskEnd(task, error);
		}
	}
	
	private void upload(Task task) throws Exception{
		// The item's own properties are changed: uploadPhotos writes the uploaded photo entries
		// back into them through the provider before the post.
		Propertys values = task.mItem.mPropertys;
		if(task.mCustomFields != null){
			for(CustomFields cf : task.mCustomFields){
				if(cf.is_use && cf.hasPhotoType()){
					PhotoProvider provider = CustomFieldsManager.getInstance().createPhotoProvider(cf);
					if(provider != null){
						uploadPhotos(provider, cf.name, values);
					}
				}
			}
		}
		RequestParams params = new RequestParams();
		// Every property goes as a string form field.
		JSONObject jo = values.getJSONObject();
		Iterator<String> keys = jo.keys();
		while(keys.hasNext()){
			String key = keys.next();
			params.put(key, jo.optString(key));
		}
		new XHttpRunner() {
			@Override
			public void onEventRun(Event event) throws Exception {
			}
		}.doPost(new Event(task.mUrl, new Object[]{task.mItem}), task.mUrl, params);
		// Reached only when the photos and the post threw nothing; otherwise the draft stays and
		// the task ends with the error.
		if(task.mDraftHandler != null){
			task.mDraftHandler.deleteDraft(task.mItem.getClass(), task.mItem.getId());
		}
	}
	
	private void uploadPhotos(PhotoProvider provider, String key, Propertys values) throws Exception{
		List<String> photos = provider.getPhotos(key, values);
		if(photos == null || photos.isEmpty()){
			return;
		}
		JSONArray array = new JSONArray();
		for(String path : photos){
			String url = path;
			if(!path.startsWith("http")){
				Event e = AndroidEventManager.getInstance().runEvent(EventCode.HTTP_PostFile, 
						FileHelper.isBitmapFile(path) ? "3" : "5", path);
				if(!e.isSuccess()){
					// The first photo that fails ends the whole draft.
					throw e.getFailException() == null ? new Exception("upload fail:" + path) : e.getFailException();
				}
				url = (String)e.getReturnParamAtIndex(0);
			}
			JSONObject photo = new JSONObject();
			photo.put("url", url);
			// The name is the last part of the path, for addresses as well as for files.
			photo.put("name", new File(path).getName());
			array.put(photo);
		}
		provider.setPhotos(key, values, array);
	}
	
	private void onTaskEnd(final Task task, String error){
		final List<ExecutorManager.ExecuteListener<BaseItem>> listeners;
		final Listener<StatisticInfo> notify;
		final StatisticInfo info;
		final boolean toast;
		synchronized (this) {
			// Never null: requestUpload made or kept this progress for the task, and it cannot be
			// replaced before this task counts as finished.
			Progress p = mMapFunIdToProgress.get(task.mFunId);
			p.mFinishCount++;
			if(error == null){
				p.mSuccessCount++;
			}else{
				p.mLastError = error;
			}
			List<ExecutorManager.ExecuteListener<BaseItem>> list = mMapFunIdToExecuteListeners.get(task.mFunId);
			// A copy, so the main thread walks the listeners without the lock.
			listeners = list == null ? new ArrayList<ExecutorManager.ExecuteListener<BaseItem>>() : 
				new ArrayList<ExecutorManager.ExecuteListener<BaseItem>>(list);
			if(p.mFinishCount >= p.mCount){
				info = new StatisticInfo();
				info.mSuccessCount = p.mSuccessCount;
				// E.g. 3 drafts with 1 failure give 2 successes, 1 fail, bSuccess false, and the
				// last error as text.
				info.mFailCount = p.mCount - p.mSuccessCount;
				info.bSuccess = info.mFailCount == 0;
				info.notifyText = info.bSuccess ? null : p.mLastError;
				notify = mMapFunIdToNotifyUI.get(task.mFunId);
				// remove tells whether a toast was asked for and clears the request, so a toast
				// shows at most once per round.
				toast = mNotificationFunIds.remove(task.mFunId);
			}else{
				info = null;
				notify = null;
				toast = false;
			}
		}
		final boolean success = error == null;
		XApplication.getMainThreadHandler().post(new Runnable() {
			@Override
			public void run() {
				for(ExecutorManager.ExecuteListener<BaseItem> l : listeners){
					l.onExecuteFinish(task.mItem, success);
				}
				if(info != null){
					// A listening screen takes precedence over the toast; with neither, the end is
					// not shown.
					if(notify != null){
						notify.onListenCallback(info);
					}else if(toast){
						if(info.bSuccess){
							ToastManager.getInstance().show(com.garbenor.waiqing_core.R.string.draft_upload_success);
						}else{
							ToastManager.getInstance().show(info.notifyText);
						}
					}
				}
			}
		});
	}
}
