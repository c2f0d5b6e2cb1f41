/*
 * Runs one round of collecting subordinates' locations for a map screen and hands each result to
 * registered listeners. startLook asks for the subordinate list. When the activity reports it, the
 * list becomes a pending map, IM notices supply location replies, and a timer batches those
 * replies into result queries every three seconds. Each status from a result query removes its
 * user from the pending map and is passed on as a SubordinateLocation, while progress listeners
 * get the share finished. The round ends through stopLook when every user is resolved, after sixty
 * seconds, on a failed list request or on the stop button.
 */
package com.garbenor.waiqing.ui.locus.realtimereview;

import android.os.SystemClock;
import android.text.TextUtils;
import android.widget.Button;

import com.loopj.android.http.RequestParams;
import com.garbenor.core.ActivityPlugin;
import com.garbenor.core.AndroidEventManager;
import com.garbenor.core.BaseActivity;
import com.garbenor.core.Event;
import com.garbenor.core.EventManager;
import com.garbenor.utils.JsonParseUtils;
import com.garbenor.waiqing.WQApplication;
import com.garbenor.waiqing.WQEventCode;
import com.garbenor.waiqing.activity.BaseMapActivity;
import com.garbenor.im.IMNotice;
import com.garbenor.waiqing.locate.LocateReply;
import com.garbenor.waiqing.model.BaseUser;
import com.garbenor.waiqing.utils.WUtils;
import com.garbenor.waiqing_core.R;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Every notification asks listenermanager for the listeners of one interface type and calls each
 * of them, so callers take part by registering through addSubjectListener.
 */
public class LookSubordinatePlugin extends ActivityPlugin<BaseMapActivity> 
	implements BaseActivity.OnActivityEventEndPlugin,EventManager.OnEventListener,BaseMapActivity.OnMapLoadedPlugin,
	LookSubordinateViewListener,SubjectListenerManager.BaseSubjectListener,Runnable{
	
	private SubjectListenerManager listenermanager = new SubjectListenerManager();
	
	/**
	 * UIDs whose first location reply has been queued; requstLocationResult drops any later reply
	 * for the same UID.
	 */
	private Set<String> handlingsubordinateids;
	/**
	 * Users still waiting for a result, keyed by UID. It is null until the list arrives, and
	 * handleSubordinateLocate removes each user as it is resolved, so its size is the pending
	 * count.
	 */
	private HashMap<String, LocationUserInfo> subordinateids;
	/**
	 * First accepted reply per UID, whose coordinates are sent back in result queries.
	 */
	private HashMap<String, LocateReply> subordinateLocates;
	/**
	 * Corrected system time in seconds, kept as a decimal string, at which each UID's reply
	 * arrived.
	 */
	private HashMap<String, String> subordinateTime;
	/**
	 * Whole list from the list request, kept as the denominator for progress.
	 */
	private List<LocationUserInfo> subordinates;
	private RequstLocationResultRunner requstLocationRunner;
	/**
	 * Delay between batched result queries, in milliseconds.
	 */
	private final int requstIntervalTime = 3 * 1000;	//3秒
	
	/**
	 * Unless the stop is manual, stopLook keeps rescheduling itself until this long has passed
	 * since the request.
	 */
	private final int lookmintime = 2 * 1000;//最少查看两秒
	/**
	 * Timeout that startLook(list) posts to end the round.
	 */
	private final int lookmaxtime = 60 * 1000;//最多查看60秒
	
	private LookType type;
	
	/**
	 * elapsedRealtime when the list request was sent, read by stopLook.
	 */
	private long startlooktime = 0;
	/**
	 * Seconds when the list arrived, sent as the time for users that have no reply.
	 */
	private long httptimepatams = 0;
	
	/**
	 * Set by the stop button or a failed list request and cleared by startLook. While set, list
	 * results are ignored and stopLook skips the minimum wait.
	 */
	private boolean isOperation = false;
	
	public static enum LookType{
		REALTIME,//实时
		DISTRIBUTE//分布
	}
	
	public static interface LookSubordinateViewAnimateListener{
		public void startLoadingProgressAnimate();
		public void stopLoadingProgressAnimate();
	}
	
	public static interface LookSubordinateFromParentListener{
		public List<SubordinateLocation> getSubordinateFromParent();
	}
	
	public static interface LookSubordinateProgressChangeListener{
		public void progressChange(int progress);
	}
	
	public static interface LookSubordinateLocationListener{
		public void locatedSubordinate(SubordinateLocation l);
	}
	
	/**
	 * Creates the collections that startLook clears, so this must run before any startLook.
	 */
	@Override
	protected void onAttachActivity(BaseMapActivity activity) {
		super.onAttachActivity(activity);
		handlingsubordinateids = new HashSet<String>();
		subordinateLocates = new HashMap<String,LocateReply>();
		subordinateTime = new HashMap<String,String>();
	}
	
	public LookSubordinatePlugin setLookType(LookType type){
		this.type = type;
		return this;
	}
	
	public void addSubjectListener(SubjectListenerManager.BaseSubjectListener listener) {
		listenermanager.addSubjectListener(listener);
	}
	
	public void addSubjectListener(Collection<? extends SubjectListenerManager.BaseSubjectListener> listener) {
		for(SubjectListenerManager.BaseSubjectListener l : listener){
			addSubjectListener(l);
		}
	}
	
	/**
	 * Starts a round once the map is ready, unless the user has already stopped one.
	 */
	@Override
	public void onMapLoaded() {
		if(!isOperation){
			startLook();
		}
	}
	
	/**
	 * Codes of the list request and of the result query.
	 */
	private final int locaterequstcode = WQEventCode.HTTP_SendLocateRequst;
	private final int getLocateresult = WQEventCode.HTTP_GetLocateResult;
	
	/**
	 * Unregisters both listeners and cancels the timeout and the batch timer, so no callback
	 * reaches the plugin after the activity is gone.
	 */
	@Override
	protected void onDestroy() {
		super.onDestroy();
		stopLoadingProgressAnimate();
		AndroidEventManager.getInstance().removeEventListener(WQEventCode.IM_Notice, this);
		AndroidEventManager.getInstance().removeEventListener(getLocateresult, this);
		WQApplication.getMainThreadHandler().removeCallbacks(this);
		if(requstLocationRunner != null){
			requstLocationRunner.stop();
		}
	}

	/**************************************回收定位*******************************************/
	protected void startLoadingProgressAnimate(){
		for(LookSubordinateViewAnimateListener l : listenermanager.getSubjectListener(LookSubordinateViewAnimateListener.class)){
			l.startLoadingProgressAnimate();
		}
	}
	
	protected void stopLoadingProgressAnimate(){
		for(LookSubordinateViewAnimateListener l : listenermanager.getSubjectListener(LookSubordinateViewAnimateListener.class)){
			l.stopLoadingProgressAnimate();
		}
	}
	
	/**
	 * Resets every piece of state from the previous round before sending a new list request;
	 * "type" is "1" for REALTIME and "2" for DISTRIBUTE.
	 */
	public void startLook(){
		//开始回收定位
		isOperation = false;
		AndroidEventManager.getInstance().removeEventListener(WQEventCode.IM_Notice, this);
		AndroidEventManager.getInstance().removeEventListener(getLocateresult, this);
		if(requstLocationRunner != null){
			requstLocationRunner.stop();
		}
		subordinateids = null;
		subordinates = null;
		
		handlingsubordinateids.clear();
		subordinateLocates.clear();
		subordinateTime.clear();
		
		startLoadingProgressAnimate();
		
		RequestParams params = new RequestParams();
		params.put("type", type == LookType.REALTIME ? "1" : "2");
		addHttpParams(params);
		
		startlooktime = SystemClock.elapsedRealtime();

		// Cancels a list request that is still running, so only the newest one can start a round.
		AndroidEventManager.getInstance().cancelRunningEvent(locaterequstcode);
		mActivity.pushEventNoProgress(locaterequstcode, params);
	}
	
	protected void addHttpParams(RequestParams params){
		for(SearchSubordinateHttpParamsListener l : listenermanager.getSubjectListener(SearchSubordinateHttpParamsListener.class)){
			l.addHttpParams(params);
		}
	}
	
	/**
	 * Does nothing for a null list. Listeners are removed before being added so repeated rounds
	 * don't register twice.
	 */
	private void startLook(List<LocationUserInfo> subordinates){
		if(subordinates != null){
			AndroidEventManager.getInstance().removeEventListener(WQEventCode.IM_Notice, this);
			AndroidEventManager.getInstance().removeEventListener(getLocateresult, this);
			AndroidEventManager.getInstance().addEventListener(WQEventCode.IM_Notice, this);
			AndroidEventManager.getInstance().addEventListener(getLocateresult, this);
			if(requstLocationRunner == null){
				requstLocationRunner = new RequstLocationResultRunner(requstIntervalTime);
			}
			requstLocationRunner.start();
			
			this.subordinates = subordinates;
			subordinateids = new HashMap<String, LocationUserInfo>();
			for(LocationUserInfo l : this.subordinates){
				subordinateids.put(l.getId(), l);
			}
			
			// Replaces any earlier timeout with a fresh sixty-second one.
			WQApplication.getMainThreadHandler().removeCallbacks(this);
			WQApplication.getMainThreadHandler().postDelayed(this,lookmaxtime);
		}
	}
	
	/**
	 * Reschedules itself with a delay equal to the elapsed time. For example, a call at 500 ms
	 * runs again at about 1000 ms, then at about 2000 ms, and only then goes on.
	 */
	public void stopLook(){
		WQApplication.getMainThreadHandler().removeCallbacks(this);
		long time = SystemClock.elapsedRealtime()-startlooktime;
		if(time < lookmintime && !isOperation){
			WQApplication.getMainThreadHandler().postDelayed(this,time);
		}else{
			AndroidEventManager.getInstance().removeEventListener(WQEventCode.IM_Notice, this);
			AndroidEventManager.getInstance().removeEventListener(getLocateresult, this);
			if(requstLocationRunner != null){
				requstLocationRunner.stop();
			}
			// No list yet or a manual stop means there is nothing to report.
			if(isOperation || subordinateids == null){//手动停止或尚未获取下属列表时直接停止动画
				stopLoadingProgressAnimate();
			}else if(subordinateids.size() > 0){
				RequestParams params = new RequestParams();
				params.put("type", type == LookType.REALTIME ? "1" : "2");
				JSONArray array = new JSONArray();
				for(LocationUserInfo l : subordinateids.values()){
					array.put(getRequstLocationResultInfo(l.getId()));
				}
				params.put("location_data", array.toString());

				AndroidEventManager.getInstance().pushEventEx(getLocateresult, new EventManager.OnEventListener() {
					
					@Override
					public void onEventRunEnd(Event event) {
						if(event.isSuccess()){
							handleGetLocateResultEvent(event);
						}
						// The animation stops 900 ms after the final query ends, whether or not it
						// succeeded.
						WQApplication.getMainThreadHandler().postDelayed(new Runnable() {
							@Override
							public void run() {
								stopLoadingProgressAnimate();
							}
						}, 900);
					}
				}, params);
			}else{
				WQApplication.getMainThreadHandler().postDelayed(new Runnable() {
					@Override
					public void run() {
						stopLoadingProgressAnimate();
					}
				}, 600);
			}
		}
	}
	
	/**
	 * Fired by the sixty-second timeout or by the minimum-time retry in stopLook.
	 */
	@Override
	public void run() {	//超时停止查看
		stopLook();
	}
	
	/**
	 * Reports the percentage of resolved users. For example, 3 users with 2 pending gives
	 * (3-2)*100/3 = 33 by integer division. With none pending it sends 100 and ends the round.
	 */
	protected void handlePregress(){
		//回收完毕
		if(subordinateids == null || subordinateids.size() == 0){
			for(LookSubordinateProgressChangeListener l : listenermanager.getSubjectListener(LookSubordinateProgressChangeListener.class)){
				l.progressChange(100);
			}
			stopLook();
		}else{
			int p = (subordinates.size() - subordinateids.size()) * 100 / subordinates.size();
			for(LookSubordinateProgressChangeListener l : listenermanager.getSubjectListener(LookSubordinateProgressChangeListener.class)){
				l.progressChange(p);
			}
		}
	}
	
	/**
	 * Only the first reply for a UID that is still pending is stored and queued for the next
	 * batch.
	 */
	protected void requstLocationResult(String uid,LocateReply lr){
		if(subordinateids.containsKey(uid) && !handlingsubordinateids.contains(uid)){
			handlingsubordinateids.add(uid);
			subordinateLocates.put(uid, lr);
			requstLocationRunner.addLocateReply(lr);
		}
	}
	
	/**
	 * Builds one location_data entry. Optional fields are sent only when set, and the time is the
	 * reply's arrival time, or the list time if no reply came. On JSONException the partly filled
	 * object is returned.
	 */
	protected JSONObject getRequstLocationResultInfo(String uid){
		JSONObject object = new JSONObject();
		try {
			object.put("uid", uid);
			LocateReply lr = subordinateLocates.get(uid);
			if(lr != null){
				object.put("lng", lr.lng);
				object.put("lat", lr.lat);
				if(!TextUtils.isEmpty(lr.location_type)){
					object.put("location_type", lr.location_type);
				}
				if(!TextUtils.isEmpty(lr.location)){
					object.put("location", lr.location);
				}
				if(lr.acc > 0){
					object.put("acc", lr.acc);
				}
			
			}
			if(subordinateTime.containsKey(uid)){
				object.put("time", subordinateTime.get(uid));
			}else{
				object.put("time", httptimepatams);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return object;
	}
	
	/**
	 * Removing the UID means only the first status for a user takes effect; later calls find
	 * nothing and return.
	 */
	protected void handleSubordinateLocate(String uid,WorkType type,Status statu){
		LocationUserInfo sub = subordinateids.remove(uid);//因为是HashMap,移除掉已经回收的信息
		if(sub != null){
			SubordinateLocation sublocation = new SubordinateLocation();
			LocateReply lr = subordinateLocates.get(uid);
			// Positive lat and lng are required, so the default -1 coordinates of a Status never
			// build a reply.
			if(lr == null && statu.lat > 0 && statu.lng > 0){//没有定位回复时,用Statu的经纬度构造一个LocateReply
				try {
					JSONObject jo = new JSONObject();
					if(!TextUtils.isEmpty(statu.location)){
						jo.put("location", statu.location);
					}
					jo.put("lat", statu.lat);
					jo.put("lng", statu.lng);
					jo.put("acc", statu.acc);
					jo.put("uid", statu.uid);
					lr = new LocateReply(jo);
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
			// A status without its own time takes the reply's arrival time, parsed back from the
			// stored string.
			if(subordinateTime.containsKey(uid) && statu.time <= 0){
				statu.time = Long.valueOf(subordinateTime.get(uid));
			}
			sublocation.lr = lr;
			sublocation.type = type;
			sublocation.subordinate = sub;
			// The given status replaces the subordinate's own statu before listeners see it.
			sublocation.subordinate.statu = statu;
			for(LookSubordinateLocationListener l : listenermanager.getSubjectListener(LookSubordinateLocationListener.class)){
				l.locatedSubordinate(sublocation);
			}
		}
	}
	
	/**
	 * Marks the subordinate's existing status with the message and type "2" and resolves it. The
	 * removal happens in the overload it calls.
	 */
	protected void handleSubordinateLocate(String uid,WorkType type,String info){
		LocationUserInfo sub = subordinateids.get(uid);
		if(sub != null){
			sub.statu.text = info;
			sub.statu.type = "2";
			handleSubordinateLocate(uid, type, sub.statu);
		}
	}
	
	/**
	 * Both look types map status "1" to IN, "2" to OUT and "3" to EXCEPTION; any other value
	 * leaves the user pending.
	 */
	protected void handleGetLocateResultEvent(Event event){
		List<Status> status = (List<Status>) event.getReturnParamAtIndex(0);
		if(type == LookType.REALTIME){
			for(Status s : status){
				if("1".equals(s.status)){
					handleSubordinateLocate(s.uid, WorkType.IN,s);
				}else if("2".equals(s.status)){
					handleSubordinateLocate(s.uid, WorkType.OUT,s);
				}else if("3".equals(s.status)){
					handleSubordinateLocate(s.uid, WorkType.EXCEPTION,s);
				}
			}
		}else{
			for(Status s : status){
				if("1".equals(s.status)){
					handleSubordinateLocate(s.uid, WorkType.IN,s);
				}else if("2".equals(s.status)){
					handleSubordinateLocate(s.uid, WorkType.OUT,s);
				}else if("3".equals(s.status)){
					handleSubordinateLocate(s.uid, WorkType.EXCEPTION,s);
				}
			}
		}
	}
	
	/**
	 * Handles IM notices and result queries while a round is registered.
	 */
	@Override
	public void onEventRunEnd(Event event) {
		if(event.getEventCode() == WQEventCode.IM_Notice){
			IMNotice notice = event.findParam(IMNotice.class);
			// A failed locate resolves the user at once: subtype "1" picks the first message, and
			// the work type is EXCEPTION for REALTIME or OUT otherwise.
			if("locatefail".equals(notice.mType)){
				String id = notice.mFromId;
				String text;
				if("1".equals(notice.mSubType)){
					text = WUtils.getString(R.string.locus_realtimereview_locationexception);
				}else{
					text = WUtils.getString(R.string.locus_realtimereview_locationexceptionex);
				}
				handleSubordinateLocate(id, type == LookType.REALTIME ? WorkType.EXCEPTION : WorkType.OUT, text);
				handlePregress();
			}else if("locatereply".equals(notice.mType)){
				try {
					LocateReply lr = new LocateReply(new JSONObject(notice.mContent));
					// Only locations that WUtils accepts are timed and queued; a reply that fails
					// to parse is printed and dropped.
					if(WUtils.isLocationEffective(lr.lat, lr.lng)){
						subordinateTime.put(lr.getId(), WQApplication.getFixSystemTime()/1000+"");
						requstLocationResult(lr.getId(), lr);
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}else if(event.getEventCode() == getLocateresult && event.isSuccess()){
			handleGetLocateResultEvent(event);
			handlePregress();
		}
	}

	/**
	 * Per-user state from the server; time is in seconds, lng and lat stay -1 until parsed, and
	 * status defaults to "2".
	 */
	public static class Status implements Serializable{
		private static final long serialVersionUID = 1L;
		
		public String uid;
		public String status = "2";//状态,1:进入外勤,2:离开外勤,3:异常
		public String text;
		public String type;
		
		public long time;//时间,单位:秒
		public String location;//定位地址
		public double lng = -1;//经度
		public double lat = -1;//纬度
		public int acc;//定位误差半径
		
		public int offduty_time;
		
		public String dept_name,cli_name,duty_name,biz_type;
		
		/**
		 * True when the status time is earlier than the current corrected time in seconds.
		 */
		public boolean showTimeAgo(){
			return time < WQApplication.getFixSystemTime()/1000;
		}
		/**
		 * Seconds since the status time, cast to int.
		 */
		public int getTimeAgo(){
			return (int)(WQApplication.getFixSystemTime()/1000 - time);
		}
		
		public Status(){}
		
		public Status(JSONObject object){
			JsonParseUtils.parse(object, this);
		}
	}
	
	/**
	 * Ignores list results that arrive after a manual stop.
	 */
	@Override
	public void onActivityEventEnd(Event event) {
		if(locaterequstcode == event.getEventCode()){
			if(!isOperation){
				if(event.isSuccess()){
					httptimepatams = WQApplication.getFixSystemTime()/1000;
					HashMap<String, List<LocationUserInfo>> subordinate = 
	    					(HashMap<String, List<LocationUserInfo>>) event.getReturnParamAtIndex(0);
					List<LocationUserInfo> datas = new ArrayList<LocationUserInfo>();
					List<LocationUserInfo> errdatas = null;
					// "list" and "err_list" are merged, so error users also count toward progress.
					if(subordinate.containsKey("list")){
						datas.addAll(subordinate.get("list"));
					}
					if(subordinate.containsKey("err_list")){
						datas.addAll(subordinate.get("err_list"));
						errdatas = subordinate.get("err_list");
					}
					// Must come before the error loop, because handleSubordinateLocate needs the
					// pending map this creates.
					startLook(datas);
					// Error users are resolved at once from their own status; unlike result
					// queries, an unknown status becomes EXCEPTION.
					if(errdatas != null){
						for(LocationUserInfo l : errdatas){
							WorkType type;
							if(this.type == LookType.REALTIME){
								if(l.statu.status.equals("1")){
	            					type = WorkType.IN;
	            				}else if(l.statu.status.equals("2")){
	            					type = WorkType.OUT;
	            				}else{
	   		           	 			type = WorkType.EXCEPTION;
	   		           	 		}
							}else{
								if(l.statu.status.equals("1")){
	            					type = WorkType.IN;
	            				}else if(l.statu.status.equals("2")){
	            					type = WorkType.OUT;
	            				}else{
	   		           	 			type = WorkType.EXCEPTION;
	   		           	 		}
							}
							handleSubordinateLocate(l.getId(), type, l.statu);
						}
					}
					// If the list was empty or held only errors, this reports 100 and stops at
					// once.
					handlePregress();
				}else{
					// A failed list request ends the round as if stopped by hand, so only the
					// animation stops.
					isOperation = true;
					stopLook();
				}
			}
		}
	}
	
	/**
	 * A manual stop skips the minimum wait and any final query.
	 */
	@Override
	public void onStopButtonClick(Button endLocation) {
		isOperation = true;
		stopLook();
	}

	/**
	 * Queues accepted replies and, on each tick of the main thread handler, sends those still
	 * pending as one result query.
	 */
	private class RequstLocationResultRunner implements Runnable{
		private final int timeinterval;
		List<LocateReply> waitRequstLocationResult;
		public RequstLocationResultRunner(int timeinterval){
			this.timeinterval = timeinterval;
			waitRequstLocationResult = new LinkedList<LocateReply>();
		}
		
		/**
		 * Reposts itself after each batch, so it keeps polling until stop is called.
		 */
		@Override
		public void run() {
			handleRequstLocation();
			WQApplication.getMainThreadHandler().postDelayed(this, timeinterval);
		}
		
		/**
		 * Users resolved since queuing are skipped. The queue is cleared either way, and no
		 * request is sent if nothing is left.
		 */
		private void handleRequstLocation(){
			if(waitRequstLocationResult.size() > 0){
				JSONArray array = new JSONArray();		
				for(LocateReply locate : waitRequstLocationResult){
            		if(subordinateids.containsKey(locate.getId())){
            			array.put(getRequstLocationResultInfo(locate.getId()));
            		}
            	}
				waitRequstLocationResult.clear();
				
				if(array.length() > 0){
					RequestParams params = new RequestParams();
					params.put("type", type == LookType.REALTIME ? "1" : "2");
					params.put("location_data", array.toString());
					AndroidEventManager.getInstance().pushEvent(getLocateresult, params);
				}
			}
		}
		
		public void addLocateReply(LocateReply reply){
			waitRequstLocationResult.add(reply);
			// When the queue is as long as the pending map, the scheduled tick is cancelled and
			// the batch is sent at once. For example, 5 pending and 5 queued sends immediately.
			if(waitRequstLocationResult.size() - subordinateids.size() == 0){	//真正回收完毕，立即请求
				WQApplication.getMainThreadHandler().removeCallbacks(this);
				handleRequstLocation();
			}
		}
		
		/**
		 * Calls stop first so a restart never leaves two ticks posted.
		 */
		public void start(){
			stop();
			WQApplication.getMainThreadHandler().postDelayed(this, timeinterval);
		}
		
		public void stop(){
			waitRequstLocationResult.clear();
			WQApplication.getMainThreadHandler().removeCallbacks(this);
		}
	}
	
	/**
	 * Requires uid, name and avatar in the JSON, since getString throws JSONException when any is
	 * missing; statu is parsed from the same object.
	 */
	public static class LocationUserInfo extends BaseUser{
		private static final long serialVersionUID = 1L;
		public Status statu;
		public String phone;

		
		public LocationUserInfo(JSONObject object) throws JSONException {
			super(object.getString("uid"));
			setName(object.getString("name"));
			setPicUrl(object.getString("avatar"));
			JsonParseUtils.parse(object, this);
			statu = new Status(object);
		}
	}
	
	/**
	 * Result handed to LookSubordinateLocationListener: the reply, if any, the work type and the
	 * subordinate with its latest status.
	 */
	public static class SubordinateLocation implements Serializable{
		private static final long serialVersionUID = 1L;
		public WorkType type;
		public LocateReply lr;
		public LocationUserInfo subordinate;
	}
	
	public enum WorkType{
		IN,//进入工作
		OUT,//退出工作
		EXCEPTION//工作异常
	}
}
