/*
 * Wraps the Baidu LocationClient as a singleton that collects location fixes for one locate
 * session at a time. onLocateStarted resets the session, requests updates every 10 s and posts a
 * timeout on the main handler. Each valid fix is stored, and the first fix accurate to within 100
 * m ends the session at once. On stop, whether from the timeout, a good fix or service
 * destruction, the client is stopped and the most accurate stored fix is chosen if none was
 * accepted. All fixes are attached as a JSON array and the result, possibly null, goes to the
 * listener. onGetAddress separately reverse-geocodes a GCJ-02 point and reports the address on the
 * main thread.
 */
package com.garbenor.waiqing.locate;

import android.app.Service;
import android.os.Handler;
import android.util.Log;

import com.baidu.location.BDAbstractLocationListener;
import com.baidu.location.BDLocation;
import com.baidu.location.LocationClient;
import com.baidu.location.LocationClientOption;
import com.baidu.mapapi.SDKInitializer;
import com.baidu.mapapi.model.LatLng;
import com.baidu.mapapi.search.core.SearchResult;
import com.baidu.mapapi.search.geocode.GeoCodeResult;
import com.baidu.mapapi.search.geocode.GeoCoder;
import com.baidu.mapapi.search.geocode.OnGetGeoCoderResultListener;
import com.baidu.mapapi.search.geocode.ReverseGeoCodeOption;
import com.baidu.mapapi.search.geocode.ReverseGeoCodeResult;
import com.garbenor.core.AndroidEventManager;
import com.garbenor.core.Event;
import com.garbenor.core.FileLogger;
import com.garbenor.core.XApplication;
import com.garbenor.core.XThreadFactory;
import com.garbenor.im.IMKernel;
import com.garbenor.map.MapUtils;
import com.garbenor.map.XLatLng;
import com.garbenor.map.XLocationManager;
import com.garbenor.map.impl.bd.BDRegeocodeAddress;
import com.garbenor.map.impl.bd.XBBDLocation;

import java.util.ArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONArray;
import org.json.JSONException;

public class BDLocationManager extends BDAbstractLocationListener implements LocateServiceListener {
	public static final String BDUploadEventCode = "/locate/bd";

	static{
		// Static blocks run in source order, so privacy consent is set before the block below
		// builds the instance whose constructor creates a LocationClient.
		LocationClient.setAgreePrivacy(true);
		SDKInitializer.setAgreePrivacy(XApplication.getApplication(), true);
	}

	private static BDLocationManager instance;
	private static ExecutorService executor;

	static {
		instance = new BDLocationManager();
		executor = Executors.newFixedThreadPool(10, new XThreadFactory("LocateService_BD"));
	}

	public static BDLocationManager getInstance() {
		return instance;
	}

	private AndroidEventManager mEventManager = AndroidEventManager.getInstance();

	private LocateService.LocationInfo mBestLocation;//最好的位置点
	private ArrayList<LocateService.LocationInfo> mLocations = new ArrayList<>();
	private AtomicBoolean mIsUploading = new AtomicBoolean();
	private volatile Event mUploadEvent;

	/**
	 * Guards against starting twice or stopping twice, so the listener is notified once per
	 * started session.
	 */
	private boolean mIsLocating = false;

	LocationClient mLocationClient;
	LocationClientOption mLocationClientOption;

	public LocationManagerListener mLocationManagerListener = LocateService.LocationManagerListenerImpl.getInstance();

	public BDLocationManager() {
		mLocationClientOption = new LocationClientOption();
		// Fixes arrive in GCJ-02 coordinates, which is the system onGetAddress expects as input.
		mLocationClientOption.setCoorType("gcj02");
		mLocationClientOption.setOpenGps(true);
		mLocationClientOption.setLocationMode(LocationClientOption.LocationMode.Hight_Accuracy);
		mLocationClientOption.setIsNeedAddress(false);
		mLocationClientOption.setIsNeedLocationDescribe(true);
		mLocationClientOption.setIsNeedAltitude(true);
		mLocationClientOption.setWifiCacheTimeOut(10 * 1000);
		try {
			// If construction fails, the error is printed and mLocationClient stays null.
			mLocationClient = new LocationClient(XApplication.getApplication());
		}catch (Exception e){
			e.printStackTrace();
		}
	}


	/**
	 * interval is the scan span in ms, and timeout is the time in ms before the session is forced
	 * to stop. A call made while a session is active is ignored, so the ongoing collection
	 * continues.
	 */
	public void requestLocationUpdates(int interval, long timeout) {
		if(mIsLocating) return;
		mIsUploading.set(false);
		// Drops the previous session's best fix and stored fixes before the listener is
		// registered.
		init();
		mLocationClientOption.setScanSpan(interval);
		mLocationClient.registerLocationListener(this);
		mLocationClient.setLocOption(mLocationClientOption);
		mLocationClient.start();
		mIsLocating = true;
		FileLogger.getInstance("BDlocate").log("startLocate");

		Handler handler = XApplication.getMainThreadHandler();
		// Removing the runnable first keeps exactly one timeout pending for the new session.
		handler.removeCallbacks(mLocationTimeoutRunnable);
		handler.postDelayed(mLocationTimeoutRunnable, timeout);
	}

	public void removeUpdates(){
		// Returns early when no session is active. A timeout that fires after a good fix has
		// already stopped the session therefore does nothing and does not notify the listener
		// again.
		if(!mIsLocating) return;
		XApplication.getMainThreadHandler().removeCallbacks(mLocationTimeoutRunnable);
		if(null != mLocationClient) {
			mLocationClient.stop();
			mLocationClient.unRegisterLocationListener(this);
			mIsLocating = false;
			FileLogger.getInstance("BDlocate").log("stopLocate");
		}
		// Selection and notification happen only after the client is stopped and the listener is
		// unregistered.
		checkBestLocationBeforeRequest();
	}

	private Runnable mLocationTimeoutRunnable = new Runnable() {

		@Override
		public void run() {
			stop();
		}
	};

	@Override
	public void onReceiveLocation(BDLocation bdLocation){
        Log.d("getThread", "Baidu :"+Thread.currentThread().getName());
        // Only GPS, network and offline results are used; any other type is logged and ignored.
        if(bdLocation.getLocType() == BDLocation.TypeGpsLocation || bdLocation.getLocType() == BDLocation.TypeNetWorkLocation || bdLocation.getLocType() == BDLocation.TypeOffLineLocation){
            FileLogger.getInstance("BDlocate").log("getLocationSuccess:"+bdLocation.toString());
            XBBDLocation location = new XBBDLocation(bdLocation);
            // The time comes from the application's corrected clock and is converted to seconds.
            long gpstime = XApplication.getFixSystemTime() / 1000;
            final LocateService.LocationInfo info = new LocateService.LocationInfo(location, gpstime, XApplication.getApplication().isLocateMocking());
            info.sdk_type = 2;
            FileLogger.getInstance("BDLocationRefresh").log("#up_time:"+info.getTime()+" #latitude:"+info.lat+" #longitude:"+info.lng+" #locateTime:"+info.loc_time/1000+" #acc:"+info.accuracy + " #locationDesc:" + info.location+" #Uid:"+ IMKernel.getInstance().getUserId());
            // Accuracy is in metres. A fix at 35 m is accepted and ends the session; a fix at 150
            // m is stored and collection continues.
            if(info.accuracy <= 100.f){
                mBestLocation = info;
                mLocations.add(info);
                mBestLocation.locates = getLocations();
                // stop leads to removeUpdates and then checkBestLocationBeforeRequest, which skips
                // selection because mBestLocation is already set.
                stop();
                return;
            }
            mLocations.add(info);
        }else{
            FileLogger.getInstance("BDlocate").log("getLocationError:" + bdLocation.getLocTypeDescription());
        }

	}

	/**
	 * Builds one inner array per stored fix, in arrival order, including the fix just accepted.
	 */
	private JSONArray getLocations() {
		JSONArray jsonArray = new JSONArray() ;
		if (mLocations!=null){
			mLocations.forEach(item->{
				try {
					jsonArray.put(toJSON(item));
				} catch (JSONException e) {
					e.printStackTrace();
				}
			});
		}
		return jsonArray ;
	}

	private JSONArray toJSON(LocateService.LocationInfo item) throws JSONException {
		JSONArray jsonArray = new JSONArray() ;
		// "经度,纬度,时间戳,精度"
		jsonArray.put(item.lng) ;
		jsonArray.put(item.lat) ;
		jsonArray.put(item.time) ;
		jsonArray.put(item.accuracy) ;
		return jsonArray ;
	}

	//request之前检测
	private void checkBestLocationBeforeRequest(){
		// Runs only when no fix was accepted early.
		selectBestLocationFix();
		if(null != mBestLocation){
			mBestLocation.setThreeMix();
		}
		// The listener receives null when the session produced no usable fix.
		mLocationManagerListener.onEndSelectBestLocation(mBestLocation);
	}

	/** 选择最精确的位置点 */
	private void selectBestLocationFix(){
		if(mBestLocation == null){
			if(!mLocations.isEmpty()){
				LocateService.LocationInfo best = null;
				float accuracy = Float.MAX_VALUE;
				for (LocateService.LocationInfo location : mLocations) {
					// Zero accuracy is skipped, since it would otherwise always win. Ties keep the
					// earlier fix. For example, accuracies [0, 250, 180] select the fix at 180.
					if(location.accuracy != 0 && location.accuracy< accuracy){
						accuracy= location.accuracy;
						best = location;
					}
				}
				if(best != null){
					FileLogger.getInstance("BDlocate").log("=== selectBest ["+best+"] ===");
					mBestLocation = best;
					mBestLocation.locates = getLocations();
				}
			}
		}
	}

	private void init(){
		mBestLocation = null;
		mLocations.clear();
		mLocations = new ArrayList<>();
	}


	@Override
	public void onLocateStarted(Service locateService,long timeout) {
		// Uses a 10000 ms scan span for every service-driven session.
		requestLocationUpdates(10 * 1000,timeout);
	}

	@Override
	public void onLocateServiceCreated(Service locateService) {

	}

	@Override
	public void onLocateServiceDestroyed(Service locateService) {
		// Destroying the service ends an active session, which still selects a fix and notifies
		// the listener.
		stop();
	}

	public void stop(){
		removeUpdates();
	}

	/**
	 * lat and lng are GCJ-02. A new GeoCoder is created per call and destroyed in its callback. A
	 * null listener is ignored; otherwise it gets an address with true, or null with false when
	 * the result is missing or has an error.
	 */
	public void onGetAddress(double lat, double lng, XLocationManager.OnGetAddressListener listener) {
		GeoCoder mCoder = GeoCoder.newInstance();
		mCoder.setOnGetGeoCodeResultListener(new OnGetGeoCoderResultListener() {
			@Override
			public void onGetGeoCodeResult(GeoCodeResult result) {
			}

			@Override
			public void onGetReverseGeoCodeResult(ReverseGeoCodeResult reverseGeoCodeResult) {
				mCoder.destroy();
				XApplication.getMainThreadHandler().post(new Runnable() {
					@Override
					public void run() {
						if (listener != null ){
							if (reverseGeoCodeResult!=null&&reverseGeoCodeResult.error == SearchResult.ERRORNO.NO_ERROR){
								listener.onGetAddressFinished(new BDRegeocodeAddress(lat, lng,reverseGeoCodeResult),true);
							}else{
								listener.onGetAddressFinished(null,false);
							}
						}
					}
				});
			}
		});

		// Converts the point to BD-09 before querying, with a 100 m search radius.
		XLatLng bdLatLng = MapUtils.gcj02_To_Bd09(lat, lng);
		mCoder.reverseGeoCode(new ReverseGeoCodeOption()
				.location(new LatLng(bdLatLng.getLat(), bdLatLng.getLng())).newVersion(1).radius(100));
	}
}
