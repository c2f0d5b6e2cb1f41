/*
 * Queues one track's location and event records, stores each in TrackDB, and uploads them in time
 * order as AndroidEventManager events, with at most one request in flight. All queue work runs on
 * one shared background thread through runInnerThread, while the main-thread handler hosts the
 * retry delay and progress polling. The add methods enqueue a record and call upTrackRecord, which
 * sends either a batch of leading location records or the first event record. onEventRunEnd
 * removes confirmed records from the queue and the database and sends the next one, or on failure
 * retries after a delay or waits for the network. After save marks the record stopped, progress is
 * reported until the queue drains and upComplete notifies listeners and unregisters.
 */
package com.garbenor.waiqing.track;

import com.TrackEventCode;
import com.garbenor.common.NetworkManager;
import com.garbenor.core.AndroidEventManager;
import com.garbenor.core.Event;
import com.garbenor.core.EventManager;
import com.garbenor.core.FileLogger;
import com.garbenor.core.XApplication;
import com.garbenor.map.XLatLng;
import com.garbenor.utils.SystemUtils;
import com.garbenor.waiqing.R;
import com.garbenor.waiqing.track.entity.TrackDetailDTO;
import com.garbenor.waiqing.track.entity.TrackEventRecordPO;
import com.garbenor.waiqing.track.entity.TrackLocationInfoPO;
import com.garbenor.waiqing.track.entity.TrackRecordPO;
import com.garbenor.waiqing.track.listener.TrackStopProgressListener;
import com.garbenor.waiqing.utils.WUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class SyncUpHelper implements EventManager.OnEventListener, NetworkManager.OnNetworkChangeListener{
	
	/**
	 * In navigation mode, a queue holding only location records is held back until it reaches this
	 * many records.
	 */
	static final int MAX_UP_NUM_NAVI = 5;
	/**
	 * Caps the size of a location batch, and is the hold-back threshold outside navigation mode.
	 */
	static final int MAX_UP_NUM = 50;
	/**
	 * Milliseconds to wait before retrying a failed upload while the network is up.
	 */
	static final int DELAY_TIME_UP = 3000;
	/**
	 * Milliseconds after save before checkProgress reports a timeout failure.
	 */
	static final int UP_TIME_OUT = 30000;
	/**
	 * Milliseconds after save after which a missing network is reported as a failure.
	 */
	static final int UP_TIME_OUT_NET = 5000;
	
	/**
	 * Pending records in upload order, removed only after the server confirms them; changed only
	 * on the executor thread.
	 */
	private LinkedList<TrackRecord> trackRecords = new LinkedList<TrackRecord>();
	TrackRecordPO trackRecordPO;
	/**
	 * The request in flight; while it is non-null, upTrackRecord sends nothing, and onEventRunEnd
	 * clears it.
	 */
	private Event upEvent;
	private TrackService trackService;
	/**
	 * Queue size when save ran, used as the baseline for the progress percentage.
	 */
	private int needUpNum = 0;
	private long startTime = 0l;
	private List<TrackStopProgressListener> stopProgresslistener;
	/**
	 * Once set, upTrackRecord sends nothing more for this helper.
	 */
	private boolean interrupt = false;

	/**
	 * One thread with an unbounded queue, so submitted tasks run one at a time in order, and the
	 * queue, upEvent and flags are never touched by two tasks at once.
	 */
	private static ThreadPoolExecutor mSingleThreadPoolExecutor = new ThreadPoolExecutor(1, 1, 60, TimeUnit.SECONDS,
			new LinkedBlockingQueue<Runnable>());
	
	/**
	 * Posted on the main thread after a failed upload, then hands the retry back to the executor
	 * thread.
	 */
	private Runnable delayUpTrackRecord = new Runnable() {
		
		@Override
		public void run() {
			// Drops any other pending copy of this retry, so a later failure does not queue
			// duplicates.
			XApplication.getMainThreadHandler().removeCallbacks(delayUpTrackRecord);
			runInnerThread(new Runnable() {
				
				@Override
				public void run() {
					upTrackRecord();
				}
			});
		}
	};
	/**
	 * Polls every second while stop listeners are set. Example: needUpNum 40 with 10 still queued
	 * gives (30*100)/40 = 75 percent; needUpNum 0 gives 100.
	 */
	private Runnable checkProgress = new Runnable() {
		
		@Override
		public void run() {
			List<TrackStopProgressListener> listeners = stopProgresslistener;
			if(listeners != null){
				// Reposts itself before reporting, so polling continues until a failure below or
				// upComplete removes it.
				XApplication.getMainThreadHandler().postDelayed(this, 1000);
				int remainNum = trackRecords.size();
				for (TrackStopProgressListener listener : listeners) {
					listener.onProgressChange(trackRecordPO.getId(), needUpNum>0 ? ((needUpNum - remainNum) * 100) / needUpNum : 100);
				}
				long upTime = System.currentTimeMillis() - startTime;
				boolean fail = false;
				if(upTime > UP_TIME_OUT){
					for (TrackStopProgressListener listener : listeners) {
						listener.onFail(trackRecordPO.getId(), WUtils.getString(R.string.track_stop_timeout));
					}
					fail = true;
				}else if (upTime > UP_TIME_OUT_NET && !SystemUtils.isNetworkAvailable(XApplication.getApplication())) {
					for (TrackStopProgressListener listener : listeners) {
						listener.onFail(trackRecordPO.getId(), WUtils.getString(R.string.track_stop_timeout_net));
					}
					fail = true;
				}
				// Clearing the listeners ends polling and also stops upComplete from posting
				// onCompleted later.
				if(fail){
					stopProgresslistener = null;
					XApplication.getMainThreadHandler().removeCallbacks(checkProgress);
				}
			}
		}
	};
	
	public SyncUpHelper(int draftID, String subjectID,String recordType, long totalDistence,
			TrackService trackService) {
		trackRecordPO = new TrackRecordPO(draftID, subjectID,recordType);
		trackRecordPO.updateTotalTimeLength(totalDistence);
		this.trackService = trackService;
		FileLogger.getInstance(Track.class.getSimpleName()).log(String.format("SyncUpHelper(%s) new", trackRecordPO.getId()));
	}

	/**
	 * Leaves trackService null, so event uploads from this helper send beOff false and no detail
	 * updates are pushed.
	 */
	public SyncUpHelper(TrackRecordPO trackRecordPO) {
		this.trackRecordPO = trackRecordPO;
		FileLogger.getInstance(Track.class.getSimpleName()).log(String.format("SyncUpHelper(%s) new", trackRecordPO.getId()));
	}

	/**
	 * Returns at once; the stored locations and events are read from TrackDB on the executor
	 * thread, so the queue fills after this returns. The id must parse as an int, or the load task
	 * throws.
	 */
	public static SyncUpHelper recovery(final TrackRecordPO trackRecordPO) {

		final SyncUpHelper syncUpHelper = new SyncUpHelper(trackRecordPO);
		FileLogger.getInstance(Track.class.getSimpleName()).log(String.format("SyncUpHelper(%s) recovery", trackRecordPO.getId()));
		runInnerThread(new Runnable() {

			@Override
			public void run() {

				LinkedList<TrackLocationInfoPO> trackLocRecords = new LinkedList<TrackLocationInfoPO>(TrackDB.getTrackLocations(Integer
						.parseInt(trackRecordPO.getId())));
				LinkedList<TrackEventRecordPO> trackEventRecordPOS = new LinkedList<TrackEventRecordPO>(TrackDB.getTrackEventRecord(Integer
						.parseInt(trackRecordPO.getId())));
				syncUpHelper.addRecords(trackLocRecords, trackEventRecordPOS);
			}
		});
		return syncUpHelper;
	}

	/**
	 * Loads the given records on the executor thread, behind any tasks already queued.
	 */
	public void recovery(final LinkedList<TrackLocationInfoPO> trackLocRecords, final LinkedList<TrackEventRecordPO> trackEventRecordPOS) {
		runInnerThread(new Runnable() {

			@Override
			public void run() {
				addRecords(trackLocRecords, trackEventRecordPOS);
			}

		});
	}

	/**
	 * Appends both lists, then sorts the whole queue by record time. Collections.sort is stable,
	 * so equal times keep their insertion order. It then tries an upload.
	 */
	private void addRecords(LinkedList<TrackLocationInfoPO> trackLocRecords, LinkedList<TrackEventRecordPO> trackEventRecordPOS) {
		for (TrackLocationInfoPO po : trackLocRecords) {
			trackRecords.add(new TrackRecord(po));
		}
		for (TrackEventRecordPO po : trackEventRecordPOS) {
			trackRecords.add(new TrackRecord(po));
		}

		Collections.sort(trackRecords);
		upTrackRecord();
	}

	/**
	 * Unregisters from the network at once, but the flag is set on the executor, so tasks queued
	 * earlier still run. A request already in flight still finishes, and its follow-up
	 * upTrackRecord then returns early.
	 */
	public void interrupt() {
		NetworkManager.getInstance().removeNetworkListener(this);
		runInnerThread(new Runnable() {

			@Override
			public void run() {
				interrupt = true;
				stopProgresslistener = null;
				XApplication.getMainThreadHandler().removeCallbacks(delayUpTrackRecord);
			}
		});
	}
	
	/**
	 * A null location is logged and dropped without updating the totals. The event is written to
	 * TrackDB before it is queued, so a later recovery can reload it.
	 */
	public void addTrackEventRecord(final XLatLng location, final int type, final long totalDistence, final long totalMeterge) {
		runInnerThread(new Runnable() {

			@Override
			public void run() {
				FileLogger.getInstance(Track.class.getSimpleName()).log(String.format("SyncUpHelper(%s) addTrackEventRecord type:%s, location:%s", trackRecordPO.getId(), type, location));
				if(location == null){
					return;
				}
				TrackEventRecordPO trackEventRecordPO = new TrackEventRecordPO(Integer.parseInt(trackRecordPO.getId()), location.getLng(), location.getLat(), trackRecordPO.getSubjectId(), type, trackRecordPO.getRecordType());
				TrackDB.addTrackEvent(trackEventRecordPO);

				trackRecords.add(new TrackRecord(trackEventRecordPO));
				FileLogger.getInstance(Track.class.getSimpleName()).log(String.format("SyncUpHelper(%s) addTrackEventRecord, trackRecords size:%s", trackRecordPO.getId(), trackRecords.size()));
				
				trackRecordPO.updateTotalTimeLength(totalDistence);
				trackRecordPO.updateTotalDistenceLength(totalMeterge);
				
				upTrackRecord();
			}
		});
	}

	/**
	 * The copy is taken while holding the lock on locs, so a caller changing that list must lock
	 * on the same object.
	 */
	public void addTrackLocRecord(final List<TrackLocationInfoPO> locs, final long totalDistence, final long totalMeterge) {
		if(locs == null || locs.isEmpty()){
			return;
		}
		runInnerThread(new Runnable() {

			@Override
			public void run() {
				List<TrackLocationInfoPO> list;
				synchronized(locs){
					list = new ArrayList<>(locs);
				}
				for (TrackLocationInfoPO po : list) {
					TrackDB.addTrackLocation(po);
					trackRecords.add(new TrackRecord(po));
				}
				FileLogger.getInstance(Track.class.getSimpleName()).log(String.format("SyncUpHelper(%s) addTrackLocRecord, trackRecords size:%s", trackRecordPO.getId(), trackRecords.size()));
				
				trackRecordPO.updateTotalTimeLength(totalDistence);
				trackRecordPO.updateTotalDistenceLength(totalMeterge);
				
				upTrackRecord();
			}
		});
	}
	
	/**
	 * Unlike addTrackLocRecord, no null check is made on the record.
	 */
	public void addNavigationTrackLocRecord(final TrackLocationInfoPO locs, final long totalDistence, final long totalMeterge) {
		
		runInnerThread(new Runnable() {

			@Override
			public void run() {
				TrackDB.addTrackLocation(locs);
				trackRecords.add(new TrackRecord(locs));
				FileLogger.getInstance(Track.class.getSimpleName()).log(String.format("SyncUpHelper(%s) addTrackLocRecord, trackRecords size:%s", trackRecordPO.getId(), trackRecords.size()));
				
				trackRecordPO.updateTotalTimeLength(totalDistence);
				trackRecordPO.updateTotalDistenceLength(totalMeterge);
				
				upTrackRecord();
			}
		});
	}

	/**
	 * The listeners and trackService are set on the caller's thread. The stop flag, timer start
	 * and needUpNum snapshot are set on the executor, after all earlier add tasks have run.
	 */
	public void save(List<TrackStopProgressListener> stopProgssListener) {
		stopProgresslistener = stopProgssListener;
		trackService = null;
		TrackManager.getInstance().addSyncUpHelper(this);
		runInnerThread(new Runnable() {

			@Override
			public void run() {
				FileLogger.getInstance(Track.class.getSimpleName()).log(String.format("SyncUpHelper(%s) save", trackRecordPO.getId()));
				// Once stopped, upTrackRecord sends partial location batches and calls upComplete
				// when the queue is empty.
				trackRecordPO.setStop();
				startTime = System.currentTimeMillis();
				needUpNum = trackRecords.size();
				XApplication.getMainThreadHandler().postDelayed(checkProgress, 0);
				upTrackRecord();
				FileLogger.getInstance(Track.class.getSimpleName()).log(String.format("SyncUpHelper(%s) save,needUpNum-%s,", trackRecordPO.getId(), needUpNum));
			}
		});
	}
	
	/**
	 * With trackService cleared, events are sent with beOff false and detail updates are skipped.
	 */
	public void stop() {
			trackService = null;
	}

	/**
	 * Runs on the executor thread once the stopped queue is empty. Listener callbacks and the
	 * removal of checkProgress happen on the main thread.
	 */
	private void upComplete() {
		XApplication.getMainThreadHandler().removeCallbacks(delayUpTrackRecord);
		FileLogger.getInstance(Track.class.getSimpleName()).log(String.format("SyncUpHelper(%s) upComplete start", trackRecordPO.getId()));
		NetworkManager.getInstance().removeNetworkListener(this);
		FileLogger.getInstance(Track.class.getSimpleName()).log(String.format("SyncUpHelper(%s) upComplete end", trackRecordPO.getId()));
		if(stopProgresslistener != null){
			XApplication.getMainThreadHandler().post(new Runnable() {

				@Override
				public void run() {
					List<TrackStopProgressListener> listeners = stopProgresslistener;
					if (listeners != null) {
						for (TrackStopProgressListener listener : listeners) {
							listener.onCompleted(trackRecordPO.getId());
						}
					}
					XApplication.getMainThreadHandler().removeCallbacks(checkProgress);
				}
			});
		}
		TrackManager.getInstance().removeSyncUpHelper(this);
		AndroidEventManager.getInstance().pushEvent(TrackEventCode.TRACK_RECORD_COMPLETE);
	}
	
	/**
	 * Must run on the executor thread. Sends at most one request and does nothing while one is in
	 * flight or after interrupt.
	 */
	private void upTrackRecord() {

		if (upEvent != null || interrupt) { // 上传事件不为空（或者停止上传）的话略过
			return;
		}
		if (trackRecords.isEmpty()) {
			if (trackRecordPO.isStop()) {
				upComplete();
			}
			return;
		} 

		// The kind of the oldest queued record decides between a location batch and a single
		// event.
		final TrackRecord trackRecord = trackRecords.getFirst();
		if (trackRecord.isLoc()) {// 上报位置
				List<TrackLocationInfoPO> upTrackLocateRecord = new ArrayList<TrackLocationInfoPO>();
				List<TrackRecord> innerTrackRecords = new ArrayList<TrackRecord>();
				
				// Collects the leading run of location records, up to 50, and stops at the first
				// event, so an event is never sent ahead of earlier locations.
				for (TrackRecord record : trackRecords) {
					if (record.isLoc()) {
						upTrackLocateRecord.add(((TrackLocationInfoPO) record.getData()));
						innerTrackRecords.add(record);
						if(upTrackLocateRecord.size() >= MAX_UP_NUM){											
							break;
						}
					} else {
						break;
					}
				}
				
				// Example: in navigation with 3 locations and nothing else queued, upload waits;
				// at 5 it sends. Outside navigation it waits below 50. If an event follows the
				// locations, or the record is stopped, the batch goes regardless of size.
				if(innerTrackRecords.size() == trackRecords.size() && upTrackLocateRecord.size() < (TrackService.isNavigation() ? MAX_UP_NUM_NAVI :MAX_UP_NUM) && !trackRecordPO.isStop()){ //只有位置记录,且数据未达到最大上报量.且不是停止的情况下不上报
					FileLogger.getInstance(Track.class.getSimpleName()).log(String.format("SyncUpHelper(%s) uppoint, do ignore, size:%s", trackRecordPO.getId(), innerTrackRecords.size()));
					return;
				}
				FileLogger.getInstance(Track.class.getSimpleName()).log(String.format("SyncUpHelper(%s) uppoint,local trackRecords:%s upTrackLocateRecord:%s", trackRecordPO.getId(), trackRecords.size(), upTrackLocateRecord.size()));
				// Parameter 0 is the location list and parameter 1 the matching queue entries;
				// onEventRunEnd reads them back by index.
				upEvent = AndroidEventManager.getInstance().pushEventEx("/drivingreimbursement/upload/point", SyncUpHelper.this, upTrackLocateRecord, innerTrackRecords);
		} else {
			TrackRecord upTrackEventRecord = trackRecords.getFirst();
			TrackEventRecordPO eventRecordPO = (TrackEventRecordPO) upTrackEventRecord.getData();
			FileLogger.getInstance(Track.class.getSimpleName()).log(String.format("SyncUpHelper(%s) upevent, upTrackEventRecord:{%s}", trackRecordPO.getId(), eventRecordPO));
			// beOff is true only when a service is still attached and the event type is 2.
			boolean beOff = trackService != null && eventRecordPO.getType() == 2;
			upEvent = AndroidEventManager.getInstance().pushEventEx("/drivingreimbursement/record/add", SyncUpHelper.this,
					((TrackEventRecordPO) upTrackEventRecord.getData()), upTrackEventRecord,beOff);

		}
	}

	/**
	 * Ignores every event except the current upEvent. The follow-up work runs on the executor, and
	 * upEvent stays set until then, so no second upload can start in between.
	 */
	@Override
	public void onEventRunEnd(final Event event) {

		if (upEvent == event) {
			if (upEvent.isSuccess()) {
				if (upEvent.isEventCode("/drivingreimbursement/record/add")) {
					runInnerThread(new Runnable() {
						@Override
						public void run() {
							// Removal matches by kind and id through TrackRecord.equals.
							final TrackRecord upTrackRecord = (TrackRecord) event.getParamAtIndex(1);
							trackRecords.remove(upTrackRecord);
							TrackDB.deleteTrackEvent((TrackEventRecordPO) upTrackRecord.getData());
							FileLogger.getInstance(Track.class.getSimpleName()).log(String.format("SyncUpHelper(%s) upEvent Success,local trackRecords-%s", trackRecordPO.getId(), trackRecords.size()));
							upEvent = null;
							// Adds a points segment to the returned detail for each run of two or
							// more queued locations that ends at an event. Example: queue L, L, E,
							// L gives one segment of two points; the last L is skipped because no
							// event follows it.
							final TrackDetailDTO detailDTO = event.findReturnParam(TrackDetailDTO.class);
							if (detailDTO != null) {
								List<TrackLocationInfoPO> locList = new ArrayList<TrackLocationInfoPO>();
								for (TrackRecord tr : trackRecords) {
									if (tr.isLoc()) {
										locList.add(((TrackLocationInfoPO) tr.getData()));
									} else {
										if (locList.size() >= 2) {
											if (TrackService.isNavigation()) {

												// In navigation the run distance replaces
												// total_distance. toIntExact throws on a value
												// outside the int range, and that exception is
												// caught and printed, which leaves the previous
												// value.
												try {
													detailDTO.total_distance = Math.toIntExact(TrackService.getRunDistance());
												} catch (Exception e) {
													e.printStackTrace();
												}
											} else {

												detailDTO.total_distance += TrackService.calculateTotalDistance(locList);
											}
											detailDTO.points.add(TrackDetailDTO.Points.toPoints(locList));
										}
										locList = new ArrayList<TrackLocationInfoPO>();
									}
								}
								XApplication.getMainThreadHandler().post(new Runnable() {
									
									@Override
									public void run() {
										// Checked when the task runs, since stop or save may clear
										// trackService after it was posted.
										if(trackService != null)
											trackService.update(detailDTO);
									}
								});
							}
							upTrackRecord();
						}

					});

				} else if (upEvent.isEventCode("/drivingreimbursement/upload/point")) {
					runInnerThread(new Runnable() {
						@Override
						@SuppressWarnings("unchecked")
						public void run() {
							List<TrackRecord> pros = (List<TrackRecord>) event.getParamAtIndex(1);
							List<TrackLocationInfoPO> upTrackLocateRecord = (List<TrackLocationInfoPO>) event.getParamAtIndex(0);
							int preSize = trackRecords.size();
							// Matches by kind and id, so entries for the same records are removed
							// even if they are different objects.
							trackRecords.removeAll(pros);
							int allSize = trackRecords.size();
							FileLogger.getInstance(Track.class.getSimpleName()).log(String.format("SyncUpHelper(%s) upLoc Success,upsize-%s,local trackRecords pre size-%s,local trackRecords new size-%s", trackRecordPO.getId(), upTrackLocateRecord.size(),preSize, allSize));
							TrackDB.deleteTrackLocation(upTrackLocateRecord);
							upEvent = null;
							upTrackRecord();
						}

					});
				}

			} else {
				// On failure, a retry is scheduled after 3 s if the network is up; otherwise the
				// helper waits for onNetworkAvailable.
				runInnerThread(new Runnable() {
					@Override
					public void run() {
						upEvent = null;
						boolean isNetworkAvailable =  SystemUtils.isNetworkAvailable(XApplication.getApplication());
						if (isNetworkAvailable) {
							XApplication.getMainThreadHandler().postDelayed(delayUpTrackRecord, DELAY_TIME_UP);
						} else {
							NetworkManager.getInstance().addNetworkListener(SyncUpHelper.this);
						}
						FileLogger.getInstance(Track.class.getSimpleName()).log(String.format("SyncUpHelper(%s) upEvent unSuccess, isNetworkAvailable:%s", trackRecordPO.getId(), isNetworkAvailable));
					}

				});

			}
		}
		
	}
	
	/**
	 * Every queue change goes through here, keeping it on the one executor thread.
	 */
	private static void runInnerThread(Runnable runnable) {
		mSingleThreadPoolExecutor.execute(runnable);
	}
	
	/**
	 * Wraps either a location or an event record so both can share one time-ordered queue.
	 */
	public static class TrackRecord implements Comparable<TrackRecord> {
		private Object data;

		public TrackRecord(TrackEventRecordPO data) {
			super();
			this.data = data;
		}

		public TrackRecord(TrackLocationInfoPO data) {
			super();
			this.data = data;
		}

		public boolean isLoc() {
			return data instanceof TrackLocationInfoPO;
		}

		@SuppressWarnings("unchecked")
		public <T> T getData() {
			return (T) data;
		}
		
		public String id(){
			if (isLoc()) {
				return ((TrackLocationInfoPO) getData()).getId();
			} else {
				return ((TrackEventRecordPO) getData()).getId();
			}
		}

		/**
		 * Equal only when both records are the same kind and have equal ids; a location and an
		 * event with the same id differ.
		 */
		@Override
		public boolean equals(Object o) {
			if (o != null && getClass().isInstance(o)) {
				if (isLoc()) {
					TrackRecord outRecord = (TrackRecord) o;
					if (outRecord.isLoc()) {
						return id().equals(outRecord.id());
					}
				}
				if (!isLoc()) {
					TrackRecord outRecord = (TrackRecord) o;
					if (!outRecord.isLoc()) {
						return id().equals(outRecord.id());
					}
				}
			}
			return false;
		}

		/**
		 * Negative when this record's time is earlier. A record of neither type counts as time 0.
		 */
		@Override
		public int compareTo(TrackRecord another) {
			long time = 0;
			if (data instanceof TrackEventRecordPO) {
				time = ((TrackEventRecordPO) data).getTime();
			} else if (data instanceof TrackLocationInfoPO) {
				time = ((TrackLocationInfoPO) data).getTime();
			}

			long anotherTime = 0;
			if (another.data instanceof TrackEventRecordPO) {
				anotherTime = ((TrackEventRecordPO) another.data).getTime();
			} else if (another.data instanceof TrackLocationInfoPO) {
				anotherTime = ((TrackLocationInfoPO) another.data).getTime();
			}

			return (int) (time - anotherTime);
		}

	}

	@Override
	public void onNetworkChanged() {
	}

	/**
	 * Unregisters first, so one network-up notice triggers one upload attempt on the executor.
	 */
	@Override
	public void onNetworkAvailable() {
		FileLogger.getInstance(Track.class.getSimpleName()).log(String.format("SyncUpHelper(%s) onNetworkAvailable", trackRecordPO.getId()));
		NetworkManager.getInstance().removeNetworkListener(SyncUpHelper.this);
		runInnerThread(new Runnable() {
			@Override
			public void run() {
				upTrackRecord();
			}
		});
		
	}

}
