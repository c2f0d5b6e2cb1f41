/*
 * Tracks device location through the AMap location client and turns coordinates into addresses
 * through the app's own HTTP endpoint. Each XLocationListener gets its own client:
 * requestLocationData starts one, stores it in mMapListenerToClient, and removeUpdates stops and
 * destroys it. When a client reports a failed fix, GDLocationListener first asks the application's
 * own location source, and reports an error only if that also fails. For addresses, the
 * constructor registers an event runner that posts latitude, longitude and scene. onGetAddressEx
 * runs that event synchronously and maps the returned JSON into a RegeocodeAddress, and
 * onGetAddress does the same on a worker thread and posts the result to the main thread.
 */
package com.garbenor.map.impl.gd;

import android.os.Build;

import com.amap.api.location.AMapLocation;
import com.amap.api.location.AMapLocationClient;
import com.amap.api.location.AMapLocationClientOption;
import com.amap.api.location.AMapLocationListener;
import com.amap.api.services.geocoder.RegeocodeAddress;
import com.amap.api.services.geocoder.StreetNumber;
import com.loopj.android.http.RequestParams;
import com.garbenor.core.AndroidEventManager;
import com.garbenor.core.Event;
import com.garbenor.core.FileLogger;
import com.garbenor.core.XApplication;
import com.garbenor.core.XThreadFactory;
import com.garbenor.core.http.XHttpRunner;
import com.garbenor.map.XLocation;
import com.garbenor.map.XLocationManager;
import com.garbenor.utils.SystemUtils;

import java.util.HashMap;
import java.util.Iterator;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;

public class GDLocationManager extends XLocationManager {
	
	/**
	 * The pool is shared by every instance. It has 10 fixed threads and an unbounded queue, so
	 * extra address lookups wait in the queue rather than being rejected.
	 */
	private static final ThreadPoolExecutor threadPoolExecutor;
	
	static{
		threadPoolExecutor = new ThreadPoolExecutor(10, 10, 30, TimeUnit.SECONDS, 
				new LinkedBlockingQueue<Runnable>(), new XThreadFactory("GDLocationThread"));
    	// allowCoreThreadTimeOut exists only from API level 9 on. With it, idle core threads exit
    	// after the 30 second keep-alive; on older versions they stay alive.
    	if (Build.VERSION.SDK_INT >= 9) {
    		threadPoolExecutor.allowCoreThreadTimeOut(true);
    	}
	}
	
	/**
	 * Holds one started client per listener. A key is present only while updates for that listener
	 * are running.
	 */
	private HashMap<XLocationListener, AMapLocationClient> mMapListenerToClient = new HashMap<XLocationListener,
			AMapLocationClient>();
	
	public GDLocationManager(){
		// Parameter order is latitude, longitude, scene, matching runEvent in onGetAddressEx. The
		// event is marked successful only when the response has a "data" object, so any other
		// reply makes onGetAddressEx return null.
		AndroidEventManager.getInstance().registerEventRunner(regeoEventCode(), new XHttpRunner() {
			
			@Override
			public void onEventRun(Event event) throws Exception {
				RequestParams params = new RequestParams();
				params.put("longitude", (Double)event.getParamAtIndex(1));
				params.put("latitude", (Double)event.getParamAtIndex(0));
				params.put("requestClientType", "ANDROID");
				params.put("scene", (String)event.getParamAtIndex(2));
				params.setUseJsonStreamer(true);
				JSONObject locationObj=doPost(event, "/api/location/locateByLatitudeAndLongitude",params);
				
				if(locationObj.has("data")) {
					JSONObject locationData=locationObj.getJSONObject("data");
					event.addReturnParam(locationData);
					event.setSuccess(true);
				}
			}
		});
	}

	@Override
	public void removeUpdates(XLocationListener listener){
		// The entry is removed before logging, so the logged count already excludes this listener.
		// An unknown listener only produces a log line.
		AMapLocationClient client = mMapListenerToClient.remove(listener);
		FileLogger.getInstance("locate_view").log("end GD location count:"+mMapListenerToClient.size());
		if(client != null){
			client.stopLocation();
			client.onDestroy();
		}
	}

	
	@Override
	public void requestLocationData(long minTime,float minDistance,
			XLocationListener listener) {
		// A second request for a listener that already has a client is ignored, so a new minTime
		// does not reach the running client.
		if(mMapListenerToClient.get(listener)==null){
			// The listener must be a GDLocationListener, as produced by createXLocationListener;
			// any other subclass throws ClassCastException here.
			GDLocationListener gdListener = (GDLocationListener)listener;
			AMapLocationClient client = null;
			try {
				// If the client cannot be built, nothing is stored and the listener gets neither a
				// fix nor a failure callback.
				client = new AMapLocationClient(XApplication.getApplication());
			} catch (Exception e) {
				e.printStackTrace();
				return;
			}
			client.setLocationListener(gdListener);
			AMapLocationClientOption option = new AMapLocationClientOption();
			option.setInterval(minTime);
			option.setMockEnable(listener.mockEnable());
			option.setNeedAddress(false);
			option.setLocationCacheEnable(false);
			
			// High-accuracy mode needs all three conditions: OnlyGPS unset, a listener that is not
			// GPS-only, and a network. For example, a non-GPS listener with no network still gets
			// Device_Sensors.
			if(!OnlyGPS && !listener.isGps() && SystemUtils.isNetworkAvailable(XApplication.getApplication())){
				option.setLocationMode(AMapLocationClientOption.AMapLocationMode.Hight_Accuracy);
			}else{
				option.setLocationMode(AMapLocationClientOption.AMapLocationMode.Device_Sensors);
			}
			option.setSensorEnable(true);
			client.setLocationOption(option);
			client.startLocation();
			// The client is stored only after startLocation, so the map holds started clients
			// only.
			mMapListenerToClient.put(listener, client);
			FileLogger.getInstance("locate_view").log("start GD location count:"+mMapListenerToClient.size());
		}
	}
	
	@Override
	public XLocationListener createXLocationListener(
			OnGetLocationListener listener,LocateParamBuilder builder, String scene) {
		return new GDLocationListener(listener,builder, scene);
	}
	
	
	@Override
	protected void onGetAddress(final double lat,final double lng,
			final OnGetAddressListener listener,final String scene) {
		// onGetAddressEx blocks on an HTTP event, so it runs on the shared pool. The listener is
		// then called on the main thread.
		threadPoolExecutor.execute(new Runnable() {
			
			@Override
			public void run() {
				final RegeocodeAddress address = onGetAddressEx(lat, lng,scene);
				XApplication.getMainThreadHandler().post(new Runnable() {
					
					@Override
					public void run() {
						if(listener != null){
							if(address == null || address.getFormatAddress() == null){
								listener.onGetAddressFinished(null, false);
							}else{
								listener.onGetAddressFinished(new GDRegeocodeAddress(lat,lng,address), true);
							}
						}
					}
				});
			}
		});
	}

	public static class GDLocationListener extends XLocationListener implements AMapLocationListener{

		/**
		 * Set while a request to the application location source is in progress, so further
		 * failures in that time do not start another request.
		 */
		private boolean isApplicationLocation=false;
		public GDLocationListener(OnGetLocationListener listener,LocateParamBuilder builder, String scene) {
			super(listener,builder, scene);
		}

		/**
		 * A null location is reported as ERROR_CODE_UNKNOWN with a fixed message.
		 */
		private GDMapException locationError(AMapLocation location){
			if(location != null){
				return new GDMapException(location.getErrorCode(),location.getErrorInfo());
			}
			return new GDMapException(AMapLocation.ERROR_CODE_UNKNOWN,"location is null");
		}

		@Override
		public void onLocationChanged(final AMapLocation location) {
			boolean isFailed=false;
			if(location != null ){
				FileLogger.getInstance("locate_view").log("GD onLocationChanged location:"+location+" acc:"+ location.getAccuracy());
				// An error code of 0 means the fix succeeded; any other code takes the fallback
				// path.
				if(location.getErrorCode() == 0){
					handleLocation(new GDLocation(location));
				}else{
					FileLogger.getInstance("locate_view").log("GD onLocationChanged location fail");
					isFailed=true;
				}
			}else{
				FileLogger.getInstance("locate_view").log("GD onLocationChanged location fail");
				isFailed=true;
			}
			// fall back to the application's own location source
			if(isFailed&&!isApplicationLocation) {
				// getLocation returns whether the request was accepted. If it was not, the AMap
				// error is reported at once.
				if(XApplication.getApplication().getLocation(new OnGetLocationListener() {
					@Override
					public void onGetLocationFinished(XLocation xLocation, boolean success) {
						if(success){
							// Copies the fallback XLocation into an AMapLocation so it goes
							// through the same GDLocation path as a normal fix. Provider "gps"
							// maps to GPS, "cell" to CELL, "network" to WIFI, and any other
							// provider to type 9.
							AMapLocation aMapLocation=new AMapLocation(xLocation.getAddress());
							aMapLocation.setLongitude(xLocation.getLongitude());
							aMapLocation.setLatitude(xLocation.getLatitude());
							aMapLocation.setAccuracy(xLocation.getAccuracy());
							String provider=xLocation.getProvider();
							switch(provider){
								case "gps":
									aMapLocation.setLocationType(AMapLocation.LOCATION_TYPE_GPS);
									break;
								case "cell":
									aMapLocation.setLocationType(AMapLocation.LOCATION_TYPE_CELL);
									break;
								case "network":
									aMapLocation.setLocationType(AMapLocation.LOCATION_TYPE_WIFI);
									break;
								default:
									aMapLocation.setLocationType(9);
									break;
							}
							aMapLocation.setBearing(xLocation.getBearing());
							aMapLocation.setTime(xLocation.getTime());
							aMapLocation.setSpeed(xLocation.getSpeed());
							aMapLocation.setAltitude(xLocation.getAltitude());
							aMapLocation.setAddress(xLocation.getAddress());
							aMapLocation.setStreet(xLocation.getStreet());
							aMapLocation.setNumber(xLocation.getStreetNum());
							aMapLocation.setCity(xLocation.getCity());
							// The district is stored in the description field.
							aMapLocation.setDescription(xLocation.getDistrict());
							aMapLocation.setProvince(xLocation.getProvince());

							handleLocation(new GDLocation(aMapLocation));
						}else{
							// A failed fallback reports the error of the original AMap location,
							// not of the fallback.
							handleLocationFail(locationError(location));
						}
						// Clears the flag so the next AMap failure may try the fallback again.
						isApplicationLocation=false;
					}
				},scene)) {
					isApplicationLocation = true;
				}else {
					handleLocationFail(locationError(location));
				}
			}
		}
	}

	/**
	 * Runs synchronously and blocks the calling thread while the HTTP event runs. It returns null
	 * if the event fails or anything throws. Missing fields become "" through the optString
	 * default, and nullIgnore also turns a literal "null" into "".
	 */
	public RegeocodeAddress onGetAddressEx(double lat,double lng,String scene) {
		RegeocodeAddress rAddress = null;
		try {
			FileLogger.getInstance("locate_view").log("onGetAddressEx lat-"+lat+" lng-"+lng);
			Event event=AndroidEventManager.getInstance().runEvent(regeoEventCode(), lat,lng,scene);
			if(event.isSuccess()){
				JSONObject locationData=event.findReturnParam(JSONObject.class);
				String address = locationData.optString("address", "");
				String city = locationData.optString("city", "");
				String province = locationData.optString("province", "");
				String district = locationData.optString("district", "");
				String streetNumber = locationData.optString("streetNumber", "");
				String street = locationData.optString("street", "");
				rAddress =new RegeocodeAddress();
				rAddress.setFormatAddress(nullIgnore(address));
				rAddress.setCity(nullIgnore(city));
				rAddress.setProvince(nullIgnore(province));
				rAddress.setDistrict(nullIgnore(district));
				StreetNumber gdNumber=new StreetNumber();
				gdNumber.setNumber(nullIgnore(streetNumber));
				gdNumber.setStreet(nullIgnore(street));
				rAddress.setStreetNumber(gdNumber);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return rAddress;
	}

	private String nullIgnore(String str){
		// For example, "null" becomes "", while "" and "Main St" are returned unchanged.
		if ("null".equals(str))return "";else return str;
	}

	@Override
	protected XLocation internalGetLastKnownLocation() {
		// only the first registered client is consulted
		Iterator<AMapLocationClient> iterator = mMapListenerToClient.values().iterator();
		if(iterator.hasNext()){
			AMapLocation lastLocation = iterator.next().getLastKnownLocation();
			if(lastLocation != null){
				return new GDLocation(lastLocation);
			}
		}
		return null;
	}
	
	/**
	 * The same code is used to register the runner in the constructor and to run it in
	 * onGetAddressEx.
	 */
	private String regeoEventCode(){
		return "GDLocationManager_regeoEventCode";
	}
}
