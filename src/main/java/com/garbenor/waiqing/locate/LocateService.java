package com.garbenor.waiqing.locate;

import android.content.Intent;
import android.hardware.SensorManager;
import android.os.IBinder;

import com.garbenor.compat.FocegroundService;
import com.garbenor.core.AndroidEventManager;
import com.garbenor.core.Event;
import com.garbenor.core.EventCode;
import com.garbenor.core.FileLogger;
import com.garbenor.core.SPKeys;
import com.garbenor.core.SharedPreferenceDefine;
import com.garbenor.core.XApplication;
import com.garbenor.map.LocationListener;
import com.garbenor.map.LocationManagerInterface;
import com.garbenor.map.XLocation;
import com.garbenor.map.XLocationManager;
import com.garbenor.map.XMap;
import com.garbenor.waiqing.Constant;
import com.garbenor.waiqing.URLUtils;
import com.garbenor.waiqing.WQEventCode;
import com.garbenor.waiqing.locate.sensor.RotationVectorProvider;
import com.garbenor.waiqing.locate.sm.XBStateMachine;
import com.garbenor.waiqing.locate.strategy.StrategyFactory;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import android.os.Bundle;

/**
 * Work-time location reporting. The server's locate settings (LocateInfo) choose the mode: mode 2
 * (structured reporting) locates in windows of one repeat interval, collects the fixes of each
 * window and uploads the one the current strategy picks; mode 1 (plain reporting) locates
 * continuously and uploads every fix. The windows are driven by XBStateMachine and re-armed by
 * the AlarmDelayUploadReceiver alarms, which start this service again with ACTION_LOCATE_START.
 */
public class LocateService extends FocegroundService {

	public static final String ACTION_LOCATE_START = "com.garbenor.waiqing.locate.ACTION_LOCATE_START";
	public static final String ACTION_LOCATE_FINISH = "com.garbenor.waiqing.locate.ACTION_LOCATE_FINISH";

	/**
	 * True while the server has reporting switched on for this user (islocation 1).
	 */
	public static boolean UseLocate;

	/**
	 * Whether the alarm receivers hold a wake lock until the window has ended.
	 */
	public static boolean useWakelock = true;

	/**
	 * 1 = continuous (plain reporting), 2 = non-continuous windows (structured reporting).
	 */
	public static int mode = 2;

	private static long sShareDelayLocateTime = 5 * 60 * 1000L;

	/**
	 * The delay of the next window start, as last scheduled; the delay alarm re-arms itself with it.
	 */
	public static long getShareDelayLocateTime(){
		return sShareDelayLocateTime;
	}

	public LocationManagerListenerImpl mLocationManagerListener = LocationManagerListenerImpl.getInstance();

	private XBStateMachine mSm;
	private LocateInfo mLocateInfo;
	private LocationManagerInterface mLocationManager;
	private XBLocationProcessor mProcessor;
	private long mLastLocateTime;
	private RotationVectorProvider mCornerProvider;
	private boolean mIsRequesting;

	/**
	 * Receives the fixes of one location request.
	 */
	public static interface XBLocationProcessor{
		void onRequestLocationUpdates();
		void onRemoveLocationUpdates();
		void onLocationChanged(XLocation location);
	}

	private LocationListener mLocationListener = new LocationListener() {

		@Override
		public void onLocationChanged(XLocation location) {
			XBLocationProcessor processor = mProcessor;
			if(processor != null && location != null){
				processor.onLocationChanged(location);
			}
		}

		@Override
		public void onStatusChanged(String provider, int status, Bundle extras) {
		}

		@Override
		public void onProviderEnabled(String provider) {
		}

		@Override
		public void onProviderDisabled(String provider) {
		}
	};

	/**
	 * Saves each good fix of the running request.
	 */
	private class DefaultLocationProcessor extends BaseLocationProcessor{
		@Override
		protected void onLocationSuccess(XLocation location) {
			long now = XApplication.getFixSystemTime() / 1000;
			saveLocationInfo(new LocationInfo(location, now, XApplication.getApplication().isLocateMocking()));
		}
	}

	private Runnable mActionStop = new Runnable() {

		@Override
		public void run() {
			FileLogger.getInstance("locate").log("LocateService window end");
			if(mSm != null){
				mSm.stop();
			}
			mLocationManagerListener.checkAndChooseBestLocationInfo();
			AlarmDelayUploadReceiver.wakelockRelease();
			AlarmUploadReceiver.wakelockRelease();
		}
	};

	private Runnable mStateMachineTimeout = new Runnable() {

		@Override
		public void run() {
			if(mSm != null){
				mSm.timeout();
			}
		}
	};

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		FileLogger.getInstance("locate").log("LocateService onCreate");
		mLocationManager = XMap.getLocateCreator().createLocationManagerInterface();
		mProcessor = new DefaultLocationProcessor();
		for(LocateServiceListener l : XApplication.getManagers(LocateServiceListener.class)){
			l.onLocateServiceCreated(this);
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		super.onStartCommand(intent, flags, startId);
		if(intent != null && ACTION_LOCATE_FINISH.equals(intent.getAction())){
			stopSelf();
			return START_NOT_STICKY;
		}
		LocateInfo data = intent == null ? null : (LocateInfo)intent.getSerializableExtra("data");
		boolean force = intent != null && intent.getBooleanExtra("force_get_locate_info", false);
		if(data == null && !force){
			data = LocateManager.getInstance().cacheLocateInfo();
		}
		if(data != null){
			applyLocateInfo(data);
		}else{
			requestLocateInfo();
		}
		return START_STICKY;
	}

	/**
	 * Asks the server for the locate settings off the main thread, then applies them there.
	 */
	private void requestLocateInfo(){
		new Thread(new Runnable() {

			@Override
			public void run() {
				final Event event = AndroidEventManager.getInstance().runEvent(WQEventCode.HTTP_GetLocateInfo);
				XApplication.getMainThreadHandler().post(new Runnable() {

					@Override
					public void run() {
						if(event.isSuccess()){
							applyLocateInfo(event.findReturnParam(LocateInfo.class));
						}else if(mLocateInfo == null){
							FileLogger.getInstance("locate").log("LocateService get locate info fail");
							stopSelf();
						}
					}
				});
			}
		}, "LocateService_GetLocateInfo").start();
	}

	void applyLocateInfo(LocateInfo li){
		FileLogger.getInstance("locate").log("LocateService applyLocateInfo " + li);
		mLocateInfo = li;
		LocateManager.getInstance().cacheLocateInfo(li);
		UseLocate = li.islocation == LocateInfo.Location_need;
		// the general settings' switch: locating in the working hours starts by itself only while it is on
		if(!UseLocate || !SharedPreferenceDefine.getBooleanValue(SPKeys.LOCATE_AUTO_START_ON_WORKTIME, true)){
			stopSelf();
			return;
		}
		// Re-checked each day one minute after midnight.
		LocateManager.setUploadAlarmReceiver(this);
		if(li.is_regular_time && !isWorkTime(li)){
			// Outside the working hours: no locating until the next start time.
			stopStateMachine();
			long delay = delayToWorkStart(li);
			if(delay > 0){
				scheduleStateMachineActionStart(delay);
			}
			AlarmUploadReceiver.wakelockRelease();
			AlarmDelayUploadReceiver.wakelockRelease();
			return;
		}
		int newMode = li.reporting_mode == 2 ? 1 : 2;
		if(mSm == null || newMode != mode){
			stopStateMachine();
			mode = newMode;
			mSm = XBStateMachine.make(this, mode == 1 ? XBStateMachine.STATE_CONTINUE : XBStateMachine.STATE_HIGH_ACCURACY);
		}
		mSm.start(li);
		// A turn of the road takes one more GPS fix (curve compensation), while locating.
		if(li.curve_compensation_point && mCornerProvider == null){
			mCornerProvider = new RotationVectorProvider((SensorManager)getSystemService(SENSOR_SERVICE), this);
			mCornerProvider.start();
		}
	}

	private void stopStateMachine(){
		cancelStateMachineActionStop();
		if(mCornerProvider != null){
			mCornerProvider.stop();
			mCornerProvider = null;
		}
		if(mSm != null){
			mSm.cleanup();
			mSm = null;
		}
		removeLocationUpdates();
	}

	private static long secondsOfDay(long time){
		Calendar cal = Calendar.getInstance();
		cal.setTimeInMillis(time);
		return cal.get(Calendar.HOUR_OF_DAY) * 3600L + cal.get(Calendar.MINUTE) * 60L + cal.get(Calendar.SECOND);
	}

	/**
	 * start_time and end_time are seconds since midnight; both 0 means all day.
	 */
	static boolean isWorkTime(LocateInfo li){
		if(li.start_time == 0 && li.end_time == 0){
			return true;
		}
		long now = secondsOfDay(XApplication.getFixSystemTime());
		return now >= li.start_time && now <= li.end_time;
	}

	private static long delayToWorkStart(LocateInfo li){
		long now = secondsOfDay(XApplication.getFixSystemTime());
		return now < li.start_time ? (li.start_time - now) * 1000 : 0;
	}

	@Override
	public void onDestroy() {
		FileLogger.getInstance("locate").log("LocateService onDestroy");
		stopStateMachine();
		XApplication.getMainThreadHandler().removeCallbacks(mActionStop);
		XApplication.getMainThreadHandler().removeCallbacks(mStateMachineTimeout);
		AlarmDelayUploadReceiver.delScheduleStateMachineActionStartDelayTask();
		for(LocateServiceListener l : XApplication.getManagers(LocateServiceListener.class)){
			l.onLocateServiceDestroyed(this);
		}
		super.onDestroy();
	}

	public LocateInfo getLocateInfo(){
		return mLocateInfo;
	}

	/**
	 * One window per repeat interval: timeparam seconds.
	 */
	public long getHighAccuracyRepeatInterval(){
		if(mLocateInfo == null || mLocateInfo.timeparam <= 0){
			return 5 * 60 * 1000L;
		}
		return mLocateInfo.timeparam * 1000L;
	}

	public long getLastLocateTimeDiff(){
		return XApplication.getFixSystemTime() - mLastLocateTime;
	}

	public boolean gpsTime(){
		return mLocateInfo != null && mLocateInfo.onlyGps;
	}

	public void setLocationProcessor(XBLocationProcessor processor){
		mProcessor = processor;
	}

	/**
	 * type 1 locates with GPS and network, 4 with GPS alone.
	 */
	public void requestLocaitonUpdates(int type, long interval, float minDistance){
		if(mIsRequesting){
			removeLocationUpdates();
		}
		mLastLocateTime = XApplication.getFixSystemTime();
		if(type == 4){
			mLocationManager.setGpsOnly(true);
		}else{
			mLocationManager.setGpsEnable(type == 1);
		}
		mLocationManager.requestLocationData("定时上报", interval, minDistance, mLocationListener);
		mIsRequesting = true;
		if(mProcessor != null){
			mProcessor.onRequestLocationUpdates();
		}
		// the app's own provider locates: its listeners hear it (the states start the Tencent and Baidu managers)
		for(LocateServiceListener l : XApplication.getManagers(LocateServiceListener.class)){
			if(!(l instanceof TXLocationManager || l instanceof BDLocationManager)){
				l.onLocateStarted(this, interval);
			}
		}
	}

	public void requestLocaitonUpdatesOnlyGps(long interval, float minDistance){
		requestLocaitonUpdates(4, interval, minDistance);
	}

	public void removeLocationUpdates(){
		if(mIsRequesting){
			mLocationManager.removeUpdates(mLocationListener);
			mIsRequesting = false;
			if(mProcessor != null){
				mProcessor.onRemoveLocationUpdates();
			}
		}
	}

	/**
	 * Continuous mode uploads each fix; window mode keeps it for the choice at the window's end.
	 */
	public void saveLocationInfo(LocationInfo info){
		FileLogger.getInstance("locate").log("saveLocationInfo " + info);
		if(mode == 1){
			List<LocationInfo> list = new ArrayList<LocationInfo>();
			list.add(info);
			mLocationManagerListener.saveChosenLocation(list, info, "持续定位");
		}else{
			mLocationManagerListener.addCandidate(info);
		}
	}

	/**
	 * A GPS fix taken at a turn is uploaded at once, as a corner fill point.
	 */
	public void addToCornerFillUpload(XLocation location, long time){
		LocationInfo info = new LocationInfo(location, time, false);
		info.location_type = String.valueOf(Constant.LocationType_CornerFill);
		List<LocationInfo> list = new ArrayList<LocationInfo>();
		list.add(info);
		mLocationManagerListener.saveChosenLocation(list, info, "转弯补点");
	}

	public void onGaodeLocationFromThreeMix(XLocation location, long now, boolean mock){
		LocationInfo info = new LocationInfo(location, now, mock);
		info.setThreeMix();
		saveLocationInfo(info);
	}

	/**
	 * The next window starts after delayMillis, by the exact alarm and by a main-thread task,
	 * whichever comes first; a ten-minute alarm backs both up.
	 */
	public void scheduleStateMachineActionStart(long delayMillis){
		sShareDelayLocateTime = delayMillis;
		AlarmDelayUploadReceiver.setDelayUploadAlarmReceiver(this);
		AlarmDelayUploadReceiver2.setDelayUploadAlarmReceiver2(this);
		AlarmDelayUploadReceiver.addScheduleStateMachineActionStartDelayTask(delayMillis);
	}

	public void scheduleStateMachineActionStop(long delayMillis){
		XApplication.getMainThreadHandler().removeCallbacks(mActionStop);
		XApplication.getMainThreadHandler().postDelayed(mActionStop, delayMillis);
	}

	public void cancelStateMachineActionStop(){
		XApplication.getMainThreadHandler().removeCallbacks(mActionStop);
	}

	/**
	 * The current state's onTimeout runs after delayMillis (a negative delay runs it at once).
	 */
	public void scheduleStateMachineTimeout(long delayMillis){
		XApplication.getMainThreadHandler().removeCallbacks(mStateMachineTimeout);
		XApplication.getMainThreadHandler().postDelayed(mStateMachineTimeout, delayMillis);
	}

	public void cancelStateMachineTimeout(){
		XApplication.getMainThreadHandler().removeCallbacks(mStateMachineTimeout);
	}

	/**
	 * The last locate is at least one repeat interval old.
	 */
	public boolean needHighAccuracyNow(){
		return getLastLocateTimeDiff() >= getHighAccuracyRepeatInterval();
	}

	/**
	 * One reported location.
	 */
	public static class LocationInfo{
		public double lat;
		public double lng;
		public float accuracy;
		/** seconds, when the fix was taken into the report */
		public long time;
		/** milliseconds, the fix's own time */
		public long loc_time;
		public String location;
		/** 1 AMap, 2 Baidu, 3 Tencent */
		public int sdk_type = 1;
		public String location_type;
		public boolean is_mock;
		public boolean three_mix;
		/** every fix of the window, each [lng, lat, time, accuracy] */
		public JSONArray locates;
		/** why this fix was chosen */
		public String other;

		LocationInfo(){
		}

		public LocationInfo(XLocation location, long time, boolean mock){
			lat = location.getLatitude();
			lng = location.getLongitude();
			accuracy = location.getAccuracy();
			loc_time = location.getTime();
			this.time = time;
			this.location = location.getAddress();
			location_type = toLocationType(location.getProvider());
			is_mock = mock || XLocationManager.isMockLocation(location);
		}

		/**
		 * "3" is GPS (LocateStrategySupport.GPS_LOCATION_TYPE).
		 */
		private static String toLocationType(String provider){
			if("gps".equals(provider)){
				return "3";
			}else if("network".equals(provider)){
				return "2";
			}
			return "1";
		}

		public double getLat(){
			return lat;
		}

		public double getLng(){
			return lng;
		}

		public float getAccuracy(){
			return accuracy;
		}

		public long getTime(){
			return time;
		}

		public long getLocTime(){
			return loc_time;
		}

		public String getLocationDesc(){
			return location;
		}

		public String getLocationType(){
			return location_type;
		}

		public void setThreeMix(){
			three_mix = true;
		}

		JSONObject toJSONObject() throws JSONException{
			JSONObject jo = new JSONObject();
			jo.put("lat", lat);
			jo.put("lng", lng);
			jo.put("accuracy", (double)accuracy);
			jo.put("time", time);
			jo.put("loc_time", loc_time);
			jo.put("location", location == null ? "" : location);
			jo.put("sdk_type", sdk_type);
			jo.put("location_type", location_type);
			return jo;
		}

		static LocationInfo fromJSONObject(JSONObject jo){
			LocationInfo info = new LocationInfo();
			info.lat = jo.optDouble("lat");
			info.lng = jo.optDouble("lng");
			info.accuracy = (float)jo.optDouble("accuracy");
			info.time = jo.optLong("time");
			info.loc_time = jo.optLong("loc_time");
			info.location = jo.optString("location");
			info.sdk_type = jo.optInt("sdk_type", 1);
			info.location_type = jo.optString("location_type");
			return info;
		}

		@Override
		public String toString() {
			return "lat:" + lat + " lng:" + lng + " acc:" + accuracy + " time:" + time + " loc_time:" + loc_time
					+ " type:" + location_type + " sdk:" + sdk_type + " mock:" + is_mock + " other:" + other;
		}
	}

	/**
	 * Collects the fixes of a window from every source (this service, Baidu, Tencent), lets the
	 * current strategy choose, keeps the baseline and uploads the choice.
	 */
	public static class LocationManagerListenerImpl implements LocationManagerListener{

		private static LocationManagerListenerImpl instance = new LocationManagerListenerImpl();

		public static LocationManagerListenerImpl getInstance(){
			return instance;
		}

		private List<LocationInfo> mCandidates = new ArrayList<LocationInfo>();

		synchronized void addCandidate(LocationInfo info){
			mCandidates.add(info);
		}

		@Override
		public void onEndSelectBestLocation(LocationInfo info) {
			if(info != null){
				addCandidate(info);
			}
		}

		public void checkAndChooseBestLocationInfo(){
			List<LocationInfo> list;
			synchronized (this) {
				list = new ArrayList<LocationInfo>(mCandidates);
				mCandidates.clear();
			}
			FileLogger.getInstance("locate").log("checkAndChooseBestLocationInfo candidates:" + list.size());
			if(!list.isEmpty()){
				StrategyFactory.current().choose(list, this);
			}
		}

		/**
		 * The choice of the first strategy: the best of the window without a baseline, else the
		 * window's points weighed against the baseline.
		 */
		public void selectByCurrentLogic(List<LocationInfo> list){
			if(list == null || list.isEmpty()){
				return;
			}
			LocationInfo last = LocateDB.findLastBestLocation();
			LocationInfo chosen = last == null ? ChooseBestLocationUtil.chooseBestFromFirstX(list)
					: ChooseBestLocationUtil.chooseBestFromOut(list, last);
			saveChosenLocation(list, chosen, null);
		}

		public void saveChosenLocation(List<LocationInfo> list, LocationInfo chosen){
			saveChosenLocation(list, chosen, null);
		}

		public void saveChosenLocation(List<LocationInfo> list, LocationInfo chosen, String reason){
			if(chosen == null){
				return;
			}
			if(chosen.locates == null){
				JSONArray locates = new JSONArray();
				try {
					for(LocationInfo item : list){
						JSONArray ja = new JSONArray();
						ja.put(item.lng);
						ja.put(item.lat);
						ja.put(item.time);
						ja.put((double)item.accuracy);
						locates.put(ja);
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
				chosen.locates = locates;
			}
			if(reason != null){
				chosen.other = chosen.other == null ? reason : reason + "->" + chosen.other;
			}
			if(StrategyFactory.current().allowBaselineUpdate(chosen)){
				LocateDB.saveBestLocation(chosen);
			}
			FileLogger.getInstance("locate").log("upload chosen " + chosen);
			AndroidEventManager.getInstance().pushEvent(URLUtils.UploadLocation, chosen);
			AndroidEventManager.getInstance().pushEvent(EventCode.LocationChanged, chosen);
		}
	}
}
