/*
 * Adapts the Tencent location SDK to XLocationManager, building a separate TencentLocationRequest
 * for each listener and recording it in a map so that repeat requests are skipped. Each
 * TXLocationListener can post a timeout that reports failure early. On any SDK failure it tries
 * the application's own location once before reporting an error, and drops late results after
 * removeUpdates. Reverse geocoding runs on a shared thread pool: it fires an event whose HTTP
 * runner, registered in the constructor, posts the coordinates to the server, and the JSON reply
 * is turned into a Geo2AddressResultObject on the main thread.
 */
package com.garbenor.map.impl.tencent;

import android.os.Build;

import com.loopj.android.http.RequestParams;
import com.tencent.map.geolocation.TencentLocation;
import com.tencent.map.geolocation.TencentLocationListener;
import com.tencent.map.geolocation.TencentLocationManager;
import com.tencent.map.geolocation.TencentLocationRequest;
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
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;

public class TXLocationManager extends XLocationManager{
	
	static{
		//Privacy consent has to be set before the Tencent SDK is used
		TencentLocationManager.setUserAgreePrivacy(true);
	}
	
	private static final ThreadPoolExecutor threadPoolExecutor;
	static{
		// The pool has 10 core and 10 maximum threads over an unbounded queue, so no more than 10
		// geocoding lookups run at once and the rest wait. Idle threads are kept for 30 seconds.
		threadPoolExecutor = new ThreadPoolExecutor( 10,10, 30 , TimeUnit.SECONDS,
				new LinkedBlockingQueue<Runnable>(),
				new XThreadFactory("TXLocationThread"));
		// allowCoreThreadTimeOut is only available from API 9, so on older systems the 10 core
		// threads never time out.
		if(Build.VERSION.SDK_INT >= 9){
			threadPoolExecutor.allowCoreThreadTimeOut(true);
		}
	}
	
	/**
	 * Keys are the listeners given to requestLocationData. The map is used for the
	 * duplicate-request check and for the counts written to the log.
	 */
	private HashMap<TencentLocationListener, TencentLocationRequest> mMapListenerToRequest = new HashMap<TencentLocationListener, TencentLocationRequest>();
	
	public static class TXLocationListener extends XLocationListener implements TencentLocationListener{
		
		private boolean isApplicationLocation = false;
		
		private long timeOut = -1;

		/**
		 * This starts as true, so fallback results are ignored until onRequestLocationUpdates arms
		 * the listener.
		 */
		private boolean isRemoved = true;
		
		/**
		 * Reports error code 1 through onLocationChanged, so a timeout takes the same failure path
		 * as an SDK error, including the one-time fallback.
		 */
		private Runnable timeOutError = new Runnable() {
			
			@Override
			public void run() {
				onLocationChanged(null, 1, "Runnable timeOutError");
			}
		};
		
		public TXLocationListener(OnGetLocationListener glistener,
				LocateParamBuilder builder,String scene) {
			super(glistener, builder,scene);
		}
		
		@Override
		public void startNotify(long timeout) {
			super.startNotify(timeout);
			timeOut = timeout;
			// Any timer left from an earlier start is cleared before onRequestLocationUpdates
			// posts a new one, so at most one is pending.
			XApplication.getMainThreadHandler().removeCallbacks(timeOutError);
			onRequestLocationUpdates();
		}
		
		public void onRequestLocationUpdates(){
			isRemoved = false;
			if(timeOut > 0){
				if(timeOut <= 16000 && timeOut > 10000){
					//for timeouts between 10 and 16 seconds, report failure 3 seconds before the timeout
					XApplication.getMainThreadHandler().postDelayed(timeOutError, timeOut - 3000);
				}else if(timeOut > 16000){
					// Longer timeouts are capped at a fixed 13 seconds, e.g. 20000 gives 13000. A
					// timeout of 10000 or less, or a non-positive one, posts no timer.
					XApplication.getMainThreadHandler().postDelayed(timeOutError, 13000);
				}
				
			}
		}
		
		public void onRemoveUpdates(){
			// After this, a fallback result that arrives late is dropped by the isRemoved check.
			isRemoved = true;
			XApplication.getMainThreadHandler().removeCallbacks(timeOutError);
		}

		@Override
		public void onLocationChanged(final TencentLocation loc, final int error, final String reason) {
			//cancel the pending timeout so it cannot fire for a later request
			XApplication.getMainThreadHandler().removeCallbacks(timeOutError);
			
			if(error == 0){
				// A success code is taken to come with a non-null location; loc is dereferenced
				// here.
				FileLogger.getInstance("locate_view").log("TX onLocationChanged location:"+loc+" acc:"+loc.getAccuracy());
				
				handleLocation(new TXLocation(loc,error,reason));
				
			}else{
				
				FileLogger.getInstance("locate_view").log("TX onLocationChanged location fail:"+reason);
				//fall back to the application's own location source
				if(isApplicationLocation == false){
					boolean result = XApplication.getApplication().getLocation(new OnGetLocationListener() {
						
						@Override
						public void onGetLocationFinished(XLocation loc, boolean succeed) {
							// Results that arrive after removal are discarded. In every case the
							// flag is cleared, so a later failure can start a new fallback.
							if(!isRemoved){
								if(succeed){
									handleLocation(loc);
								}else{
									handleLocationFail(new TXMapException(error, reason));
								}
							}
							isApplicationLocation = false;
						}
					}, scene);
					
					// If the application could not even start a lookup, the failure is reported
					// right away. Otherwise the flag blocks a second fallback while this one is
					// pending.
					if(!result){
						handleLocationFail(new TXMapException(error, reason));
					}else{
						isApplicationLocation = true;
					}
				}
			}
		}

		@Override
		public void onStatusUpdate(String name, int status, String desc) {
			
		}
		
	}
	
	TencentLocationManager mLocationClient;
	
	
	public TXLocationManager(){
		//reverse geocoding goes through the app's own server instead of the SDK
		mLocationClient = TencentLocationManager
				.getInstance(XApplication.getApplication());
		
		// Event parameters are read by position: 0 is latitude, 1 is longitude and 2 is scene,
		// matching the order used in onGetAddressEx.
		AndroidEventManager.getInstance().registerEventRunner(regeoEventCode(), new XHttpRunner(){

			@Override
			public void onEventRun(Event event) throws Exception {
				RequestParams params = new RequestParams();
				params.put("longitude", (double)event.getParamAtIndex(1));
				params.put("latitude", (double)event.getParamAtIndex(0));
				params.put("requestClientType", "ANDROID");
				params.put("scene",(String) event.getParamAtIndex(2));
				params.setUseJsonStreamer(true);
				JSONObject jobj = doPost(event, "/api/location/locateByLatitudeAndLongitude", params);
				// Success is only set when the reply has a "data" object, and that object becomes
				// the return parameter that onGetAddressEx reads.
				if(jobj.has("data")){
					event.addReturnParam(jobj.getJSONObject("data"));
					event.setSuccess(true);
				}
			}
			
		});
	}

	@Override
	public void removeUpdates(XLocationListener listener) {
		mMapListenerToRequest.remove(listener);
		
		// The cast needs a listener made by createXLocationListener. The map entry is removed
		// before the cast, so a wrong type fails only after that.
		TXLocationListener txListener = (TXLocationListener) listener;
		FileLogger.getInstance("locate_view").log("end TX location count:"+mMapListenerToRequest.size());
		txListener.onRemoveUpdates();
		mLocationClient.removeUpdates(txListener);
	}

	@Override
	public void requestLocationData(long timeInterval, float minDistance,
			XLocationListener listener) {
		// A listener that is already registered is ignored until removeUpdates clears its entry,
		// so calling again does not change its interval or mode.
		if(mMapListenerToRequest.get(listener) == null){
			TXLocationListener txListener = (TXLocationListener) listener;
			
			TencentLocationRequest option = TencentLocationRequest.create();
			option.setInterval(timeInterval);
			option.setRequestLevel(0);
			option.setAllowCache(false);
			// The first mode is used only when GPS is not forced globally or by the listener and a
			// network is available. Every other case uses mode 12.
			if(!OnlyGPS && !listener.isGps() && SystemUtils.isNetworkAvailable(XApplication.getApplication())){
				option.setLocMode(10);
			}else{
				option.setLocMode(12);

			}
			option.setAllowDirection(false);
			option.setIndoorLocationMode(true);
			
			// This arms the listener and posts its timeout before the SDK can deliver a callback,
			// using the timeout stored by startNotify.
			txListener.onRequestLocationUpdates();
			mLocationClient.requestLocationUpdates(option, txListener);
		
			mMapListenerToRequest.put(txListener, option);
			
			FileLogger.getInstance("locate_view").log("start TX location count:"+mMapListenerToRequest.size());
		}
	}

	@Override
	public XLocationListener createXLocationListener(
			OnGetLocationListener listener, LocateParamBuilder builder,String scene) {
		return new TXLocationListener(listener, builder,scene);
	}

	@Override
	protected void onGetAddress(final double lat, final double lng, final OnGetAddressListener listener,final String scene) {
		threadPoolExecutor.execute(new Runnable() {
			
			@Override
			public void run() {
				onGetAddressEx(lat, lng,scene,listener);
			}
		});
	}
	
	public void onGetAddressEx(final double lat, final double lng, String scene, final OnGetAddressListener listener){
		try {
			// runEvent is used synchronously on the pool thread. If it throws, the error is only
			// printed and the listener is never called.
			final Event event = AndroidEventManager.getInstance().runEvent(regeoEventCode(), lat,lng,scene);
			
			XApplication.getMainThreadHandler().post(new Runnable(){

				@Override
				public void run() {
					if(listener != null){
						if(event.isSuccess()){
							JSONObject jobj = event.findReturnParam(JSONObject.class);
							Geo2AddressResultObject ra = new Geo2AddressResultObject();
							ra.result = new Geo2AddressResultObject.ReverseAddressResult();
							ra.result.formatted_addresses = new Geo2AddressResultObject.ReverseAddressResult.FormatterAddress();
							// The same "address" field fills both the standard address and the
							// plain address.
							ra.result.formatted_addresses.standard_address = nullIgnore(jobj.optString("address", ""));
							ra.result.address = nullIgnore(jobj.optString("address", ""));
							ra.result.address_component = new AddressComponent();
							ra.result.address_component.city = nullIgnore(jobj.optString("city", ""));
							ra.result.address_component.province = nullIgnore(jobj.optString("province", ""));
							ra.result.address_component.district = nullIgnore(jobj.optString("district", ""));
							ra.result.address_component.street_number = nullIgnore(jobj.optString("streetNumber", ""));
							ra.result.address_component.street = nullIgnore(jobj.optString("street", ""));
							listener.onGetAddressFinished(new TXRegeocodeAddress(lat, lng, ra), true);
						}else{
							listener.onGetAddressFinished(null, false);
						}
					}
				}
				
			});
			
		} catch (Exception e) {
			e.printStackTrace();
		}
		
	}
	
	private String nullIgnore(String val){
		// optString gives the text "null" for JSON null, which is mapped to "", e.g. "null"
		// becomes "" and "Main St" stays unchanged.
		return "null".equals(val) ? "" : val;
	}
	
	private String regeoEventCode(){
		return "TXLocationManager_regeoEventCode";
	}

	@Override
	protected XLocation internalGetLastKnownLocation() {
		// Always returns null, so this manager never supplies a cached last-known location.
		return null;
	}
}
