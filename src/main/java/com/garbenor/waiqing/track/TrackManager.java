/*
 * Restores an unfinished track recording after login, app start or reconnection, and connects the
 * track module to app lifecycle and network events. The singleton's constructor registers HTTP
 * event runners for the TrackURLs endpoints and subscribes to background events. onUserInitial and
 * onNetworkAvailable then push RecordDetail and SettingControl requests. When RecordDetail
 * finishes, a background task merges the server's in-progress record with rows from TrackDB and
 * stores the chosen record in shared fields. It then schedules delayLunchWithWaitTrack, which
 * starts TrackService and resumes recording once the service reports it is initialised; a
 * synchronized list of SyncUpHelper objects is kept alongside and interrupted and cleared on user
 * release.
 */
package com.garbenor.waiqing.track;

import android.content.Intent;
import android.text.TextUtils;

import com.garbenor.common.NetworkManager;
import com.garbenor.compat.ServiceCompat;
import com.garbenor.core.AndroidEventManager;
import com.garbenor.core.BaseActivity;
import com.garbenor.core.Event;
import com.garbenor.core.EventCode;
import com.garbenor.core.EventManager;
import com.garbenor.core.FileLogger;
import com.garbenor.core.XApplication;
import com.garbenor.core.http.impl.SimpleGetDetailRunner;
import com.garbenor.core.http.impl.SimpleGetListRunner;
import com.garbenor.core.http.impl.SimpleRunner;
import com.garbenor.core.module.ActivityCreateListener;
import com.garbenor.core.module.ActivityResumeListener;
import com.garbenor.core.module.UserInitialListener;
import com.garbenor.core.module.UserReleaseListener;
import com.garbenor.utils.JsonParseUtils;
import com.garbenor.waiqing.WQApplication;
import com.garbenor.waiqing.activity.main.Function2Activity;
import com.garbenor.waiqing.track.activity.TrackRealtimeActivity;
import com.garbenor.waiqing.track.activity.plugin.Function2TrackPluginActivity;
import com.garbenor.waiqing.track.entity.ByWayDTO;
import com.garbenor.waiqing.track.entity.SubjectDTO;
import com.garbenor.waiqing.track.entity.TrackDetailDTO;
import com.garbenor.waiqing.track.entity.TrackExpenseDetailDTO;
import com.garbenor.waiqing.track.entity.TrackRecordPO;
import com.garbenor.waiqing.track.entity.TrackSignPO;
import com.garbenor.waiqing.track.http.AddSignRunner;
import com.garbenor.waiqing.track.http.AddTrackRecordRunner;
import com.garbenor.waiqing.track.http.SettingIndexAndFilterPointsJsRunner;
import com.garbenor.waiqing.track.http.UploadPointRunner;
import com.garbenor.waiqing.track.listener.TrackServerListener;

import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

public class TrackManager implements ActivityResumeListener,ActivityCreateListener,EventManager.OnEventListener,UserInitialListener,
	UserReleaseListener,NetworkManager.OnNetworkChangeListener{
	
	/**
	 * Built when the class is initialised; getInstance returns this one object, so the
	 * constructor's registrations run once.
	 */
	private static TrackManager sInstance = new TrackManager();
	
	/**
	 * Optional single listener. Each resumed activity is forwarded to it, and an AppBackground
	 * event forwards null.
	 */
	private ActivityListener activityListener;
	
	/**
	 * Collections.synchronizedList locks single add and remove calls, but iteration must hold the
	 * list's own monitor, as containInSyncUpHelper and onUserRelease do.
	 */
	private List<SyncUpHelper> syncUpHelpers = Collections.synchronizedList(new LinkedList<SyncUpHelper>());
	
	private String waitTrackId;	//断点保存记录Id
	private String subjectId;		//科目Id
	/**
	 * Held in seconds: the RecordDetail handler stores total_time_length as is, or a TrackRecordPO
	 * time divided by 1000, and the launcher multiplies it by 1000 again.
	 */
	private long totalTimeLength;	//已存在断点记录时间
	private long totalDistance;	//已存在断点记录路程
	/**
	 * On the server, "1" marks the only record type that is recovered; when restoring, "2"
	 * switches navigation mode on.
	 */
	private String recordType = "1";
	private boolean isNavigation = false;
	/**
	 * Route points and sign records of the server's in-progress record, set by the RecordDetail
	 * handler, passed to the service on restore, then nulled.
	 */
	private List<TrackDetailDTO.Points> points;
	private List<ByWayDTO> byways;
	
	/**
	 * Runs on the main thread 300 ms after checkWaitTrack and consumes the pending record held in
	 * the fields, so each scheduling attempts at most one recovery.
	 */
	private Runnable delayLunchWithWaitTrack = new Runnable() {
		
		@Override
		public void run() {
			if (!TextUtils.isEmpty(waitTrackId)) {
				// The id is copied and the field cleared at once, so a second run before the
				// service initialises finds nothing pending; subjectId, times, points and byways
				// are still read later inside onServerInit.
				final String waitTrackId = TrackManager.this.waitTrackId;
				TrackManager.this.waitTrackId = null;
				// If a recording is already running, the pending data is dropped in the else
				// branch instead of replacing it.
				if (!TrackService.isStartTrackRecord()) {
					
					TrackService.addTrackChangeListener(new TrackServerListener() {
						
						@Override
						public void onServerInit(TrackService service) {
							// The listener removes itself first so it acts on a single service
							// initialisation.
							TrackService.removeTrackChangeListener(this);
							
							FileLogger.getInstance("Track").log(
									"TrackManager recover TrackRecord: waitTrackId-%s subjectId-%s totalTimeLength-%d totalDistance-%d"
									, waitTrackId,subjectId,totalTimeLength,totalDistance);
							
							List<TrackSignPO> list = new LinkedList<TrackSignPO>();
							if(byways!=null){
								for(ByWayDTO w:byways){
									// Each sign record is bound to the recovered track id;
									// Integer.parseInt throws if the id is not numeric.
									TrackSignPO record = new TrackSignPO(Integer.parseInt(waitTrackId), w);
									list.add(record);
								}
							}
							
							isNavigation = "2".equals(recordType);
							
							// Time goes back to milliseconds, e.g. 125 seconds becomes 125000.
							TrackService.startTrackRecord(new SubjectDTO(subjectId), Integer.parseInt(waitTrackId), totalTimeLength*1000, totalDistance, 
									points, list, true,recordType,isNavigation);
							
							subjectId = null;
							TrackManager.this.waitTrackId = null;
							points = null;
							byways = null;
						}
					});
					
					// A foreground start is requested only when isRun returns null; otherwise the
					// existing service is left as is and recovery relies on the listener
					// registered above.
					if(TrackService.isRun()==null){
						FileLogger.getInstance("Track").log("TrackManager start service");
						Intent it = new Intent(XApplication.getApplication(),TrackService.class);
						ServiceCompat.startForegroundService(XApplication.getApplication(), it, true);
					}else{
						FileLogger.getInstance("Track").log("TrackManager unneed start service");
					}
				}else{
					subjectId = null;
					TrackManager.this.waitTrackId = null;
					points = null;
					byways = null;
				}
			}
		}
	};
	
	public void setActivityListener(ActivityListener activityListener) {
		this.activityListener = activityListener;
	}

	public static TrackManager getInstance(){
		return sInstance;
	}
	
	/**
	 * Registers this manager with the application, listens for AppBackground, and maps each
	 * TrackURLs code to the runner that executes it; list and detail endpoints parse into Track,
	 * TrackExpense or TrackExpenseDetailDTO.
	 */
	private TrackManager(){
		WQApplication.addManager(this);
		AndroidEventManager.getInstance().addEventListener(EventCode.AppBackground, this);
		
	    AndroidEventManager.getInstance().registerEventRunner(TrackURLs.SettingIndex, new SettingIndexAndFilterPointsJsRunner());
		AndroidEventManager.getInstance().registerEventRunner(TrackURLs.SettingRemarkIndex, new SimpleRunner(TrackURLs.SettingRemarkIndex));
	    AndroidEventManager.getInstance().registerEventRunner(TrackURLs.SignAdd, new AddSignRunner());
	    AndroidEventManager.getInstance().registerEventRunner(TrackURLs.SignEdit, new SimpleRunner(TrackURLs.SignEdit));
	    AndroidEventManager.getInstance().registerEventRunner(TrackURLs.RecordAdd, new AddTrackRecordRunner());
	    AndroidEventManager.getInstance().registerEventRunner(TrackURLs.UploadPoint, new UploadPointRunner());
	    AndroidEventManager.getInstance().registerEventRunner(TrackURLs.RecordList, new SimpleGetListRunner(TrackURLs.RecordList,Track.class));
	    AndroidEventManager.getInstance().registerEventRunner(TrackURLs.RecordDetail, new SimpleRunner(TrackURLs.RecordDetail));
	    AndroidEventManager.getInstance().registerEventRunner(TrackURLs.ChangeSubject, new SimpleRunner(TrackURLs.ChangeSubject));
	    AndroidEventManager.getInstance().registerEventRunner(TrackURLs.ApproveAdd, new SimpleRunner(TrackURLs.ApproveAdd));
	    AndroidEventManager.getInstance().registerEventRunner(TrackURLs.ApproveList, new SimpleGetListRunner(TrackURLs.ApproveList,TrackExpense.class));
	    AndroidEventManager.getInstance().registerEventRunner(TrackURLs.ApproveDetail, new SimpleGetDetailRunner(TrackURLs.ApproveDetail,TrackExpenseDetailDTO.class));
	    AndroidEventManager.getInstance().registerEventRunner(TrackURLs.ApproveFixMoney, new SimpleRunner(TrackURLs.ApproveFixMoney));
	    AndroidEventManager.getInstance().registerEventRunner(TrackURLs.SettingControl, new SimpleRunner(TrackURLs.SettingControl));
		AndroidEventManager.getInstance().registerEventRunner(TrackURLs.CostType, new SimpleRunner(TrackURLs.CostType));
		AndroidEventManager.getInstance().registerEventRunner(TrackURLs.CostAdd, new SimpleRunner(TrackURLs.CostAdd));
		AndroidEventManager.getInstance().registerEventRunner(TrackURLs.CostEdit, new SimpleRunner(TrackURLs.CostEdit));
	}
	
	@Override
	public void onActivityResume(BaseActivity activity) {
		if(activityListener!=null){
			activityListener.onActivityResume(activity);
		}
		
		// Opening the realtime screen while nothing records asks the server for the detail record,
		// which may lead to a recovery through onEventRunEnd.
		if(activity!=null&&activity instanceof TrackRealtimeActivity&&!TrackService.isStartTrackRecord()){
			AndroidEventManager.getInstance().pushEventEx(TrackURLs.RecordDetail, this);
		}
		
	}
	
	/**
	 * Removing the pending callback first debounces: several results within 300 ms lead to a
	 * single launch attempt.
	 */
	private void checkWaitTrack(){
		XApplication.getMainThreadHandler().removeCallbacks(delayLunchWithWaitTrack);
		XApplication.getMainThreadHandler().postDelayed(delayLunchWithWaitTrack, 300);
	}
	
	@Override
	public void onEventRunEnd(final Event event) {
		if(EventCode.AppBackground == event.getEventCode()){
			if(activityListener!=null){
				activityListener.onActivityResume(null);
			}
		}else if(event.isEventCode(TrackURLs.SettingControl)){
			if(event.isSuccess()){
				// auto_end_time defaults to "3" and reporting_frequency to 1 when absent; a
				// missing data object throws JSONException, rethrown unchecked, and resetValue
				// runs only after both values are stored.
				JSONObject jResult = event.findReturnParam(JSONObject.class);
				try {
					JSONObject data = jResult.getJSONObject("data");

                    String auto_end_time = data.optString("auto_end_time", "3");
                    TrackUtil.setAutoEndTime(auto_end_time);

					int reportingFrequency = data.optInt("reporting_frequency",1);
					TrackUtil.setReportingFrequency(reportingFrequency);
					
				} catch (JSONException e) {
					throw new RuntimeException(e);
				}
				
				TrackUtil.resetValue();
			}
		}else if(event.isEventCode(TrackURLs.RecordDetail)){
			// Runs off the main thread because it reads TrackDB, and stops early if the user has
			// logged out in the meantime.
			XApplication.runOnBackground(new Runnable() {
				
				@Override
				public void run() {
					
					if(!XApplication.IsLogined()){
						return;
					}
					
					// Set when onNetworkAvailable pushed the request; that path uses only server
					// data, while other paths also merge local TrackDB records.
					final boolean fromNetwork = "fromNetworkAvailable".equals(event.getParamAtIndex(0));
					
					TrackManager.this.waitTrackId = null;
					boolean needRecover = false;
					String needRecoverId = null;
					String needRecoverSubjectId = null;
					int needRecoverTotalTimeLength = 0;
					int needRecoverTotalDistance = 0;
					// 1 when the request succeeded; together with needRecover it decides whether
					// local records may be restored.
					int needStart = 0;
					String needRecoverRecordType = "1";
					
					if(event.isSuccess()){
						needStart = 1;
						try{
							JSONObject jRet = event.findReturnParam(JSONObject.class);
							// Only a data object carrying an id counts as a record; any parse
							// error, such as a missing sign_record_list, is swallowed, leaving
							// needRecover false while needStart stays 1, so nothing is restored.
							if(jRet.has("data") && jRet.getJSONObject("data").has("id")){
								JSONObject jData = jRet.getJSONObject("data");
								TrackDetailDTO dto = new TrackDetailDTO(jData);
								needRecoverId = dto.getId();
								needRecoverSubjectId = dto.subject_id;
								needRecoverTotalTimeLength = dto.total_time_length;
								needRecoverTotalDistance = dto.total_distance;
								needRecoverRecordType = dto.record_type;

								TrackManager.this.points = dto.points;
								TrackManager.this.byways = JsonParseUtils.parseArrays(jData.getJSONArray("sign_record_list"), ByWayDTO.class);

								//只针对正在行程才进行恢复
								needRecover = "1".equals(needRecoverRecordType);
							}
						}catch (Exception e) {
						}
					}else{
						// On failure, wait for connectivity; onNetworkAvailable retries with the
						// fromNetworkAvailable marker, and onUserInitial and onUserRelease remove
						// this listener.
						NetworkManager.getInstance().addNetworkListener(TrackManager.this);
					}
					
					if(fromNetwork){
						if(needRecover){
							// A record whose SyncUpHelper is already registered is not restarted.
							needRecover &= !containInSyncUpHelper(needRecoverId);
						}
						
						if(needRecover){
							waitTrackId = needRecoverId;
							subjectId =needRecoverSubjectId;
							totalTimeLength = needRecoverTotalTimeLength;
							totalDistance = needRecoverTotalDistance;
							recordType = needRecoverRecordType;
						}
						
					}else{
						// Sorts local records: stopped ones get a recovered SyncUpHelper and are
						// never resumed, live ones become candidates, and deleted ones only block
						// a matching server id.
						List<TrackRecordPO> listRecord = TrackDB.getTrackRecord();
						FileLogger.getInstance("Track").log(String.format("TrackManager TrackDB record size:%s",listRecord.size()));
						Set<String> needRecoverSet = new HashSet<String>();
						Map<String, TrackRecordPO> needRecoverMap = new LinkedHashMap<String, TrackRecordPO>();
						Map<String, TrackRecordPO> needDeleteMap = new LinkedHashMap<String, TrackRecordPO>();
						for(TrackRecordPO po:listRecord){
							if(po.isStop()){
								FileLogger.getInstance("Track").log(String.format("TrackManager(%s) recovery SyncUp stop",po.getId()));
								recoverySyncUpHelper(SyncUpHelper.recovery(po));
								needRecoverSet.add(po.getId());
							}else if(!po.isDelete()){
								FileLogger.getInstance("Track").log(String.format("TrackManager(%s) recovery track",po.getId()));
								needRecoverMap.put(po.getId(), po);
							}else{
								needDeleteMap.put(po.getId(), po);
							}
						}
						
						if(needRecover){
							//已停止或删除的记录不再恢复
							if(needDeleteMap.containsKey(needRecoverId) || needRecoverSet.contains(needRecoverId)){
								FileLogger.getInstance("Track").log(String.format("TrackManager(%s) in needDelete、needStop", needRecoverId));
							}else if(needRecoverMap.containsKey(needRecoverId)){
								FileLogger.getInstance("Track").log(String.format("TrackManager(%s) in needRecover", needRecoverId));
								// Removing and re-inserting moves the server's record to the end
								// of the LinkedHashMap, so the loop below picks it; its time
								// becomes milliseconds, e.g. 125 s to 125000.
								TrackRecordPO po = needRecoverMap.remove(needRecoverId);
								po.setTotalTimeLength(needRecoverTotalTimeLength*1000L);
								po.setTotalDistenceLength(needRecoverTotalDistance);
								needRecoverMap.put(needRecoverId, po);
							}else{
								FileLogger.getInstance("Track").log(String.format("TrackManager(%s) add needRecover", needRecoverId));
								TrackRecordPO po = new TrackRecordPO(Integer.parseInt(needRecoverId), needRecoverSubjectId,needRecoverRecordType);
								po.setTotalTimeLength(needRecoverTotalTimeLength*1000L);
								po.setTotalDistenceLength(needRecoverTotalDistance);
								needRecoverMap.put(needRecoverId, po);
							}
						}
						
						TrackRecordPO po = null;
						// The loop keeps the last entry in insertion order. With local ids 7 and 9
						// and a failed request it yields 9. With a successful request whose
						// ongoing server id is 7, it yields 7 after the re-insert. A success with
						// no ongoing record yields null.
						if(needRecover||needStart==0){
							for(Map.Entry<String, TrackRecordPO> entry:needRecoverMap.entrySet()){
								po = entry.getValue();
							}
						}else{
							po = null;
						}
						
						if(po!=null){
							waitTrackId = po.getId();
							subjectId = po.getSubjectId();
							totalTimeLength = po.getTotalTimeLength()/1000;
							totalDistance = po.getTotalDistenceLength();
							recordType = po.getRecordType();
						}

					}
					
					// Scheduled even with nothing pending, in which case the runnable does
					// nothing.
					checkWaitTrack();
				}
			});
		}
	}
	
	/**
	 * A registered helper makes a reconnect recovery skip its record id, see
	 * containInSyncUpHelper.
	 */
	public void addSyncUpHelper(SyncUpHelper syncUpHelper){
		syncUpHelpers.add(syncUpHelper);
		FileLogger.getInstance("Track").log("TrackManager addSyncUpHelper :"+syncUpHelpers.size());
	}
	
	private void recoverySyncUpHelper(SyncUpHelper syncUpHelper){
		syncUpHelpers.add(syncUpHelper);
		FileLogger.getInstance("Track").log("TrackManager recoverySyncUpHelper :"+syncUpHelpers.size());
	}
	
	/**
	 * Drops the helper, then on a background thread logs the counts and deletes the record, its
	 * signs, locations and events from TrackDB; the id must parse as an integer.
	 */
	public void removeSyncUpHelper(final SyncUpHelper syncUpHelper){
		syncUpHelpers.remove(syncUpHelper);
		FileLogger.getInstance("Track").log("TrackManager removeSyncUpHelper(%s) size-%s ",syncUpHelper.trackRecordPO.getId(),syncUpHelpers.size());
		XApplication.runOnBackground(new Runnable() {
			@Override
			public void run() {
				int locSize = TrackDB.getTrackLocations(Integer.parseInt(syncUpHelper.trackRecordPO.getId())).size();
				int eveSize = TrackDB.getTrackEventRecord(Integer.parseInt(syncUpHelper.trackRecordPO.getId())).size();
				FileLogger.getInstance("Track").log("TrackManager removeSyncUpHelper(%s) locSize-%s eveSize-%s:",
						syncUpHelper.trackRecordPO.getId(),locSize,eveSize);
				TrackDB.deleteTrackRecord(syncUpHelper.trackRecordPO);
				TrackDB.deleteTrackSign(syncUpHelper.trackRecordPO.getId());
				TrackDB.deleteTrackLocation(syncUpHelper.trackRecordPO.getId());
				TrackDB.deleteTrackEvent(syncUpHelper.trackRecordPO.getId());
			}
		});
	}
	
	private boolean containInSyncUpHelper(String id){
		// The list's monitor is held for the whole loop, as iteration over a synchronizedList
		// requires.
		synchronized (syncUpHelpers) {
			for(SyncUpHelper syncUpHelper:syncUpHelpers){
				if(syncUpHelper.trackRecordPO.getId().equals(id)){
					return true;
				}
			}
		}
		return false;
	}
	
	@Override
	public void onUserInitial(String userId, boolean needLogin) {
		FileLogger.getInstance("Track").log("TrackManager onUserInitial user-%s auto-%s",userId,needLogin);
		
		// Each login starts a fresh recovery check and settings load, and a network listener left
		// from an earlier failure is dropped.
		AndroidEventManager.getInstance().pushEventEx(TrackURLs.RecordDetail, this);
		AndroidEventManager.getInstance().pushEventEx(TrackURLs.SettingControl, this);
		
		NetworkManager.getInstance().removeNetworkListener(this);
	}

	@Override
	public void onUserRelease(String userId) {
		FileLogger.getInstance("Track").log("TrackManager onUserRelease user-%s",userId);
		NetworkManager.getInstance().removeNetworkListener(this);

		// Stops the recording service, then interrupts every registered helper while holding the
		// list lock and empties the list.
		TrackService.interrupt();
		
		synchronized (syncUpHelpers) {
			for(SyncUpHelper syncUpHelper:syncUpHelpers){
				syncUpHelper.interrupt();
			}
			
			syncUpHelpers.clear();
		}
	}

	@Override
	public void onNetworkAvailable() {
		// The extra parameter is read back in onEventRunEnd to choose the server-only recovery
		// path.
		AndroidEventManager.getInstance().pushEventEx(TrackURLs.RecordDetail, this,"fromNetworkAvailable");
		AndroidEventManager.getInstance().pushEventEx(TrackURLs.SettingControl, this);
	}

	@Override
	public void onNetworkChanged() {
	}

	public interface ActivityListener{
		public void onActivityResume(BaseActivity baseActivity);
	}
	
	@Override
	public void onActivityCreate(BaseActivity baseActivity) {
		// Adds the track plugin to each created Function2Activity.
		if (baseActivity instanceof Function2Activity) {
			baseActivity.registerPlugin(new Function2TrackPluginActivity());
		}
	}
}
